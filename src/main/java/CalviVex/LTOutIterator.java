/*
 * Out-edge iterator that yields its current edge already cast to LTEdge.
 */
package CalviVex;

import bco.util.graph.OutIterator;

public final class LTOutIterator extends OutIterator {
    public final LTEdge getEdge(){
	return (LTEdge)getEdgeBase();
    }
}
