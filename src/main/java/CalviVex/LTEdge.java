/*
 * Loop-tree edge built with format 1, its endpoints returned as LTNode.
 */
package CalviVex;

import bco.util.graph.Edge;

public final class LTEdge extends Edge {
    
    public LTEdge(){
	super( 1 );
    }

    public final LTNode getFrom(){
	return (LTNode)from;
    }

    public final LTNode getTo(){
	return (LTNode)to;
    }
    
}
