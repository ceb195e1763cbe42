/*
 * Removes dead code from a graph of blocks (CNode), each holding a MelnoVia graph of nodes joined
 * by data, stack, order and special edges. Within a block, cleanDataEdges walks backward from the
 * end and passes each command whose result has no data consumer to delete. delete recursively
 * deletes producers left unused. For a node with positive deltaStack, delete first finds the
 * matching stack writes with findStackWR, possibly in predecessor blocks, and deletes them. At
 * block level, paintNode colors what the begin node reaches and removeNode deletes unpainted
 * blocks with their successors, sharing the static cgraph and stop_color.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import bco.BCO;

import java.util.Vector;

public class DeadCode extends GlobalOptimizations implements ConstCGraph, ConstMelnoVia
{
  /**
   * Shared by paintNode and removeNode; both are static, so removeDeadBlocks and
   * removeUnreachableExceptions set them before each painting.
   */
  private static CGraph cgraph;
  private static int stop_color;

  public DeadCode(CGraph graph){super(graph);}

 /**
  * Parallel vectors: entry i of wrNodes is a writer node found by findStackWR and entry i of
  * wrCNodes is the block holding it.
  */
 private static  Vector wrNodes  = new Vector();
 private static  Vector wrCNodes  = new Vector();

  private static final void cleanVectors()
   {
     wrNodes.removeAllElements();wrCNodes.removeAllElements();
   }

  /**
   * A positive result makes delete take its stack path; findStackWR sums the results of earlier
   * nodes to locate the matching write.
   */
  public static final int deltaStack(Node node)
   {
    if( ! (node instanceof CmdNode) ) return(0);
    switch( ((CmdNode)node).opcode )
     {
      case   16776960  : return(-1);
      case   16776961  : return(-2);
      case   16776962  : return( 1);
      case   16776963  : return( 2);
      default          : return(0);
     }
   }

 /**
  * Walks back from rd_node along incoming stack edges, adding each earlier node's delta to dep
  * until dep drops to 0 or below; rd_node's own delta is never added. Example with size 2: dep
  * starts at 1, a delta-0 node leaves 1, then a delta -2 node gives -1, which passes and is
  * recorded; a delta -1 node would give 0 and fail.
  */
 private static final boolean findStackWR(CNode srcCNode, Node rd_node, int dep, int size)
  {
   Node begin = srcCNode.melnovia.nodeBegin();
   Node node = rd_node;
   Node from;
   Edge edge;
   DuplexList cur;

   do
    {
     edge = node.getInEdge(StackEdge);
     if(edge == null)return(false);
     node = edge.getFrom();

     //begin - is a successor block beginning (start point of stack tracing)
     if(node == begin)
      {
       // Input edges check
       cur = srcCNode.InPrev;
       while(cur != srcCNode)
        {
         edge = (Edge) cur;
         switch( edge.getFormat() )
          {
           case 1:
           case 2:
            // Format 1 or 2 edges that are not jump edges, or whose source is not a block, are
            // skipped without a search.
            if( ! GlobalCopyPropagation.isJumpEdge(edge) )break;

            from = edge.getFrom();
            if( ! (from instanceof CNode) )break;

            // If edge's source node is CNode
             {
              CNode cNode = (CNode) from;
              DuplexList curIn = cNode.OutPrev;
              // Output edges check
              while( curIn != cNode ) {
               if( curIn != cur )
                {
                 Edge edge_ = (Edge) curIn;
                 if( ! edge_.hasFormat(SpecialEdge) )
                  {
                    BCOOut.warning("Control out edge is found: ", edge_);
                    return(false);
                  }
                }
               curIn = curIn.OutPrev;
              }


              if( ! findStackWR(cNode, cNode.melnovia.nodeEnd(), dep, size) ) return(false);
             }
            break;

          // Format 4 in-edges are ignored; any unlisted format fails the search.
          case 4:
            break;
          default:
            return(false);
          }
         cur = cur.InPrev;

        }
       return(true);
      }

     dep += deltaStack(node);
}while( dep > 0 );

     if( (size == 2)&&(dep != -1) ) return(false);

     wrNodes.addElement(node);
     wrCNodes.addElement(srcCNode);
     return(true);
  }

 public static final boolean findStackWR(CNode srcCNode, Node rd_node)
  {
     // Old results are cleared first; the search starts with one pending value and the read's own
     // delta as its size.
     cleanVectors();
     return( findStackWR(srcCNode, rd_node, 1, deltaStack(rd_node)) );
  }

 // CmdNode delnode correct disconnect
 // and delete delnode from MelnoVia
 public static final void delNode(CNode baseCNode, Node delnode)
  {
   MelnoVia base = baseCNode.melnovia;
   DuplexList cur = delnode.InPrev;
   Edge edge;
   Node node;
   // The in-list is circular with delnode as sentinel; the next entry is taken before the current
   // edge is disconnected.
   while( cur != delnode ) {
        edge = (Edge) cur;
        cur = cur.InPrev;
        node = edge.getFrom();
		
        if(!MelnoVia.isDataEdge(edge))continue;

        base.disconnect(edge);
		
        // A source left with no out-edges is tied to the end node by a special edge.
        if( node.OutPrev == node )
         {
           BCOOut.printDL("connecting to end: ", node);
          base.connect(node, base.nodeEnd(), SpecialEdge);
         }
      }
   Node nodeTo;
   nodeTo = null;
   // If removing the order edge leaves the successor with no in-edge at all, it is hung from begin
   // by a special edge.
   nodeTo = delnode.nextNode(OrderEdge);

   if(nodeTo != null)
    {
     delnode.getOutEdge(OrderEdge).delete();
     if(!nodeTo.hasInEdge())baseCNode.melnovia.connect(baseCNode.melnovia.nodeBegin(), nodeTo, SpecialEdge);
    }
   BCOOut.printDL("delNode: deleting ", delnode);
   base.deleteNode(delnode);
  }

