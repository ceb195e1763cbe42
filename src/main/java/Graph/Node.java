/*
 * Base graph node that heads two circular lists, one of incoming and one of outgoing edges, and is
 * itself the sentinel; every walk starts at a link of the node and stops on returning to it.
 * Queries pick edges by testing bits of Edge.Format, and the successor, predecessor and hasInEdge
 * helpers leave out edges whose format has bit 4. The delete and replace loops re-read the list
 * ends on each pass, relying on each edge call to unlink the edge from this node. Each node also
 * carries numbering fields, a frequency, an out-edge counter and a link to its copy.
 */
package Graph;

import java.io.PrintWriter;
import java.util.Vector;

public class Node extends DuplexList implements ConstGraph, java.lang.Cloneable {

    public int color = 0;
    public int m_number;
    public int n_number;
    /**
     * Set by initCountOut and lowered by decPrevCountOut on nodes feeding another node.
     */
    public int countOut;
    /**
     * Links a node and its copy, set both ways by copy.
     */
    public Node Ncopy;
    
    private double frequency;

    public void setFrequency( double f ){ frequency = f; }
    public double getFrequency(){ return frequency; }


    protected Node(){
    }
    
    /**
     * Counts every out-edge, bit 4 included.
     */
    public void initCountOut(){
	countOut = 0;
	for( DuplexList list = OutNext; list != this; list = list.OutNext ){
	    countOut++;
	}
    }

    /**
     * Lowers the source's countOut once per in-edge, so two edges from one node lower it by two.
     */
    public void decPrevCountOut(){
	for( DuplexList list = InNext; list != this; list = list.InNext ){
	    Edge edge = (Edge)list;
	    Node node = edge.getFrom();
	    node.countOut--;
	}
    }

    /**
     * True when node is the source of any in-edge here, whatever its format.
     */
    public boolean isChild( Node node ){
	for( DuplexList list = InNext; list != this; list = list.InNext ){
	    Edge edge = (Edge)list;
	    if( node == edge.getFrom() ){
		return true;
	    }
	}
	return false;
    }

    /**
     * clone is shallow, so the copy still points into this node's edge lists; pointing its four
     * links at itself gives it empty lists, or walks on the copy would run over the original's
     * edges.
     */
    public Node copy(){
	try {
	    Node result = (Node)clone();
	    Ncopy = result;
	    result.Ncopy = this;
	    result.InNext = result;
	    result.InPrev = result;
	    result.OutNext = result;
	    result.OutPrev = result;
	    return result;
	} catch( CloneNotSupportedException e ){
	    throw new RuntimeException( e.toString() );
	}
    }

    /**
     * Each pass deletes the current first edge and ends only when both lists are empty.
     */
    protected void delete(){
	while( InNext != this ){
	    InNext.delete();
	}
	while( OutNext != this ){
	    OutNext.delete();
	}
    }

