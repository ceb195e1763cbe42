/*
 * Abstract base for data-flow graph nodes. It classifies nodes by opcode and measures stack
 * effects from their edges. Edges sit in circular lists where the node itself acts as the end
 * marker, so every walk stops when it returns to this. Subclasses supply the code, the stack size
 * they push, and their load and store opcodes.
 */
package MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.BTreeElem;

import classfile.jas.CodeAttr;

import com.sun.javawand.classfile.ClassFile;

import java.util.Vector;

import brivavio.MultyNode;

public abstract class DFNode extends Node implements ConstMelnoVia, BTreeElem
{
  /**
   * When set, ConstVCG output draws the node light grey.
   */
  public boolean bLoopInvariant;

  private MultyNode MNode;

  public MultyNode getMultyNode() { return MNode; }
  public void      setMultyNode(MultyNode MNode) { this.MNode=MNode; }

  public int  DeltaStack;
  public int  IndexSubNode;
  
  public abstract void genCode( CodeAttr code, ClassFile cf );
  public abstract int sizeWriteToStack();

  /**
   * Returns the other node's number minus this one's. For example, this 3 against other 7 gives 4.
   */
  public int compare(BTreeElem node)
    { return ((DFNode)node).n_number -  n_number; }

  public int getDest()      { return NoDest;   }
  public int getDestType()  { return NoDestType;  }
  /**
   * Walks outgoing edges backwards and returns the format of the first data edge met. A double
   * edge found first wins over any single edge seen later.
   */
  public int getDestFormat()
  {
      DuplexList p= OutPrev;
      for( ; p != this; p= p.OutPrev )
      {
          Edge edge= (Edge)p;
          if      ( edge.hasFormat(DoubleDataEdge) ) return DoubleDestFormat;
          else if ( edge.hasFormat(SingleDataEdge) ) return SingleDestFormat;
      }
      return NoDestFormat;
  }
  /**
   * Each incoming double data edge pops 2 and each single one pops 1, then the pushed size is
   * added. Example: two single inputs with a long result give -2+2 = 0. The two checks are
   * separate, so an edge with both formats counts 3.
   */
  public int deltaStack()
  {
    int delta= 0;
    for( DuplexList p= InPrev; p != this; p= p.InPrev )
    {
      Edge edge= (Edge)p;
      if( edge.hasFormat(DoubleDataEdge) )
        delta-= 2;
      if( edge.hasFormat(SingleDataEdge) )
        delta-= 1;
    }
    delta+= this.sizeWriteToStack();
    return delta;
  }
  /**
   * Counts outgoing edges of either data format.
   */
  public int valueOfDateOut()
  {
    int value= 0;
    for( DuplexList p= OutNext; p != this; p= p.OutNext )
    {
      Edge edge= (Edge)p;
      if( edge.hasFormat(DoubleDataEdge) || edge.hasFormat(SingleDataEdge) )
        value++;
    }
    return value;
  }
  public String toString(int how)
  {
    if( how == ConstVCG )
    {
      if( bLoopInvariant )
        return "node: { title:\"" + toString(ConstTitle) + "\"" + "label:\"" + toString(ConstLabel)
          + "\"" + "color: lightgrey"
          + "}";
    }
    return super.toString(how);
  }
  /**
   * Only Cmd1Node instances can be jumps or local loads. Every other node answers false.
   */
  public final boolean isJump()
  {
    if( this instanceof Cmd1Node )
      return Opcode.isJump( ((Cmd1Node)this).opcode );
    else
      return false;
  }
  public final boolean isLocalLoad()
  {
    if( this instanceof Cmd1Node )
      return Opcode.isLocalLoad( ((Cmd1Node)this).opcode );
    else
      return false;
  }
  public final boolean isReturn()
  {
    if( this instanceof CmdNode )
      return Opcode.isReturnOrRet( ((CmdNode)this).opcode );
    else
      return false;
  }
  public final boolean isCall()
  {
    if( this instanceof CmdNode )
      return Opcode.isCall( ((CmdNode)this).opcode );
    else
      return false;
  }
  public final boolean isLoad()
  {
    if( this instanceof CmdNode )
    {
      CmdNode node= (CmdNode)this;
      return Opcode.isArrayLoad( node.opcode )   ||  
             Opcode.isDynamicLoad( node.opcode ) ||  
             Opcode.isStaticLoad( node.opcode )  ||
             Opcode.isLocalLoad( node.opcode )   ||
             Opcode.isDirectLoad( node.opcode ) ;
    }
    else
      return false;
  }
  public final boolean isStore()
  {
    if( this instanceof CmdNode )
    {
      CmdNode node= (CmdNode)this;
      return Opcode.isLocalStore( node.opcode )     ||
             Opcode.isDirectStore( node.opcode )    ||
             Opcode.isGlobalStore( node.opcode );
    }
    else
      return false;
  }
  public final boolean isThrow()
  {
    // 191 is athrow
    if( this instanceof CmdNode )
      return ((CmdNode)this).opcode == 191;
    else
      return false;
  }
  /**
   * Any CmdnNode counts as a table jump, whatever its opcode.
   */
  public final boolean isTableJump()
  {
    if( this instanceof CmdnNode ) 
      return true;
    else
      return false;
  }
  /**
   * True for nodes that transfer control: jumps, returns, calls, table jumps and throws.
   */
  public final boolean isSpecial()
  {
    if( isJump()       ||
        isReturn()     ||
        isCall()       ||
        isTableJump()  || 
	isThrow() )
      return true;
    else
      return false;
  }

  /**
   * True for loads of any kind, including local ones, and for stores, calls and throws.
   */
  public final boolean isGMNode()
  {
          if ( isLoad()   ||
               isStore()  ||
               isCall()   ||
               isThrow()         ) return true;
          else return false;
  }

  /**
   * Skips special and global-memory edges. The walk runs backwards, so the targets come out in
   * reverse list order.
   */
  public  Vector getAllSuccessors()
  {
    Vector result= new Vector();
    for( DuplexList p= OutPrev; p != this; p= p.OutPrev )
      if( ! ( ((Edge)p).hasFormat(SpecialEdge) || ((Edge)p).hasFormat(GlobalMemoryEdge) ) )
        result.addElement( ((Edge)p).getTo() );
    return result;    
  }
  /**
   * Same filter as getAllSuccessors, applied to incoming edges.
   */
  public Vector getAllPredecessors()
  {
    Vector result= new Vector();
    for( DuplexList p= InPrev; p != this; p= p.InPrev )
      if( ! ( ((Edge)p).hasFormat(SpecialEdge) || ((Edge)p).hasFormat(GlobalMemoryEdge) ) )
        result.addElement( ((Edge)p).getFrom() );
    return result;    
  }

  public abstract int loadFor(); 
  public abstract int storeFor();
}
