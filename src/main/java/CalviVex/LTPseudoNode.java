package CalviVex;

import CGraph.CGraph;
import CGraph.CNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Utils.BinaryTree;

import java.util.Vector;

public class LTPseudoNode extends CNode {

    /**
     * Entry edges and, at the same index in inNodes, the node each ended at before being moved
     * here.
     */
    Vector inEdges;
    Vector inNodes;
    /**
     * Exit edges with, by index in outNodes and outProb, their original source and probability.
     */
    Vector outEdges;
    Vector outNodes;
    Vector outProb; // DOUBLE
    /**
     * Body nodes whose frequency is computed; getNodeFrequency checks it first as a memo.
     */
    Vector allNodes;
    BinaryTree all;
    LTNode loopNode;
    CGraph myGraph;

    public LTPseudoNode( LTNode loop, CGraph g ){
	super( 0, 0 );
	loopNode = loop;
	myGraph = g;
	allNodes = new Vector();
	all = loopNode.nodes;
    }

    public void rollUpNode() {
	int i;
	// Reconnect all in edges
	inEdges = loopNode.in;
	inNodes = new Vector( inEdges.size() );
	for( i = 0; i < inEdges.size(); i++ ){
	    inNodes.add( ((Edge)inEdges.elementAt( i )).getTo() );
	    myGraph.reconnectTo( (Edge)inEdges.elementAt( i ), this);
	}
	// Reconnect all out edges
	outEdges = new Vector();
	outNodes = new Vector();
	outProb = new Vector();
	Edge e1;
	// d is advanced before isInLoop, which may move e1 off head's out-list; only edges with the
	// jump or exception bit and no fail bit are followed.
	for( DuplexList d = loopNode.head.OutNext; d != (DuplexList)loopNode.head;  ){
	    e1 = (Edge)d;
	    d = d.OutNext;
	    if( (!e1.hasFormat( JumpControlEdge | FailControlEdge | ExceptionControlEdge )) ||
                    e1.hasFormat( FailControlEdge ) ){
		continue;
	    }
	    isInLoop( e1 );
	}
	// Calculate all frequencies
	calcAllFrequencies();
	//  Rectify exit edges probabilities
	double totalExitProb = 0;
	Edge e2;
	for( i = 0; i < outEdges.size(); i++ ){
	    e2 = (Edge)outEdges.elementAt( i );
	    totalExitProb += e2.getProbability()*
		((CNode)outNodes.elementAt(i)).getFrequency();
	}
	// Each exit becomes p times source frequency over the sum of those products: p=0.5 from
	// frequency 4 and p=1 from frequency 2 give sum 4 and 0.5, 0.5; a zero sum becomes infinity so
	// results are 0, not NaN.
	if( totalExitProb == 0 ) totalExitProb = Double.POSITIVE_INFINITY;
	for( i = 0; i < outEdges.size(); i++ ){
	    e2 = (Edge)outEdges.elementAt( i );
	    e2.setProbability( e2.getProbability() * 
			       ((CNode)outNodes.elementAt(i)).getFrequency()/
			       totalExitProb  );
	}
    }

    /**
     * Undoes rollUpNode by index from the recorded vectors; called first, it throws
     * NullPointerException since inEdges is null.
     */
    public void unrollNode(){
	int i;
	// Reconnect all in edges
	for( i = 0; i < inEdges.size(); i++ ){
	    myGraph.reconnectTo( (Edge)inEdges.elementAt( i ), 
				 (Node)inNodes.elementAt( i ));
	}
	// Reconnect all out edges
	for( i = 0; i < outEdges.size(); i++ ){
	    myGraph.reconnectFrom( (Edge)outEdges.elementAt( i ), 
				 (Node)outNodes.elementAt( i ));
	    ((Edge)outEdges.elementAt( i )).setProbability( 
								  ((Double)outProb.elementAt( i )).doubleValue() );
	}
	// Set all frequencies
	double loopRate = this.getFrequency();
	CNode n;
	for( i = 0; i < allNodes.size(); i++ ){
	    n = (CNode)allNodes.elementAt( i );
	    n.setFrequency( n.getFrequency()*loopRate );
	}
    }