    /**
     * Walks back from OutPrev and returns the first edge sharing any bit with type, else null.
     */
    public Edge getOutEdge( int type ){
	for( DuplexList list = OutPrev; list != this; list = list.OutPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & type) != 0 ){
		return edge;
	    }
	}
	return null;
    }

    public Edge getInEdge( int type ){
	for( DuplexList list = InPrev; list != this; list = list.InPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & type) != 0 ){
		return edge;
	    }
	}
	return null;
    }

    public Node prevNode( int type ){
	Edge edge = getInEdge( type );
	if( edge == null ){
	    return null;
	} else {
	    return edge.getFrom();
	}
    }

    public Node nextNode( int type ){
	Edge edge = getOutEdge( type );
	if( edge == null ){
	    return null;
	} else {
	    return edge.getTo();
	}
    }

    public boolean hasInEdge(){
	for( DuplexList list = InNext; list != this; list = list.InNext ){
	    if( (((Edge)list).Format & 4) == 0 ){
		return true;
	    }
	}
	return false;
    }

    /**
     * Always takes the current last in-edge; replaceTo must detach it here or the loop never ends.
     */
    protected void replaceIn( Node new_node ){
	while( InPrev != this ){
	    Edge edge = (Edge)InPrev;
	    edge.replaceTo( new_node );
	}
    }
    
    protected void replaceOut( Node new_node ){
	while( OutPrev != this ){
	    Edge edge = (Edge)OutPrev;
	    edge.replaceFrom( new_node );
	}
    }

    public void printVCG( PrintWriter out ){
	out.println( toString( ConstVCG ) );
    }

    /**
     * With m_number 3 and n_number 7 the label is "node(3,7)"; the VCG form wraps title and label
     * into one node line.
     */
    public String toString( int how ){
	switch( how ){
	case ConstVCG:
	    return new StringBuffer().append("node: { title:\"").
		append(toString(ConstTitle)).append("\"").
		append("label:\"").append( toString( ConstLabel ) ).append("\"").
		append("}").toString();
	case ConstSuper:
	    return super.toString();
	case ConstTitle:
	    return super.toString();
	case ConstLabel:
	    return new StringBuffer().append("node(").append(m_number).append(",").append(n_number).append(")").
		toString();
	default:
	    return super.toString();
	}
    }

    /**
     * Collected from the OutPrev end, skipping bit-4 edges.
     */
    public Vector getAllSuccessors(){
	Vector v = new Vector();
	for( DuplexList list = OutPrev; list != this; list = list.OutPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & 4) == 0 ){
		v.addElement( edge.getTo() );
	    }
	}
	return v;
    }

    public Vector getAllPredecessors(){
	Vector v = new Vector();
	for( DuplexList list = InPrev; list != this; list = list.InPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & 4) == 0 ){
		v.addElement( edge.getFrom() );
	    }
	}
	return v;
    }

    /**
     * Same count as getAllSuccessors' size; getNumPred mirrors it for in-edges.
     */
    public int getNumSucc(){
	int res = 0;
	for( DuplexList list = OutPrev; list != this; list = list.OutPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & 4) == 0 ){
		res++;
	    }
	}
	return res;
    }

    public int getNumPred(){
	int res = 0;
	for( DuplexList list = InPrev; list != this; list = list.InPrev ){
	    Edge edge = (Edge)list;
	    if( (edge.Format & 4) == 0 ){
		res++;
	    }
	}
	return res;
    }

    public int getInDegree(){
	int result = 0;
	for( DuplexList list = InNext; list != this; list = list.InNext ){
	    result++;
	}
	return result;
    }

    /**
     * Counts in-edges sharing any bit with type.
     */
    public int getInDegree( int type ){
	int result = 0;
	for( DuplexList list = InNext; list != this; list = list.InNext ){
	    if( (((Edge)list).Format & type) != 0 ){
		result++;
	    }
	}
	return result;
    }

    public int getOutDegree(){
	int result = 0;
	for( DuplexList list = OutNext; list != this; list = list.OutNext ){
	    result++;
	}
	return result;
    }

    public int getOutDegree( int type ){
	int result = 0;
	for( DuplexList list = OutNext; list != this; list = list.OutNext ){
	    if( (((Edge)list).Format & type) != 0 ){
		result++;
	    }
	}
	return result;
    }

    // It is supposed to be used only for n_number
    public int getNumBackEdgesIn(){
	// Counts non-bit-4 in-edges from sources with a higher n_number: for 5 with sources 3, 8 and
	// 9, the result is 2.
	int res = 0;
	for( DuplexList list = InPrev; list != this; list = list.InPrev ){
	    Edge edge = (Edge)list;
	    if( ((edge.Format & 4) == 0 )&&
		( edge.getFrom().n_number > n_number ) ){
		res++;
	    }
	}
	return res;
    }

    // Prefers a NodeSpecial predecessor, otherwise asks the source of the last in-edge
    public Graph getMyGraph(){
	// Recurses through the last in-edge's source until a node answers, which a NodeSpecial does
	// directly.
	for( DuplexList list = InPrev; list != this; list = list.InPrev ){
	    if( ((Edge)list).getFrom() instanceof NodeSpecial ){
		return ((Edge)list).getFrom().getMyGraph();
	    }
	}
	return ((Edge)InPrev).getFrom().getMyGraph();
    }
}