/**
 * Indent width for debug output, raised by two while delete recurses into data sources.
 */
private static int ident = 0;
//returns true if node delnode was deleted
//and false in the other case
 public static final boolean delete(CNode baseCNode, Node delnode)
  {
	  
   MelnoVia base = baseCNode.melnovia;
BCOOut.printDL_("DC ",baseCNode);
BCOOut.printDL(ident, delnode);
   // Begin, end and any node whose result still has a data consumer are never deleted.
   if(delnode == base.nodeBegin())return(false);
   if(delnode == base.nodeEnd()) return(false);
   Edge edge = MelnoVia.dataOutEdge(delnode);
   Node node;

   if(edge != null)return(false);
   int dep = deltaStack(delnode);
   // Stack path, only with the DC option: each writer found is deleted in its own block before
   // delnode itself.
   if( dep > 0 )
     {
      if (! BCO.m_options.DC)
       {
        return(false);
       }

       BCOOut.debug("RD (" + dep +") is found");
       cleanVectors();
       if( ! findStackWR(baseCNode, delnode) )
        {
          BCOOut.debug("findStackWR failed");
          return(false);
        }
       if(wrNodes.size() == 0)return(false);

     	for(int i=0; i < wrNodes.size(); i++)
        {
         Node wr_node = (Node)wrNodes.elementAt(i);
         CNode cNode = (CNode)wrCNodes.elementAt(i);
       BCOOut.printDL_("WR source is in BB ",cNode);
       BCOOut.printDL(" in node ",wr_node);

         // The recursive delete may run findStackWR again, which clears the shared vectors, so
         // they are copied and restored around each call to keep the loop's indexes valid.
         Vector tempNodes = (Vector)wrNodes.clone();
         Vector tempCNodes = (Vector)wrCNodes.clone();

         // A writer that cannot be deleted is only reported; the read is still removed below.
         if(delete(cNode, wr_node))
          {OptimizationInfo.addOpt(52);}
         else {BCOOut.error("Stack disbalance: Can't delete WR node");}

         wrNodes = (Vector) tempNodes.clone();
         wrCNodes = (Vector) tempCNodes.clone();
        }
       BCOOut.printDL("deleting ST read: ", delnode);
       Node nodeTo;
       nodeTo = null;
       nodeTo = delnode.nextNode(OrderEdge);
       if(nodeTo != null)
        {
         delnode.getOutEdge(OrderEdge).delete();
         if(!nodeTo.hasInEdge())baseCNode.melnovia.connect(baseCNode.melnovia.nodeBegin(), nodeTo, SpecialEdge);
         // A stack predecessor other than begin is linked to the successor by an order edge, so
         // the order chain stays connected.
         if( (delnode.prevNode(StackEdge) != baseCNode.melnovia.nodeBegin())&&(delnode.prevNode(StackEdge) != null) )
          {
           baseCNode.melnovia.connect(delnode.prevNode(StackEdge), nodeTo, OrderEdge);
          }
        }
       base.deleteNode(delnode);
       return(true);
     }
   else if( delnode instanceof CmdNode)
    {
     int opcode = ((CmdNode) delnode).opcode;
     // Commands that may raise an exception are kept; RTsafe selects CanRaiseException, otherwise
     // canRaiseException is checked.
     if (BCO.m_options.RTsafe) 
      {
        if(Opcode.CanRaiseException(opcode))
         {BCOOut.warning("09_DeadCode: Cmd_can_raise_exc: ", delnode);return(false);}
      }
     else
      {
        //opcode 188 may be removed even though it can raise exceptions
        if(Opcode.canRaiseException(opcode))
          if( opcode != 188 )
             {BCOOut.warning("09_DeadCode: Cmd_can_raise_exc: ", delnode);return(false);}
      }
    }
     // Each data source is disconnected and, under DC, offered to delete, so producers used only
     // by delnode vanish recursively; a surviving source with no out-edges is tied to end.
     ident+=2;
      DuplexList cur = delnode.InPrev;
      while( cur != delnode ) {
           edge = (Edge) cur;
           cur = cur.InPrev;
           node = edge.getFrom();
		
           if(!MelnoVia.isDataEdge(edge))continue;
           //Now recursion
		   
           base.disconnect(edge);

           boolean deleted = false;
           if (BCO.m_options.DC)
            deleted = delete(baseCNode, node);

           if( !deleted && node.OutPrev == node )
            {
              BCOOut.printDL("connecting to end: ", node);
             base.connect(node, base.nodeEnd(), SpecialEdge);
            }
          }
     ident-=2;
   // Order edges are repaired as on the stack path.
   Node nodeTo;
   nodeTo = null;
   nodeTo = delnode.nextNode(OrderEdge);
   if(nodeTo != null)
    {
     delnode.getOutEdge(OrderEdge).delete();

     if(!nodeTo.hasInEdge())baseCNode.melnovia.connect(baseCNode.melnovia.nodeBegin(), nodeTo, SpecialEdge);
     if( (delnode.prevNode(StackEdge) != baseCNode.melnovia.nodeBegin())&&(delnode.prevNode(StackEdge) != null) )
      {
       baseCNode.melnovia.connect(delnode.prevNode(StackEdge), nodeTo, OrderEdge);
      }
    }
   base.deleteNode(delnode);
   return(true);
  }

