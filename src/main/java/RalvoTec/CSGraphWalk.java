package RalvoTec;

import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

/** This abstract class performes forward walk of a data-flow graph for the 
  * Common Sub-expression elimination module.
  */
public abstract class CSGraphWalk implements ConstMelnoVia { 
  /**
   * Both colours are taken fresh on each walk, so marks left by earlier walks do not count.
   */
  private int stop_color; // color of terminals and visited nodes
  private int delay_color; // color of unvisited missed non-terminal nodes
  public abstract void doWithOperationNode( Node dfnode );
  // This abstract class is to be realized by finder/replacer
  public abstract void doWithLocalStoreNode( Node dfnode );
  public abstract void doWithStaticStoreNode( Node dfnode );
  public abstract void doWithDynamicStoreNode( Node dfnode );
  public abstract void doWithCallNode( Node dfnode );
  /**
   * Evaluates an edge's target only once all its non-constant operands carry stop_color. The other
   * operands (format-1/2 edges) are checked, and a target that is not ready is left for a later
   * edge. Array and dynamic loads are only marked delay_color and resumed by walkMelnoVia.
   */
  private final void resolveDataEdge( Edge edge ) {
    final Node node = edge.getTo();
    if( node.color == stop_color ) return;
    final int opcode = ((CmdNode)node).opcode;
    if( Opcode.isArrayLoad( opcode ) || Opcode.isDynamicLoad( opcode ) ) {
      /* these operations are themselves unfoldable and their calculation
         are foldable when in the absence interprocessor modifications of 
         memory.*/
      node.color = delay_color;
    } else if( Opcode.isFoldable( opcode ) ) {
      for( DuplexList iterator = node; (iterator = iterator.InPrev) != node; ) {
        if( iterator == edge ) continue;
        if( !(((Edge)iterator).hasFormat( SingleDataEdge ) || ((Edge)iterator).hasFormat( DoubleDataEdge )) ) continue;
        final Node operand = ((Edge)iterator).getFrom();
        if( operand instanceof ConstNode ) continue;
        if( operand.color != stop_color ) return;
      }
      node.color = stop_color;
      doWithOperationNode( node );
      for( DuplexList iterator = node; (iterator = iterator.OutNext) != node; ) {
        edge = (Edge)iterator;
        if( edge.hasFormat( SingleDataEdge ) || edge.hasFormat( DoubleDataEdge ) ) {
          resolveDataEdge( edge );
        }
      }
    }
  }
  
  /**
   * Visits nodes in format-64 edge order. A delayed node is evaluated when reached only if every
   * format-1/2 operand is constant or already carries stop_color.
   */
  public final void walkMelnoVia( MelnoVia melnovia ) {
    stop_color = melnovia.getFreeColor();
    delay_color = melnovia.getFreeColor();
    final Node melnovia_end = melnovia.nodeEnd();
    Node node = melnovia.nodeBegin();
    nodes:
    while( ( node = node.getOutEdge( GlobalMemoryEdge ).getTo() ) != melnovia_end ) {
      if( node.color == delay_color ) {
        for( DuplexList iterator = node; (iterator = iterator.InPrev) != node; ) {
          final Edge edge = (Edge)iterator;
          if( !(edge.hasFormat( SingleDataEdge ) || edge.hasFormat( DoubleDataEdge )) ) continue;
          final Node operand = edge.getFrom();
          if( operand.color == stop_color ) continue;
          if( operand instanceof ConstNode ) continue;
          // Top node can't be evaluated;
          continue nodes;
        }
        node.color = stop_color;
        doWithOperationNode( node );
        for( DuplexList iterator = node; (iterator = iterator.OutNext) != node; ) {
          final Edge edge = (Edge)iterator;
          if( edge.hasFormat( SingleDataEdge ) || edge.hasFormat( DoubleDataEdge ) ) {
            resolveDataEdge( edge );
          }
        }
      } else {
        final int opcode = ((CmdNode)node).opcode;
        // iinc
        if( opcode == 132 ) {
          // iinc both reads and writes a local and is not handled by this walk, so it aborts the
          // walk.
          throw new RalvoTecException( "iinc opcode encountered in the common subexpressions module." );
        }
        // we have already handled all nconst nodes including loads from dynamic fields/arrays
        // ret is treated as a terminal
        if( opcode == 169 ) {
          node.color = stop_color;
          continue;
        }
        boolean isStatic = false;
        // Local and static loads are the roots of evaluation. Stores and calls go to their
        // handlers uncoloured, and other opcodes are passed over.
        if( !(Opcode.isLocalLoad( opcode ) ||
              (isStatic = Opcode.isStaticLoad( opcode ))) ) {
          if( Opcode.isLocalStore( opcode ) ) {
            doWithLocalStoreNode( node );
          } else if( Opcode.isGlobalStore( opcode ) ) {
            if( Opcode.getDestType( opcode ) == StaticGlobalDestType ) {
              doWithStaticStoreNode( node );
            } else {
              doWithDynamicStoreNode( node );
            }
          } else if( Opcode.isCall( opcode ) ) {
            doWithCallNode( node );
          }
          continue;
        }
        node.color = stop_color;
        // Dynamic loads still colour the node so that their users can be resolved.
        if( isStatic ) { // static load is foldable, dynamic are not
          doWithOperationNode( node );
        }
        for( DuplexList iterator = node; (iterator = iterator.OutNext) != node; ) {
          final Edge edge = (Edge)iterator;
          if( !(edge.hasFormat( SingleDataEdge ) || edge.hasFormat( DoubleDataEdge )) ) continue;
          resolveDataEdge( edge );
        }
      }
    }
  }
}
