/*
 * Computes a static execution profile for a control graph: a loop tree is built, every edge gets
 * an even branch probability, and loop-branch, loop-exit, return and opcode heuristics reshape the
 * probabilities of two-way branches. Frequencies are then propagated from the entry node, each
 * node receiving the probability-weighted sum of its predecessors' frequencies. Loop-tree
 * pseudo-nodes are rolled up bottom-up before propagation and unrolled top-down after it. All
 * state lives in static fields, so one graph is profiled at a time and DoStaticProfile must run
 * first.
 */
package CGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import CalviVex.LTEdge;
import CalviVex.LTNode;
import CalviVex.LTOutIterator;
import CalviVex.LTPseudoNode;
import CalviVex.CalviVex;
import CalviVex.LoopTree;

import java.util.Vector;

//Static Profile Step

public class StaticProfile implements ConstCGraph {
    /**
     * Graph being profiled; set by DoStaticProfile and read by every other step.
     */
    static private CGraph myGraph;
    static private CGraph originalGraph;
    /**
     * Loop tree of myGraph; its root stands for code outside any loop.
     */
    static private LoopTree loops;

    /**
     * Memo for getFrequency: a node in this vector already holds its final frequency and is not
     * recomputed.
     */
    static Vector allNodes;     // vector consists Allready calculated nodes
    /**
     * Color that marks a node as visited by doForAllChild; a fresh color per run avoids resetting
     * marks left by earlier traversals.
     */
    static int color = 0;

    /**
     * The order matters: loops must exist before the back-edge and loop-exit heuristics query
     * them, the even probabilities must be set before the heuristics rescale them, and frequencies
     * are derived last from the final probabilities.
     */
    static public void DoStaticProfile(CGraph g) {
        myGraph = g;
        loops = CalviVex.calviVex(myGraph,false);
        InitNodeAndEdgeInfo();
        myGraph.nm_Numeration();
        SetBackEdges s = new SetBackEdges();
        myGraph.forEachNode(s);
        DoBranchProbabilityAnalysis();
        DoFrequencyAnaysis();
    }

    static private void DoFrequencyAnaysis() {
        RollUp(loops.root,true);
        Unroll(loops.root,true);
    }

    /**
     * Pre-order walk, so a parent's pseudo-node is unrolled before its children's; it relies on
     * RollUp having assigned pseudo for every non-root loop node.
     */
    static private void Unroll(LTNode n,boolean root) {
        if (!root){
            n.pseudo.unrollNode();
        }

        LTOutIterator it = n.outBegin();
        LTOutIterator end = n.outEnd();


        while (!(it.equals(end))) {
            LTEdge edge = it.getEdge();
            LTNode child = edge.getTo();

            Unroll(child,false);

            it.moveNext();
        }
    }

    /**
     * Post-order walk: inner loops get their pseudo-nodes rolled up before the enclosing loop, and
     * only when the root is reached does frequency propagation run.
     */
    static private void RollUp(LTNode n,boolean root) {
        LTOutIterator it = n.outBegin();
        LTOutIterator end = n.outEnd();


        while (!(it.equals(end))) {
            LTEdge edge = it.getEdge();
            LTNode child = edge.getTo();

            RollUp(child,false);

            it.moveNext();
        }
        if (!root) {
            LTPseudoNode ps = new LTPseudoNode(n, myGraph);
            n.pseudo = ps;
            ps.rollUpNode();
        }else{
            // Do frequency step#########################


            allNodes = new Vector();                 // vector consists Allready calculated nodes

            // The entry is the target of the begin node's jump or fail edge; it is seeded with
            // frequency 1, so every other frequency is relative to one entry.
            CNode first = (CNode)myGraph.nodeBegin().getOutEdge(JumpControlEdge | FailControlEdge).getTo();

            first.setFrequency(1);
            allNodes.add(first);

            color = myGraph.getFreeColor();

            doForAllChild(first);
        }
    }

