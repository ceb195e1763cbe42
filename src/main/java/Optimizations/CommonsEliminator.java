package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import RalvoTec.CSGraphWalk;
import RalvoTec.Expression;
import RalvoTec.ExpressionVector;
import RalvoTec.SetsGenerator;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.BitSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*------------------------------------------------------------*/
class CommonsEliminator extends CSGraphWalk{

    /*
     * Global Result variables
     */
    static Vector commons=new Vector();
    /**
     * Operation nodes whose expression was already available; the edge list stays in commons.
     */
    static Vector commons2=new Vector();

    /*
     * Local variables
     */
    private static Hashtable available=new Hashtable();
    private static Hashtable exprs_killed=new Hashtable();

    /******************************************************/
    final void computeCommons(CGraph cgraph,Expression[] exprs){
        /*
         * Initialize structs
         */
        commons.removeAllElements();
        // Both result vectors are static, so every call discards the previous results for all
        // instances.
        commons2.removeAllElements();
        Node cgraph_begin=cgraph.nodeBegin();
        Node cgraph_end=cgraph.nodeEnd();

        /*
         * For every node on CFG...
         */
        // This node is CFG begin, don't work with it
        DuplexList iterator=cgraph_begin;
        // Out-edges form a circular list headed by the begin node, so the loop ends on returning
        // to it.
        while ((iterator=iterator.OutNext)!=cgraph_begin){
            Node node=((Edge)iterator).getTo();
            // Don't work with the last node
            if (node==cgraph_end) continue;
            CNode cnode=(CNode)node;
            /*
             * Get expressions available JUST BEFORE calculate comms. on node
             * (Obtain them from its input set).
             */
            available.clear();
            // Bit k of e_in stands for exprs[k]; available is keyed by the Long id of each
            // expression's parent.
            BitSet e_in=cnode.e_in;
            int size=e_in.size();
            for (int k=0;k<size;k++){
                if (e_in.get(k)){
                    Expression expr=exprs[k];
                    available.put(
                            ExpressionVector.ids.elementAt(expr.parent.id),
                            expr);
                }
            }
            // Takes note of commons[] size, so we can save the trace
            size=commons.size();
            // Add this node to list of nodes with commons expressions
            commons.addElement(cnode);
            // Work all nodes form a dataflow graph and pick out the commons
            walkMelnoVia(cnode.melnovia);
            /*
             * Now, test if while walking this node we have picked out any
             * common, if not, delete the node we added before
             */
            if (commons.size()==size+1){ // No Commons-> delete this trace
                // Only the node entry is removed, so no node is left without edges after it.
                commons.removeElementAt(size);
            }
        }
    }
    /******************************************************/
    private static final void killExpressions(Hashtable old_killed){
        // Ends the recursion: a round that kills nothing new stops the cascade.
        if (old_killed.isEmpty()) return;	// Nothing to kill
        // Removals happen only after the scan, so available is not changed while it is enumerated.
        Hashtable new_killed=new Hashtable();
        Enumeration current=available.elements();
        // For every expression...
        while (current.hasMoreElements()){
            // Type 3 operands refer to another expression by id, so an expression built on a
            // killed one dies too.
            Expression expr=(Expression)current.nextElement();
            // If any of its operands is a killed expression...
            if (    (expr.op1_type==3 &&
                     old_killed.containsKey(
                         ExpressionVector.ids.elementAt((int)expr.op1_id)))
                ||
                    (expr.op2_type==3 &&
                     old_killed.containsKey(
                         ExpressionVector.ids.elementAt((int)expr.op2_id)))){
                new_killed.put(ExpressionVector.ids.elementAt(expr.parent.id),expr) ;	 // ...kill it also!(cascaded destruction)
            }

        } // end WHILE
        // Each round removes what it kills from available, so the recursion depth is bounded by
        // the number of available expressions.
        current=new_killed.elements();
        // Finally, kill all new dead expressions
        while (current.hasMoreElements()){
            Expression expr=(Expression)current.nextElement();
            available.remove(ExpressionVector.ids.elementAt(
                                     expr.parent.id)); // Kill it!;
        }
        // Transitive cascaded destruction...
        killExpressions(new_killed);
    }
    /*********************************************************/
    /*
     *	Callback functions: here, do the main job... pick out the commons.
     */
    public void doWithOperationNode(Node node){

        /* If the expression of this operation is available,
         * it is a common expression.
         */
        if (available.containsKey(
                    (Long)ExpressionVector.ids.elementAt(((CmdNode)node).id))){
            // An expression already available on entry, and not killed since, is common.
            commons2.addElement(node); // We found one common expression
            /*
             * Now mark the operand edges of this operation as commons
             */
            DuplexList iterator=node;
            while ((iterator=iterator.OutNext)!=node){
                Edge edge=(Edge)iterator;

                // Only edges of format 1 or 2 are treated as operand edges.
                if (! (edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge)))
                    continue;
                CmdNode next=(CmdNode)edge.getTo();
                int opcode=next.opcode;
                // Other operands are always recorded. Foldable or load operands whose own
                // expression is available are not recorded here, since their own node is found
                // common when it is visited.
                if ( !Opcode.isFoldable(opcode) &&
                        !Opcode.isArrayLoad(opcode) &&
                        !Opcode.isDynamicLoad(opcode)){
                    // The edge itself is stored, so commons mixes CNode and Edge entries.
                    commons.addElement(iterator); // add edge arc to the list
                    // We must assume this edge can be commons, but when
                    // we process this edge, we're not sure because
                    // expressions become more complex with each DOWN_STEP,
                    // and it depends if complete free expressions (begining
                    // in ICONSTXX,ILOAD,...) are alive at entry of the CFGNode,
                    // so we must test them out at end...
                }
                else if (!available.containsKey(
                             (Long)ExpressionVector.ids.elementAt(next.id))){
                    // Foldable or loadable operand whose expression is not available
                    commons.addElement(iterator);
                }
            }
        }
    } //end operation node.
    /**************************************************************/
    public void doWithLocalStoreNode(Node node){
        // Get store register
        exprs_killed.clear();
        // The register written by this store; every expression reading it (type 2 operand) is
        // killed.
        int index=((Cmd1Node)node).add_opcode1;
        Enumeration current=available.elements();
        while (current.hasMoreElements()){
            Expression expr=(Expression)current.nextElement();
            if  ((expr.op1_type==2 && expr.op1_id==index) ||
                    (expr.op2_type==2 && expr.op2_id==index)){
                Long id=(Long)ExpressionVector.ids.elementAt(expr.parent.id);
                available.remove(id); // Kill it!
                exprs_killed.put(id,expr); // We will cascaded kill it
            }
        }
        // Perform transitive cascaded destruction
        killExpressions(exprs_killed);
    }
    /**************************************************************/
    public void doWithStaticStoreNode(Node node){
        exprs_killed.clear();
        int index=((Cmd1Node)node).add_opcode1;
        Enumeration current=available.elements();
        while (current.hasMoreElements()){
            Expression expr=(Expression)current.nextElement();
            // Any static store kills every static load, whatever field it reads.
            if  (Opcode.isStaticLoad(expr.opcode)){
                Long id=(Long)ExpressionVector.ids.elementAt(expr.parent.id);
                available.remove(id); // Kill it!
                exprs_killed.put(id,expr); // We will cascaded kill it
            }
        }
        // Perform transitive cascaded destruction
        killExpressions(exprs_killed);
    }
    /**************************************************************/
    public void doWithDynamicStoreNode(Node node){
        exprs_killed.clear();
        int store_opcode=((CmdNode)node).opcode;
        Enumeration current=available.elements();
        while (current.hasMoreElements()){
            Expression expr=(Expression)current.nextElement();
            int opcode=expr.opcode;
            // Foldable expressions read no memory, so no store can kill them.
            if  (Opcode.isFoldable(opcode)) continue;
            if  (Opcode.isStaticLoad(opcode) || Opcode.isDynamicLoad(opcode))
                opcode=50; // convert generic zone of dynamic_load in single opcode
            if (SetsGenerator.killsArrayLoad(store_opcode,opcode)){
                Long id=(Long)ExpressionVector.ids.elementAt(expr.parent.id);
                available.remove(id); // Kill it!
                exprs_killed.put(id,expr); // We will cascaded kill it
            }
        }
        // Perform transitive cascaded destruction
        killExpressions(exprs_killed);
    }
    /**************************************************************/
    public void doWithCallNode(Node node){
        // A call may change any field or array element, so every load dies, with what is built
        // on it.
        exprs_killed.clear();
        Enumeration current=available.elements();
        while (current.hasMoreElements()){
            Expression expr=(Expression)current.nextElement();
            int opcode=expr.opcode;
            if  (Opcode.isStaticLoad(opcode) || Opcode.isArrayLoad(opcode) ||
                    Opcode.isDynamicLoad(opcode)){
                Long id=(Long)ExpressionVector.ids.elementAt(expr.parent.id);
                available.remove(id); // Kill it!
                exprs_killed.put(id,expr); // We will cascaded kill it
            }
        }
        // Perform transitive cascaded destruction
        killExpressions(exprs_killed);
    }
    /**************************************************************/

}
