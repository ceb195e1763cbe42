/*
 * Loop-tree node describing one loop: the CNodes of its body in a search tree, its head block, its
 * entry edges and, once made, a preheader. createPreheader gives the loop a block outside the body
 * through which entries from outside pass before head. It either reuses a lone outside predecessor
 * or builds a new block, then rewires the graph so that edges from inside the body still reach
 * head directly. hasOneEntry and the label form of toString read head, so head must be set before
 * they are used.
 */
package CalviVex;

import BBlock.BBlock;

import CGraph.CEdge;
import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;

import Optimizations.BCOOut;

import Utils.Action;
import Utils.BinaryTree;

import bco.util.graph.Node;

import java.util.Vector;

public class LTNode extends Node {

    public LTPseudoNode pseudo;
    public LTNode LCopy;

    /**
     * Body membership set; createPreheader searches it to tell loop edges from outside ones.
     */
    public BinaryTree nodes = new BinaryTree();

    /**
     * Edges entering the loop; for a single-entry loop each ends at head.
     */
    public Vector in = new Vector();
    public Vector out = new Vector();
    
    public CNode head;
    public CNode preheader;
    public int back_edges;

    public boolean bHasFunctionCalls;

    public Vector vInductionVariables;
    public Vector vArrayInfo;

    public final LTOutIterator outBegin(){
	LTOutIterator it = new LTOutIterator();
	initOutBegin( it );
	return it;
    }
    public final LTOutIterator outEnd(){
	LTOutIterator it = new LTOutIterator();
	initOutEnd( it );
	return it;
    }

    public final LTEdge getInEdge(){
	return (LTEdge)getInEdgeBase();
    }

    public final LTEdge getOutEdge(){
	return (LTEdge)getOutEdgeBase();
    }
    
    /**
     * Only ConstLabel is handled: a head at pc 42 gives "42", no head gives "method", and any
     * other mode throws.
     */
    public final String toString( int how ){
	switch(how){
	case ConstGraph.ConstLabel:
	    if( head != null ){
		return Integer.toString( head.begin_pc, 10 );
	    } else {
		return new String( "method" );
	    }
	default:
	    throw new RuntimeException();
	}
    }

    /**
     * Fails at the first edge of `in` whose target is not head, after logging its endpoints and
     * head's label; an empty `in` counts as one entry.
     */
    public final boolean hasOneEntry(){
	for( int i = 0; i < in.size(); i++ ){
	    CEdge edge = (CEdge)in.elementAt(i);
	    Graph.Node ndFrom = edge.getFrom();
	    Graph.Node ndTo = edge.getTo();
	    if( ndTo != head ){
		BCOOut.println( "In edge " + ndFrom.toString(ConstGraph.ConstLabel) + " - " +
				ndTo.toString(ConstGraph.ConstLabel) + ". Head - " +
				head.toString(ConstGraph.ConstLabel) );
		return false;
	    }
	}
	return true;
    }

    /**
     * Returns the block that entries from outside reach before head and stores it in preheader;
     * nodes must already hold the body.
     */
    final CNode createPreheader( CGraph graph ){
	CNode node;
	Edge edge;
	int nPrhdrPC;
	int nEdgeFormat;
	
	// Body predecessors are dropped and i is stepped back so the element shifted into slot i is
	// not skipped; non-CNode entries throw ClassCastException and are kept as outside.
	Vector vHeadPreds = head.getAllPredecessors();
	for( int i = 0; i < vHeadPreds.size(); i++ ){
	    try {
		node = (CNode)vHeadPreds.elementAt( i );
		if( nodes.search( node ) != null ){
		    vHeadPreds.removeElementAt( i );
		    i--;
		}
	    } catch( ClassCastException e ) {
	    }
	}
	// A single outside predecessor is reused only when head is its only successor and head lies in
	// no try block, so hoisted code keeps head's handlers.
	if( vHeadPreds.size() == 1 ){
	    try {
		// preheader is written even if the test fails; the new node below then replaces it.
		preheader = (CNode)vHeadPreds.elementAt( 0 );
		if( preheader.getNumSucc() == 1 && head.getOutEdge( ConstCGraph.ExceptionControlEdge ) == null ){
		    return preheader;
		}
	    } catch ( ClassCastException e ){
	    }
	}

	// Format 1 pairs with an explicit goto; format 2 is chosen only when head's FailControlEdge
	// in-edge comes from outside the body or from a non-CNode, and then no goto is emitted.
	nPrhdrPC = graph.getFreePC();
	nEdgeFormat = 1;
	edge = head.getInEdge( ConstCGraph.FailControlEdge );
	if( edge != null ){
	    try {
		node = (CNode)edge.getFrom();
		if( nodes.search( node ) != null ){
		    nEdgeFormat = 1;
		} else {
		    nEdgeFormat = 2;
		}
	    } catch( ClassCastException e ) {
		nEdgeFormat = 2;
	    }
	}
	preheader = graph.newNode( nPrhdrPC );
	
	preheader.melnovia = new BBlock( graph.classFile );
	preheader.melnovia.connect( preheader.melnovia.nodeBegin(),
			preheader.melnovia.nodeEnd(), 
			64 );
	if( nEdgeFormat == 1 ){
	    // goto head
	    preheader.melnovia.newCmd( 167, head.begin_pc );
	}
	// The preheader stands in head's try blocks: it takes head's format-8 edges, in their order.
	for( DuplexList ex = head.OutPrev; ex != head; ex = ex.OutPrev ){
	    if( ((Edge)ex).hasFormat( ConstCGraph.ExceptionControlEdge ) )
		((CEdge)graph.connect( preheader, ((Edge)ex).getTo(), 8 )).catch_type = ((CEdge)ex).catch_type;
	}

	// list advances only past skipped edges (from body nodes, or non-CNode sources with
	// SpecialEdge); a moved edge is relied on to leave head's in-list, so list.InPrev then names
	// the next one.
	DuplexList list = head; // Iterator
	
	while( list.InPrev != (DuplexList)head ){
	    edge = (Edge)list.InPrev;
	    Graph.Node nodeFrom = edge.getFrom();
	    try {
		if( nodes.search( (CNode)nodeFrom ) != null ){
		    list = list.InPrev;
		    continue;
		}
	    } catch( ClassCastException e ) {
		if(edge.hasFormat(ConstCGraph.SpecialEdge)){ 
		    list = list.InPrev;
		    continue;
		}
	    }

	    graph.smartReconnectTo( edge, preheader );
	}
	
	// head is entered from the preheader with the chosen format and also gets a SpecialEdge from
	// the graph's begin node.
	graph.smartConnect( preheader, head, nEdgeFormat );
	graph.connect( graph.nodeBegin(), head, ConstCGraph.SpecialEdge );
	
	return preheader;
    }
    
    public String toString(){
	// Gives "{ A, B }" plus " - (P)" when a preheader exists; the one-element array is a flag the
	// anonymous Action can change, as captured locals must be final.
	final boolean[] first = new boolean[]{true};
	final StringBuffer buffer = new StringBuffer( "{ " );
	nodes.forEachElement( new Action() {
		public void doWith( Object obj ){
		    CNode node = (CNode)obj;
		    if( !first[0] ){ 
			buffer.append( ", " );
		    } else first[0] = false;
		    buffer.append( node.toString( ConstGraph.ConstLabel ) );
		} } );
	buffer.append( " }" );
	if( preheader != null ){
	    buffer.append( " - (" ).append( preheader.toString(ConstGraph.ConstLabel) ).append( ")" );
	}
	return buffer.toString();
    }
    
}