    /**
     * Depth-first walk along successors, computing each target's frequency before descending;
     * fail, special and exception edges and self-loops are not followed, and a node already
     * carrying the current color is skipped.
     */
    static public void doForAllChild(CNode node){
        if (node.color==color)return;

        DuplexList d = (DuplexList)node;
        for (DuplexList e=d.OutPrev; e!=d; e=e.OutPrev){
            Edge edge = (Edge)e;
            if (edge.hasFormat(FailControlEdge | SpecialEdge | ExceptionControlEdge)) continue;
            if (edge.getTo() instanceof CNode){
                if (edge.getTo() == edge.getFrom()) continue;
                getFrequency((CNode)edge.getTo());
                doForAllChild((CNode)edge.getTo());
            }
        }
        node.color=color;
    }

    /**
     * Recursive and memoized. Example: predecessors with frequencies 1 and 0.5 along edges of
     * probability 0.88 and 0.12 give 0.88 + 0.06 = 0.94.
     */
    public static double getFrequency(CNode node){
        if (allNodes.contains(node))return node.getFrequency();

        double f=0;
        DuplexList d = (DuplexList)node;
        for (DuplexList e=d.InPrev; e!=d; e=e.InPrev){
            Edge edge = (Edge)e;
            if (edge.hasFormat(FailControlEdge | SpecialEdge | ExceptionControlEdge)) continue;
            if (edge.getFrom() instanceof CNode){
                f+=(getFrequency((CNode)edge.getFrom()))*(edge.getProbability());
            }
        }
        node.setFrequency(f);
        allNodes.add(node);
        return f;
    }

// initialise edge frequencies and spread branch probabilities evenly over the out edges
    static private void InitNodeAndEdgeInfo(){
        // The begin node's out edges lead to the nodes to initialise; each edge except special
        // ones gets frequency and probability 1, and each target node gets frequency 0.
        Node begin = myGraph.nodeBegin();
        DuplexList iterator = begin;
        while ((iterator = iterator.OutNext) != begin) {
            if (!((Edge)iterator).hasFormat(SpecialEdge)) {
                ((Edge)iterator).setFrequency(1);
                ((Edge)iterator).setProbability(1);
            }
            Node currentNode = ((Edge)iterator).getTo();
            currentNode.setFrequency(0);

            // The node's out degree is split evenly: with 2 edges each gets 0.5. Edges of the
            // excluded formats are set to 0, yet still count toward the divisor.
            int outEdges = currentNode.getOutDegree(3);
            if (outEdges == 0)
                continue;
            DuplexList iterator2 = currentNode;
            double prob = 1.0/outEdges;
            while ((iterator2 = iterator2.OutNext) != currentNode) {
                if (!((Edge)iterator2).hasFormat(SpecialEdge | ExceptionControlEdge)) {
                    ((Edge)iterator2).setProbability(prob);
                }
                else{ // edges of format 12 get no probability
                    ((Edge)iterator2).setProbability(0);
                }
            }
        }
    }

//  Branch probabilities analysis
    static private void DoBranchProbabilityAnalysis(){
        // Heuristics run in a fixed order per node, each rescaling the probabilities left by the
        // previous one, so their effects compound.
        Vector nodes = myGraph.getAllNodes();
        for (int i=0; i<nodes.size(); i++) {
            Object o = nodes.elementAt(i);
            if (o instanceof CNode) {
                DoHeuristicLBHandLEH((CNode)o);
                DoReturnHeuristic((CNode)o);
                DoPointerHeuristic((CNode)o);
            }
        }
    }

    /**
     * Combines the current probability m of edge1 with a predicted value. Example: m = 0.5 and
     * value1 = 0.12 give edge1 = 0.06 / (0.06 + 0.44) = 0.12 and edge2 = 0.88. value2 is only
     * checked, not used, and the warning is printed when either pair strays from a sum of 1 by
     * more than 0.0001.
     */
    static private void AddPrediction(Edge edge1, double value1, Edge edge2, double value2) {
        if ((edge1.getProbability() + edge2.getProbability() - 1.0 > 0.0001) ||
            (edge1.getProbability() + edge2.getProbability() - 1.0 < -0.0001) ||
            (value1 + value2 - 1.0 > 0.0001) ||
            (value1 + value2 - 1.0 < -0.0001))
            System.out.println("Attention! Wrong probability assertion!!!");

        double m = edge1.getProbability();
        edge1.setProbability(m*value1/(m*value1 + (1 - m)*(1 - value1)));
        edge2.setProbability((1 - m)*(1 - value1)/(m*value1 + (1 - m)*(1 - value1)));
    }

