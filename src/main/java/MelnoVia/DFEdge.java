/*
 * Builds the VCG text for one graph edge, with a shape chosen by Format. Data edges, formats 1 and
 * 2, get a numbered label, a cycling color and a thickness. Format 4 is drawn red, and other
 * formats give only their class.
 */
package MelnoVia;

import Graph.Edge;
import Graph.Node;

public final class DFEdge extends Edge implements ConstMelnoVia
{
	/**
	 * Indexed by (number-1) modulo its length, so edge numbers start at 1.
	 */
	static String[] DrawColor={"orange","lightblue","cyan"};
  
  DFEdge(Node From,Node To, int Format)
  {
    super(From,To);
    this.Format= Format;
  } 
  /**
   * Only formats 1 and 2 count as data edges here.
   */
  public final boolean dataEdge() { return Format == 2 || Format == 1 ; }
  public String toString(int how, int number)
  {
    switch(how)
    {
      case ConstVCG: 
			{
        // Example: with three colors, edge 4 is orange with thickness 1+2*1 = 3. The names come
        // from toString(ConstTitle), which must match the node titles.
        if( dataEdge() )
          return "edge: { label:\"" + number + "\"" + " class:"
							+ Format  + " color:" + DrawColor[(number-1)%DrawColor.length]
							+ " thickness:" + (1 + 2*((number-1)/DrawColor.length))
							+ " sourcename:\"" + getFrom().toString(ConstTitle) + "\"" 
							+ " targetname:\"" + getTo().toString(ConstTitle)   + "\"" + " }"; 
				else
          if( Format != 4 )
						return "edge: { "  + "class:"
							+ Format        + " sourcename:\"" + getFrom().toString(ConstTitle) + "\"" 
							+ " targetname:\"" + getTo().toString(ConstTitle)   + "\"" + " }"; 
          else
						return "edge: { color:red sourcename:\"" + getFrom().toString(ConstTitle) + "\"" 
							+ " targetname:\"" + getTo().toString(ConstTitle)   + "\"" + " }"; 
      }
    }
    // Every mode other than ConstVCG is handled by Edge.
    return super.toString(how,number); 
  }
}
