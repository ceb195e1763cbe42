package CGraph;

import Graph.Edge;
import Graph.Node;

/*! CEdge ********************************************************************/
/*! type    - StraightType and BackType in ConstCGraph.                     */
/*! Format  - type of edge (from list of edge formats).                     */
public class CEdge extends Edge implements ConstCGraph
{  public int type;
   /* Feld catch_type feinthaelt den Namen oder null fuer universal exception Klasse */
   public String catch_type;
   protected  CEdge (Node from,Node to,int format) { super(from,to,format); }

    /**
     * For ConstGenMelnoVia, the edge runs from the end node of the source's dataflow graph to the
     * begin node of the target's. Plain nodes are used when no dataflow graph exists.
     */
    public String toString(int how,int value)
    {
     switch (how)
     {
       case ConstGenMelnoVia:
       {
        Node from,to;
        from = getFrom(); to = getTo();
        String strFrom = ( from instanceof CNode && ((CNode)from).melnovia!=null?
                 (((CNode)from).melnovia.nodeEnd()).toString(ConstTitle) : from.toString(ConstTitle) );
        String strTo   = ( to instanceof CNode && ((CNode)to).melnovia!=null?
                 (((CNode)to).melnovia.nodeBegin()).toString(ConstTitle) : to.toString(ConstTitle) );

       	// Exception edges are drawn blue, and edges to a lower-numbered node red.
       	if (Format == ExceptionControlEdge) {
                return "edge: {"
                     +" label:\""+value+"\""
                     +" class:"+Format+" color:blue"
                     +" sourcename:\""+strFrom+"\""
                     +" targetname:\""+strTo+"\""
                     +" }";
		};
       	if (getFrom().n_number > getTo().n_number) return "edge: {"
                     +" label:\""+value+"\""
                     +" class:"+Format+" color:red"
                     +" sourcename:\""+strFrom+"\""
                     +" targetname:\""+strTo+"\""
                     +" }";
       	else
               return "edge: {"
                     +" label:\""+value+"\""
                     +" class:"+Format
                     +" sourcename:\""+strFrom+"\""
                     +" targetname:\""+strTo+"\""
                     +" }";
       }
       default: return super.toString(how,value);
     }
    }
}