    static private void DoHeuristicLBHandLEH(CNode node) {  //loop branch and loop exit heuristics

        DuplexList iterator = node;
        Vector outEdges = new Vector();
        while ((iterator = iterator.OutNext) != node) {
            if (!((Edge)iterator).hasFormat(SpecialEdge | ExceptionControlEdge)) {
                if (((Edge)iterator).getTo() instanceof CNode) {
                    outEdges.add(iterator);
                }
            }
        }

        // Only nodes with exactly two ordinary successors that are CNodes are treated as
        // predictable branches.
        int count = outEdges.size();
        if (count != 2)
            return;
        double backProbability = 0.88;
        double straightProbability = 0.12;
        Edge strEdge = null;
        Edge backEdge = null;

        // Applies only when exactly one of the two edges returns to its loop head; that edge is
        // favoured with 0.88.
        if ((IsBackEdge((Edge)outEdges.elementAt(0))) &&
            (!IsBackEdge((Edge)outEdges.elementAt(1)))) {
            backEdge = (Edge)outEdges.elementAt(0);
            strEdge = (Edge)outEdges.elementAt(1);

            AddPrediction(strEdge, straightProbability, backEdge, backProbability);
        }
        if ((IsBackEdge((Edge)outEdges.elementAt(1))) &&
           (!IsBackEdge((Edge)outEdges.elementAt(0)))) {
            backEdge = (Edge)outEdges.elementAt(1);
            strEdge = (Edge)outEdges.elementAt(0);

            AddPrediction(strEdge, straightProbability, backEdge, backProbability);
        }
        // Loop-exit rule: an edge leaving the loop gets 0.12, so staying in the loop is favoured;
        // it applies after and on top of the back-edge rule.
        backProbability = 0.12;
        straightProbability = 0.88;
        if ((IsExitLoopEdge((Edge)outEdges.elementAt(0))) &&
            (!IsExitLoopEdge((Edge)outEdges.elementAt(1)))) {
            backEdge = (Edge)outEdges.elementAt(0);
            strEdge = (Edge)outEdges.elementAt(1);

            AddPrediction(strEdge, straightProbability, backEdge, backProbability);
        }
        if ((IsExitLoopEdge((Edge)outEdges.elementAt(1))) &&
            (!IsExitLoopEdge((Edge)outEdges.elementAt(0)))) {
            backEdge = (Edge)outEdges.elementAt(1);
            strEdge = (Edge)outEdges.elementAt(0);

            AddPrediction(strEdge, straightProbability, backEdge, backProbability);
        }
    }

    /**
     * Looks only at the branch command ending the node; a node without one keeps its
     * probabilities.
     */
    static private void DoPointerHeuristic(CNode node) {
        MelnoVia df = node.melnovia;
        Cmd1Node jumpNode = df.getJumpNode();
        if (jumpNode == null)
            return;
        int opc = jumpNode.opcode;
        double suc = 0.40;
        double fail = 0.6;
        Edge edgeSuc;
        Edge edgeFail;

        switch (opc) {
            // For opcodes 165 and 198 the jump edge is predicted at 0.4; for 166 and 199 the fail
            // edge gets 0.4. Other opcodes leave the node unchanged.
            case 165 :
            case 198 : {
                edgeSuc = node.getOutEdge(JumpControlEdge);
                edgeFail = node.getOutEdge(FailControlEdge);
                AddPrediction(edgeSuc, suc, edgeFail, fail);
                break;
            }

            case 166 :
            case 199 : {
                edgeSuc = node.getOutEdge(FailControlEdge);
                edgeFail = node.getOutEdge(JumpControlEdge);
                AddPrediction(edgeSuc, suc, edgeFail, fail);
                break;
            }
            default :
        }
    }