    /**
     * Head starts at 1, the body is filled by doForAllChild, then head's FailControlEdge in-edges
     * give cp as the sum of source frequency times probability and every body frequency is
     * multiplied by 1/(1-cp): cp=0.8 gives 5, and cp at or above 1 is clamped to 0.95, giving 20.
     */
    public boolean calcAllFrequencies(){
	int i;
	double cp = 0.0;
	Edge backEdge;
	CNode n;

	loopNode.head.setFrequency( 1 );
	allNodes.add( loopNode.head );
	doForAllChild( loopNode.head );
	DuplexList head = (DuplexList)loopNode.head;
	DuplexList e = head.InPrev;
	while( e != head ) {
	    backEdge = (Edge)e;
	    if( backEdge.hasFormat( FailControlEdge ) ){
		double p = ((CNode)backEdge.getFrom()).getFrequency()*
			    backEdge.getProbability();
		cp += p;
	    }
	    e = e.InPrev;
	}
	if( cp >= 1 ) cp = 0.95;
	double loopRate = 1/( 1 - cp );
	for( i = 0; i < allNodes.size(); i++ ){
	    n = (CNode)allNodes.elementAt( i );
	    n.setFrequency( n.getFrequency()*loopRate );
	}
	return true;
    }
    
    /**
     * Depth-first over out-edges lacking the fail, special and exception bits, skipping self-loops
     * and non-CNode targets; each child is recursed into on every visit, even when its frequency
     * is already known.
     */
    public void doForAllChild( CNode node ){
	DuplexList d = (DuplexList)node;
	DuplexList e = d.OutPrev;
	while( e != d ) {
	    Edge edge = (Edge)e;
	    if( edge.hasFormat( FailControlEdge | SpecialEdge | ExceptionControlEdge ) || 
		!(edge.getTo() instanceof CNode) ||
		(node == (CNode)edge.getTo()) ){
		e = e.OutPrev;
		continue;
	    } else {
		getNodeFrequency( (CNode)edge.getTo() );
		doForAllChild( (CNode)edge.getTo() );
	    }
	    e = e.OutPrev;
	}
    }

    /**
     * Sums predecessor frequency times probability over in-edges from CNodes without the special,
     * exception or fail bits, computing predecessors first: sources at 1 and 0.5 with
     * probabilities 0.6 and 1 give 1.1.
     */
    public double getNodeFrequency( CNode node ){
	if( allNodes.contains( node ) ){
	    return node.getFrequency();
	}

	double f = 0;
	DuplexList d = (DuplexList)node;
	DuplexList e = d.InPrev;
	while( e != d ) {
	    Edge edge = (Edge)e;
	    if( edge.hasFormat( SpecialEdge | ExceptionControlEdge ) ){
                e = e.InPrev;
		continue;
	    } else if( edge.getFrom() instanceof CNode && 
		!edge.hasFormat( FailControlEdge ) ){
		f += getNodeFrequency((CNode)edge.getFrom())*
		    edge.getProbability();
	    }
	    e = e.InPrev;
	}
	
	node.setFrequency( f );
	allNodes.add( node );
	return f;
    }	

    /**
     * A collapsed inner loop is tested by its head; non-CNode or outside targets make e an exit,
     * inside targets have their followed out-edges examined, except that a self-loop e stops the
     * walk at n.
     */
    private void isInLoop( Edge e ){
	if( !(e.getTo() instanceof CNode ) ){
	    disconnectOutEdge( e );
	    return;
	}
	CNode n = (CNode)e.getTo();
	boolean contains = false;
	if( n instanceof LTPseudoNode ){
	    if( all.search( ((LTPseudoNode)n).loopNode.head ) != null ){
		contains = true;
	    }
	} else {
	    if( all.search( n ) != null ){
		contains = true;
	    }
	}
	if( contains ){
            for( DuplexList d = n.OutNext; d != n;  ){
                Edge e1 = (Edge)d;
                d = d.OutNext;
		if( (!e1.hasFormat( JumpControlEdge | FailControlEdge | ExceptionControlEdge ) ) ||
                    e1.hasFormat( FailControlEdge ) ){
		    continue;
		}
		if( n == e.getFrom() ) continue;
                isInLoop( e1 );
            }
	} else {
	    disconnectOutEdge( e );
	}
    }

    /**
     * Source and probability are recorded before reconnectFrom makes this node the source, so
     * unrollNode can undo it.
     */
    private void disconnectOutEdge( Edge e ){
	outEdges.add( e );
	outNodes.add( e.getFrom() );
	outProb.add( new Double( e.getProbability() ) );
	myGraph.reconnectFrom( e, this );
    }
}