// optimizes a particular CNode
// cNode  a cnode being processed
// node the node used to remove data edges
  protected static void cleanDataEdges(CNode cNode, Node node, int color)
   {
    Edge edge; DuplexList cur;
	
    // The color marks visited nodes, so each is handled once per pass even when reached along
    // several paths.
    if( node.color == color ) return;

    node.color = color;
    cur = node.InPrev;
	
    while( cur != node )
     {
      edge = (Edge) cur;
      cur = cur.InPrev;
      // The walk stops at the first entry that does not point to node.
      if( edge.getTo() != node ) break;

      // Sources are handled before node while node still consumes them, so they survive here and
      // go only when delete(node) removes their last data consumer.
      if( edge.getFrom() != null )
       {
        cleanDataEdges(cNode, edge.getFrom(), color);
       }
      else
       {
        cNode.melnovia.disconnect(edge);
       }
     }
    // Nodes whose results are still used are kept
    if (MelnoVia.dataOutEdge(node) != null) return;

    if (node instanceof ConstNode)
     {
       cNode.melnovia.deleteNode(node);
       OptimizationInfo.addOpt(61);
       return;
     }
    else if (! (node instanceof CmdNode))
     return;

    // Commands whose opcode has an empty output format stay; others go to delete, which may
    // refuse, and only a success is counted.
    int[] OutFormat = Opcode.OutFormat( ((CmdNode) node).opcode );

    if (OutFormat.length == 0) return;

    if(delete(cNode, node))
     {
       OptimizationInfo.addOpt(61);
     }
 }

