/*
 * Named node tied to one Graph; it ends the backward getMyGraph search and labels itself by name.
 */
package Graph;

class NodeSpecial extends Node {
    
    Graph graph;
    String name;

    NodeSpecial( String name, Graph graph ){
	super();
	this.name = name;
	this.graph = graph;
    }

    public Graph getMyGraph(){
	return graph;
    }

    /**
     * The copy keeps the name but belongs to graph.
     */
    public Node copy( Graph graph ){
	Node result = super.copy();
	((NodeSpecial)result).graph = graph;
	return result;
    }

    public String toString( int how ){
	switch( how ){
	case ConstLabel:
	    return name;
	default:
	    return super.toString( how );
	}
    }
}
