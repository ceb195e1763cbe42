/*
 * Models a directed edge that, when built, links itself into the out-ring of its source and the
 * in-ring of its target and records both endpoints. Moving or deleting it keeps the rings and the
 * endpoint fields in step. Format is a bit set tested by hasFormat and written out as the VCG edge
 * class.
 */
package Graph;

public class Edge extends DuplexList implements ConstGraph,Cloneable {
	/**
	 * field contains type of Edge.
	 * It is written as the edge class
	 * when generating an output file for xvcg 
	 */
	protected int    Format;	
	private 	Node NodeFrom;
	private 	Node NodeTo;
	
	/**
	 * Estimated frequency of this edge
	 */
	protected double frequency;
	
	/**
	 * Probability of this edge
	 */
	protected double probability;
	
	public void   setFrequency( double f ){ frequency = f; }
	public double getFrequency(){ return frequency; }
	
	public void   setProbability( double p ){ probability = p; }
	public double getProbability( ){ return probability; }
	
	protected Edge(Node from, Node to){
		insOut(from);
		insIn( to  );
		
		NodeFrom = from;
		NodeTo   = to;
	}
	protected Edge(Node from, Node to, int format){
		insOut(from);
		insIn( to  );
		
		Format = format;
		NodeFrom = from;
		NodeTo   = to;
	}
	/**
	 * The clone keeps Format, frequency and probability but also the original's ring links. Those
	 * links are reset to the clone itself first, because insOut and insIn on a linked element
	 * would splice the original's rings into from and to.
	 */
	public Edge copy(Node from, Node to){
		try{
			Edge _new = (Edge)clone();
			
			_new.InNext = _new;
			_new.InPrev = _new;
		
			_new.OutNext = _new;
			_new.OutPrev = _new;
			
			_new.insOut( from );
			_new.insIn( to );
			
			_new.NodeFrom = from;
			_new.NodeTo   = to;
			
			return _new;
		}catch ( CloneNotSupportedException e){
			throw new RuntimeException(e.toString());
		}		
	}
	/**
	 * After this, getFrom and getTo return null.
	 */
	public void delete(){
		super.delete();
		NodeTo = null;
		NodeFrom = null;
	}
	/**
	 * insInReverse places the edge just before the target node in its in-ring, so a walk along
	 * InPrev from the node reaches it first.
	 */
	public Edge makeInFirst(){ //Make this edge a first edge in list of edges pointed to THE SAME Node
		Node node = getTo();
		delIn();
		insInReverse( node );
		return this;
	} 
	protected void replaceFrom(Node from){
		delOut();
		insOut(from);
		
		NodeFrom = from;
	}
	protected void replaceTo(Node to){
		delIn();
		insIn(to);
		
		NodeTo = to;
	}
	public Node getFrom(){
		return NodeFrom;
	}
	public Node getTo(){
		return NodeTo;
	}
	
	public String toString(int how, int number){
		switch( how ){
			case ConstVCG:
				return (new StringBuffer())
							.append("edge: { label:\"")
							.append(number)
							.append("\"")
							.append(" class:")
							.append(Format)
							.append(" sourcename:\"")
							.append(getFrom().toString(ConstTitle))
							.append("\"")
							.append(" targetname:\"")
							.append(getTo().toString(ConstTitle))
							.append("\"")
							.append(" }")
							.toString();
			case ConstSuper: return super.toString();
		}
		return toString();
	}
	public boolean hasFormat(int format){
		// True when any bit of format is set in Format, so a mask with several bits matches an
		// edge that has just one of them.
		if ( (Format & format) != ConstNull ) return true;
		return false; 
	}
	public int getFormat(){ return Format; }
	public void setFormat(int format){ Format = format; }
}