    static private void DoReturnHeuristic(CNode node) {
        DuplexList iterator = node;
        Vector outEdges = new Vector();
        while ((iterator = iterator.OutNext) != node) {
            if (!((Edge)iterator).hasFormat(SpecialEdge | ExceptionControlEdge)) {
                if (((Edge)iterator).getTo() instanceof CNode) {
                    outEdges.add(iterator);
                }
            }
        }

        int count = outEdges.size();
        if (count != 2)
            return;

        CNode node1 = (CNode) ((Edge)outEdges.elementAt(0)).getTo();
        CNode node2 = (CNode) ((Edge)outEdges.elementAt(1)).getTo();

        double notRet = 0.72;
        double ret = 0.28;

        // The successor that ends in one of the opcodes accepted by hasReturn gets 0.28 and the
        // other 0.72; if both or neither do, nothing changes.
        if (hasReturn(node1) && (!hasReturn(node2))) {
            AddPrediction((Edge)outEdges.elementAt(0), ret, (Edge)outEdges.elementAt(1), notRet);
            return;
        }
        if (hasReturn(node2) && (!hasReturn(node1))) {
            AddPrediction((Edge)outEdges.elementAt(0), notRet, (Edge)outEdges.elementAt(1), ret);
        }
    }

    static private boolean hasReturn(CNode node) {
        MelnoVia df = node.melnovia;
        // Inspects the last command node before the end of the node's command list.
        Node nd = MelnoVia.prevGMNode(df.nodeEnd());

        int opc;
        if ((nd instanceof CmdNode)&&
            ((opc = ((CmdNode)nd).opcode) == 169 ||
             opc == 176 ||
             opc == 175 ||
             opc == 174 ||
             opc == 172 ||
             opc == 173 ||
             opc == 177))
            return true;
        return false;
    }

    /**
     * An edge counts as a back edge when its target is the head of the innermost loop holding its
     * source; edges outside every loop never do.
     */
    static private boolean IsBackEdge(Edge edge) {
        LTNode n = GetLoopNode(edge);
        if (n == loops.root)
            return false;
        if (n.head == (CNode)edge.getTo())
            return true;
        return false;
    }

    /**
     * True when the edge is listed among the out edges of the innermost loop holding its source.
     */
    static private boolean IsExitLoopEdge(Edge edge) {
        LTNode n = GetLoopNode(edge);
        if (n == loops.root)
            return false;
        Vector exitEdges = n.out;
        for (int i=0; i<exitEdges.size(); i++)
            if ((Edge)exitEdges.elementAt(i) == edge)
                return true;
        return false;
    }

    /**
     * Descends from the root, each time entering the child loop whose node set contains the
     * source, until no child contains it; the result is the innermost such loop, or the root when
     * the source lies in no loop.
     */
    static private LTNode GetLoopNode(Edge edge) {
        boolean found;
        CNode nodeFrom = (CNode)edge.getFrom();
        LTNode n = loops.root;
        do {
            found = false;
            LTOutIterator it = n.outBegin();
            LTOutIterator end = n.outEnd();

            while (!(it.equals(end))) {
                LTEdge e = it.getEdge();
                LTNode n1 = e.getTo();
                if (n1.nodes.search(nodeFrom) != null) {
                    found = true;
                    n = n1;
                    break;
                }
                it.moveNext();
            }
        } while (found);
        return n;
    }

    static private void copyResults() {
        Node begin = originalGraph.nodeBegin();
        myGraph.nodeBegin();
        for (DuplexList d=begin.OutPrev; d!=begin; d=d.OutPrev){
            Edge e = (Edge)d;
            Node n = e.getTo();
            if (n instanceof CNode) {
                n.setFrequency(n.Ncopy.getFrequency());
                Vector suc = new Vector();
                for (DuplexList dd = n.OutPrev; dd!=n; dd=dd.OutPrev)
                    if (((Edge)dd).hasFormat(JumpControlEdge | FailControlEdge))
                        suc.add(dd);
                Vector  copy_suc = new Vector();
                for (DuplexList dd = n.Ncopy.OutPrev; dd!=n.Ncopy; dd=dd.OutPrev)
                    if (((Edge)dd).hasFormat(JumpControlEdge | FailControlEdge))
                        copy_suc.add(dd);
                if (suc.size() != copy_suc.size())
                    System.out.println("Error in graph copy");
                for (int i=0; i<suc.size(); i++) {
                    Node n1 = ((Edge)suc.elementAt(i)).getTo();
                    for (int j=0; j<copy_suc.size(); j++) {
                        Node n2 = ((Edge)copy_suc.elementAt(j)).getTo();
                        if (n1.Ncopy == n2)
                            ((Edge)suc.elementAt(i)).setProbability(((Edge)copy_suc.elementAt(j)).getProbability());
                    }
                }
            }
        }
    }
}