// optimizes a particular CNode
protected void processCNode(CNode cNode)
 {
  // A fresh color keeps marks from earlier passes from counting as visited.
  cleanDataEdges(cNode, base_end, base.getFreeColor());
  return;
 }

 // Colors all nodes reachable from node, skipping edges of format 4 and begin's format-8 edges:
 // a handler is reached from the blocks it covers
 private static final void paintNode(Node node)
  {
  if (node.color == stop_color)return;

  node.color = stop_color;

DuplexList iterator = node;
  Edge edge;

  // The out-list is circular with node as sentinel; painting before recursing stops cycles.
  while( (iterator = iterator.OutNext) != node)
   {
    edge = (Edge) iterator;
    if( edge.hasFormat(SpecialEdge) || (node == cgraph.nodeBegin() && edge.hasFormat(ExceptionControlEdge)) )continue; // untraced

    paintNode(edge.getTo());
   }
  }

 // Removes an unpainted block together with the blocks it leads to
 private static final boolean removeNode(CNode node)
  {
   if( node.color == stop_color ) return(false);

   // The first out-edge is re-read each time because disconnect removes it. Special edges and
   // edges to end are only cut; other targets are removed recursively, which leaves painted blocks
   // alone.
   while( (node.OutNext) != node )
    {
     Edge edge = (Edge) node.OutNext;
     if( edge.hasFormat(SpecialEdge) || (edge.getTo() == cgraph.nodeEnd()) )
      {
       cgraph.disconnect(edge);
      }
     else
      {
       CNode next_node = (CNode) edge.getTo();
       cgraph.disconnect(edge);
       removeNode(next_node);
      }
    }


   cgraph.deleteNode(node);
   return(true);
  }

/// Disconnects edge and removes the blocks behind it
/// that are no longer reachable from the begin node
public static final void removeDeadBlocks(CGraph cgraph, Edge edge)
 {
  // The edge is cut before painting so reachability is judged without it; the target is removed
  // only if painting missed it.
  DeadCode.cgraph = cgraph;
  Node node = edge.getTo();
  cgraph.disconnect(edge);

  stop_color = cgraph.getFreeColor();
  paintNode(cgraph.nodeBegin());

  removeNode((CNode) node);
 }

/**
 * Begin is painted through every edge except format 4 and its own format-8 edges, so the
 * successors of begin left unpainted are those reached only over format-4 edges and the handlers
 * that no block covers. They are removed together with the blocks behind them. The scan restarts
 * after each removal because begin's out-list has changed, and it ends after a pass removes
 * nothing.
 */
public static final void removeUnreachableExceptions(CGraph cgraph)
 {
  DeadCode.cgraph = cgraph;
  stop_color = cgraph.getFreeColor();
  paintNode(cgraph.nodeBegin());

 boolean Deleted = true;

  while( Deleted )
   {
    DuplexList list = cgraph.nodeBegin();
    Deleted = false;

    while(list.OutNext != cgraph.nodeBegin())
     {
      Edge edge = (Edge) list.OutNext;
      list = list.OutNext;
      // Edges into end are skipped, so end is never passed to removeNode.
      if( edge.getTo() != cgraph.nodeEnd() )
       {
        if( removeNode( (CNode) (edge.getTo()) ) )
         {
          Deleted = true;
          break;
         }
       }
     }
    }
 }

}
