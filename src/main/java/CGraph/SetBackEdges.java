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
   // An edge to a lower-numbered node is typed BackTypeEdge, any other StraightTypeEdge. The type
   // has its own field, as BackTypeEdge shares its value with the FailControlEdge format.
   for(DuplexList d = n.OutPrev;d!=n;d = d.OutPrev)
   {
    e = (Edge)d;
    if ( e.getTo().n_number < e.getFrom().n_number)
      ((CEdge)e).type = BackTypeEdge;
    else
      ((CEdge)e).type = StraightTypeEdge;
   }
  }
 }
