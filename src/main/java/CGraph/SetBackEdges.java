package CGraph;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Utils.Action;

/******************** sets all back edges ****************************/
/*********************************************************************/
class SetBackEdges implements Action, ConstCGraph
 {
  public void doWith(Object obj)
  {
   if (!(obj instanceof Node)) return;
   Node n = (Node)obj;
   Edge e;
   // An edge to a lower-numbered node gets the BackTypeEdge bit. Any other edge has it cleared,
   // since (f|B)^B removes the bit whether or not it was set.
   for(DuplexList d = n.OutPrev;d!=n;d = d.OutPrev)
   {
    e = (Edge)d;
    if ( e.getTo().n_number < e.getFrom().n_number)
      e.setFormat( e.getFormat()|BackTypeEdge);
    else
      e.setFormat((e.getFormat()| BackTypeEdge)^BackTypeEdge);
   }
  }
 }
