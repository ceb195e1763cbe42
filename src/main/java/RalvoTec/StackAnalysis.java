/*
 * Finds the nodes that produced a stack value read at a data flow node. analyse counts how deep
 * the value lies below the start of its block, then processEdges and processCNode walk predecessor
 * blocks backwards along their StackEdge chains, adjusting the depth per opcode. When the depth
 * reaches zero at a node that is not of the matching kind, its data predecessor is added to the
 * shared result. paintColor marks visited blocks so that each block is processed at most once per
 * analyse call.
 */
package RalvoTec;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.instructions;

import java.util.Vector;

        /**
        * Walks backwards over the stack operations of the control graph
        * to find the nodes that produced a value on the stack.
        */
        
public class StackAnalysis implements instructions, ConstCGraph, ConstMelnoVia {
    private static int paintColor;
    private static Vector result;

    /**
     * Sums stack slots from node back to the block's begin: 16776962 adds one and 16776963 adds
     * two, so two of the first and one of the second give 4. Any other opcode ends the process.
     */
    private static int getInitialDepth(MelnoVia melnovia, Node node) {
        Node begin = melnovia.nodeBegin();
        int depth=0;
        do {
            switch(((CmdNode)node).opcode) {
            case 16776962:
                depth++;
                break;
            case 16776963:
                depth+=2;
                break;
            default:
                System.exit(1);
            }
        } while((node=node.getInEdge(StackEdge).getFrom()) != begin);
        return depth;
    }        
    
    private static void processCNode(CNode cnode, int depth) {
        if(cnode.color == paintColor) return;
        cnode.color = paintColor;
        MelnoVia melnovia = cnode.melnovia;        
        // Starts from the block's end so the walk meets the latest stack operations first.
        Node begin = melnovia.nodeBegin(), end = melnovia.nodeEnd(), node=end;
        walk:
        while((node=node.getInEdge(StackEdge).getFrom()) != begin) {
            switch(((CmdNode)node).opcode) {
            case 16776962:
                depth++;
                break;
            case 16776960:
                // Reaching zero means this node consumed the wanted value, so its single data
                // predecessor holds the value.
                if(--depth == 0) {
                    Node parent = (DFNode)node.prevNode(SingleDataEdge);
                    if( !(parent instanceof CmdNode) || 
                        ((CmdNode)parent).opcode != 16776962)
                    {
                        result.addElement(parent);                    
                        return;
                    }
                    // The value was only passed through a node of the matching kind, so the search
                    // continues in predecessor blocks with the depth counted from that node.
                    depth = getInitialDepth(melnovia, parent);                                            
                    break walk;
                }
                break;
            case 16776963:
                depth+=2;
                break;
            case 16776961:
                depth-=2;
                // Uses <= 0 because a two-slot step can move the depth past zero.
                if(depth <= 0) {
                    Node parent = (DFNode)node.prevNode(DoubleDataEdge);
                    if( !(parent instanceof CmdNode) || 
                        ((CmdNode)parent).opcode != 16776963)
                    {
                        result.addElement(parent);                    
                        return;
                    }
                    depth = getInitialDepth(melnovia, parent);                                            
                    break walk;
                }
                break;
            default:
                System.exit(1);
            }
        } 
        // Reached only if the begin node was hit or the search was restarted, with the remaining
        // depth carried into the predecessors.
        processEdges(cnode, depth);
    }
    
    private static void processEdges(CNode cnode, int depth) {
        DuplexList iterator = cnode;
        while((iterator = iterator.InPrev) != cnode) {
            Edge edge = (Edge)iterator;
            if(edge.hasFormat(SpecialEdge)) continue;
            if(edge.hasFormat(ExceptionControlEdge)) {
                // An exception edge puts the result vector itself at index 0 as a marker, and the
                // check stops it from being added twice.
                if(result.size() == 0 || result.get(0) != result) 
                    result.insertElementAt(result, 0);
                continue;
            }
            processCNode((CNode)edge.getFrom(), depth);
        } 
    }    
    
    public static Vector analyse(CGraph cgraph, CNode cnode, DFNode rd) {
        // A fresh color per call lets the visit check in processCNode skip blocks without
        // resetting colors.
        paintColor = cgraph.getFreeColor();
        result = new Vector();                                                      
        processEdges(cnode, getInitialDepth(cnode.melnovia, rd));
        return result;
    }
}
