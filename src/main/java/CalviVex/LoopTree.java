/*
 * Builds the loop nesting as a tree: the constructor and newLoop add each loop through
 * newNodeBase, connect links a parent loop to a child with a new LTEdge, and forEachNodeBack walks
 * from root.
 */
package CalviVex;

import Utils.Action;

import bco.util.graph.Graph;

public class LoopTree extends Graph  {
    public LTNode root;

    LoopTree(LTNode root) {
        this.root = root;
        newNodeBase(root);
    }

    public LTNode newLoop()   {
        LTNode n = new LTNode();

        newNodeBase(n);

        return n;
    }

    public final LTEdge connect(LTNode from, LTNode to)   {
        LTEdge ed = new LTEdge();

        connectBase(from, to, ed);

        return ed;
    }

    public void duplicateLoops()   {
    }

    public void forEachNodeBack(Action a)   {
        forEachNodeBack(root, a);
    }

    /**
     * Post-order walk: the action runs on a loop only after the loops reached through its out
     * edges, so inner loops come first.
     */
    protected void forEachNodeBack(LTNode loop, Action a)   {
        LTOutIterator it, end;

        for (it = loop.outBegin(), end = loop.outEnd(); !it.equals(end); it.moveNext())   {
            LTEdge le;

            forEachNodeBack((le = it.getEdge()).getTo(), a);
        }

        a.doWith(loop);
    }
}
