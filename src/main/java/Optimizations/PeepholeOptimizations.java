package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.ConstMelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

//==============================================================================
public class PeepholeOptimizations {
  
  /**
   * Scratch arrays for imul expansion, shared by all calls. A positive int has at most 16 runs of
   * set bits.
   */
  private static int[] b_begs  = new int[32]; //32 is enough for int size
  private static int[] b_delta = new int[32];
//----------------------------------------------------------------------------
  private static final int stackConstFail = 6;
  
  /**
   * Returns the int constant on out-edge 4 of base_begin if it feeds a command with opcode
   * 16776960, else stackConstFail.
   */
  public static final int stackConst(Node base_begin) {
    Edge spEdge = base_begin.getOutEdge(ConstMelnoVia.SpecialEdge);
    if( spEdge==null )
      return stackConstFail;
    Node node = spEdge.getTo();
    if( !(node instanceof ConstNode) )
      return stackConstFail;
    ConstNode constNode = (ConstNode)node;
    if( constNode.Type!=ConstNode.IntegerType ) // int constant
      return stackConstFail;
    int iconst = constNode.value.intValue();
    Node target = MelnoVia.dataTarget(constNode);
    if( !(target instanceof CmdNode) )
      return stackConstFail;
    if( ((CmdNode)target).opcode!=16776960 )
      return stackConstFail;
    return iconst;
  }
  
  /**
   * True only during iincFolding. It switches strength reduction to iinc folding and makes
   * processCFG skip the jump rewrites.
   */
  private static boolean iinc_folding_flag = false;
 
//----------------------------------------------------------------------------
  private static final int opAdd  = 96;
  private static final int opSub  = 100;
  private static final int opMul  = 104;
  private static final int opDiv  = 108;
  private static final int opFPD  = 110; //floating_point division
  private static final int opRem  = 112;
  private static final int opNeg  = 116;
  private static final int opShl  = 120;
  private static final int opShr  = 122;
  private static final int opAnd  = 126;
  private static final int opOr   = 128;
  private static final int opXor  = 130;
  
  private static final int constUnsupp = 0x00;
  private static final int constTwo    = 0x01;
  private static final int const2pow   = 0x3f;
  private static final int constOne    = 0x40;
  private static final int constZero   = 0x80;
  private static final int const_M1    = 0x100;
  
  private static final int  constSame = 1;
  private static final int  constLog2  = 2;
  private static final int  constMin1 = 3; // value-1
  private static final int  constRev = 4;
  
  private static final int  srcInt = 0x0;
  private static final int  srcLong = 0x1;
  private static final int  srcFloat = 0x2;
  private static final int  srcDouble = 0x3;
  private static final int  src2 = 0x2;
  private static final int  src4 = 0x4;
  
  private static final int  atLeft = 0x1;
  private static final int  atRight = 0x2;
  private static final int  atAny = 0x3; 
  private static final int  no = 0x0;
  private static final int  yes = 0x1;
  
//----------------------------------------------------------------------------
 private static final int size_of_tbl_record = 7;
 // record: first opcode, number of opcodes, constant kinds, constant position,
 //         new opcode (no = operation is removed), new constant (no = none)
 private static final int[] transformTable =
                                   {
   // The first four hold for int and long only: with float and double, NaN, infinities and
   // the sign of zero make a*0, a+0, a-0 and 0-a differ from their results.
   /* a+0    */ opAdd, src2, constZero, atAny,   no,    no,
   /* 0-a    */ opSub, src2, constZero, atLeft,  opNeg, no,
   /* a-0    */ opSub, src2, constZero, atRight, no,    no,
   /* a*0    */ opMul, src2, constZero, atAny,   no,    constSame,
   /* a*1    */ opMul, src4, constOne,  atAny,   no,    no,
   /* a*1    */ opMul, src4, constOne,  atAny,   no,    no,
   /* a*2    */ opMul, src4, constTwo,  atAny,   opAdd, no,
   /* a*2^n  */ opMul, src2, const2pow, atAny,   opShl, constLog2,
   // A shift and a mask round a negative a down, where / and % round toward zero, so these two
   // records match no opcode.
   /* a/2^n  */ opDiv, 0,    const2pow, atRight, opShr, constLog2,
   /* a/2^n  */ opFPD, src2, const2pow, atRight, opMul, constRev,
   /* a%2^n  */ opRem, 0,    const2pow, atRight, opAnd, constMin1,
   /* a&0    */ opAnd, src2, constZero, atAny,   no,    constSame,
   /* a|0    */ opOr,  src2, constZero, atAny,   no,    no,
   /* a^0    */ opXor, src2, constZero, atAny,   no,    no,
   /* a&-1   */ opAnd, src2, const_M1,  atAny,   no,    no,
   /* a|-1   */ opOr,  src2, const_M1,  atAny,   no,    constSame
   };

 //----------------------------------------------------------------------------
 public static final void strangthReductionDFG(MelnoVia base){
    Node graph_begin = base.nodeBegin();
   
    // The next edge is saved before processing, because the current node and its edges may be
    // deleted or rewired below. An operation that may be deleted is stepped past first when the
    // saved edge leads to it.
    DuplexList ed = graph_begin.OutPrev;
    while (ed != graph_begin){
      
      Edge edge = (Edge)ed;
      ed = ed.OutPrev;
      Node node = edge.getTo();
        
      if( !(node instanceof ConstNode) )
        continue;
      
      ConstNode constNode = (ConstNode)node;
      Number value = constNode.value;  
      
      boolean flag_fpval = false;
      double fpval = 0.0;
      int ival = 0;
      long lval = 0;
      // ival is set only for int constants and stays 0 otherwise, which keeps the int-only iinc
      // and imul paths from firing on long, float or double constants.
      switch(constNode.Type){
        case 1: // int
          ival = value.intValue(); 
          lval = ival; break;
        case 2: // float
          fpval = value.floatValue(); flag_fpval = true; break;
        case 3: // long
          lval = value.longValue(); break;
        case 4: // double
          fpval = value.doubleValue(); flag_fpval = true; break;
        default: BCOOut .error("Unknown constant type");
      }

      int const_t = constUnsupp;
      if( flag_fpval ){
        // Zero mantissa bits mean plus or minus 2^n, including fractions and negatives such as 0.5
        // and -4.0. These get the kind const2pow, not an exponent, and only the fdiv/ddiv
        // reciprocal record accepts them.
        if( fpval == 0.0)
          const_t = constZero;
        else if( fpval == 1.0 )  
          const_t = constOne;
        else if( fpval == 2.0 ) 
          const_t = constTwo;
        else if( fpval == -1.0 )
          const_t = const_M1;
        else if( (Double.doubleToLongBits(fpval) & 0xFFFFFFFFFFFFFL) ==0)
          const_t = const2pow;
      }else{
        if( lval == 0 ) 
          const_t = constZero;
        else if( lval == 1 )  
          const_t = constOne;
        else if( lval == -1 )
          const_t = const_M1;
        else{ // calculate if 2^i=const
          // For integers const_t holds the exponent itself, so 8 gives 3. That value still fits
          // the const2pow mask 0x3f and is reused as the shift count by constLog2, while 2 gives
          // 1, equal to constTwo. Non-powers and Long.MIN_VALUE stay constUnsupp.
          for(int i = 1; i < 63; i++)
           if( lval == (1l << i))
             const_t = i;
        }
      }  
      // The next use is saved first, since op may be deleted or rebuilt; it is one that leads to
      // another node, as op's in-edges go with it when op is rebuilt (op may take the constant on
      // both sides).
      DuplexList ed1 = constNode.OutPrev;
      while (ed1 != constNode){
        Edge edge1 = (Edge)ed1;
        ed1 = ed1.OutPrev;
        Node opnode = edge1.getTo();
        while (ed1 != constNode && ((Edge)ed1).getTo() == opnode) ed1 = ed1.OutPrev;
        
        if( !(opnode instanceof CmdNode) )
          continue;
            
        CmdNode op = (CmdNode)opnode; 
        int opcode = op.opcode;
       
       // Handles opcodes 96..131 only; 116..119 are the unary negations.
       if( opcode < opAdd || opcode > 131 || 
          (opcode >= opNeg  && opcode < opShl )) // negations are unary
         continue;
        // op may be deleted below; the outer walk skips it anyway, as it is no constant.
        if( ed instanceof Edge && (((Edge)ed).getTo() == op) ) ed = ed.OutPrev;
        
        FirstTry:{
// search "other" arg
          Edge edge2 = null; 
          boolean edge2valid = false;
          // Walking InPrev, the first data in-edge is taken as the left operand. If it is the
          // constant's own edge, the constant is on the left and the next data edge gives the
          // other operand.
          int const_where = atRight;
        
          DuplexList ed2 = op.InPrev;
          
          while (ed2 != op) {
            edge2 = (Edge)ed2;
            if (!MelnoVia.isDataEdge(edge2)) {
              ed2 = ed2.InPrev; continue;
            }
          
            if( edge2 == edge1 ){
              const_where = atLeft;   //const is in left part
              ed2 = ed2.InPrev; continue;
            }
            else
              edge2valid = true;
            break;
          }
          
          if (!edge2valid) {
            BCOOut.printDLenv("op: ", op);
            BCOOut.error("Only one operand in binary operation");
          }
        
          Node node2 = edge2.getFrom();
          Node trg_nd = MelnoVia.dataTarget(op);
          int num_trg = MelnoVia.numberDataTargets(op);
         
          if( trg_nd == null ) 
              break FirstTry;
        
          int src_var = -1;
          if( node2 instanceof Cmd1Node){
            Cmd1Node src_op = (Cmd1Node)node2;
            if( src_op.opcode == 21 ) // iload
              src_var = src_op.add_opcode1;
          }
          
          int trg_var = -1;
          // A store target counts only when the result has exactly one user and that user is
          // istore (54).
          if( num_trg == 1 && trg_nd instanceof Cmd1Node){
            Cmd1Node trg_op = (Cmd1Node)trg_nd;
            if( trg_op.opcode == 54 ) // istore
              trg_var = trg_op.add_opcode1;
          }
        
          // Folds x = x + c into iinc only when the add reads and stores the same local and c lies
          // in -32767..32767. The constant may be on either side.
          if( iinc_folding_flag ){ 
            
            //----------------------------------------------------------------------------
            if( opcode != opAdd || 
                src_var < 0 || src_var !=  trg_var || // can be only local variables
                ival <= Short.MIN_VALUE || ival > Short.MAX_VALUE
              )
              break FirstTry;
            
            // Transformation
            base.deleteNode(op);
            // The istore that received the sum is replaced by the iinc, which updates the variable
            // itself.
            Node iinc_op = base.newCmd(132,src_var,ival);
            base.changeNode(trg_nd, iinc_op);
            
        // deleting load of the source, if it has no more uses
                        
            if( MelnoVia.dataOutEdge(node2) == null ){
                // ed already holds the next edge of the outer walk. If that edge leads to the load
                // about to be deleted, step past it so the walk never resumes from a removed edge.
                if( ed instanceof Edge && (((Edge)ed).getTo() == node2) )
                  ed = ed.OutPrev;
                
                base.deleteNode(node2);
            }
            

            BCOOut.debug("iadd_to_iinc made; src_var="+src_var);
            OptimizationInfo.addOpt(46);
            break FirstTry;
          } // endif iinc_folding
          
          boolean find_flag = false;
          int i = 0;
          if (const_t != constUnsupp) {
            // Records are 6 ints wide and the first match wins, so a*2 becomes a+a before the
            // a*2^n record can turn it into a shift. An opcode matches when it lies in [first,
            // first+count). A constant matches when its kind bits are a subset of the record's
            // kinds.
            for (i = 0; i < transformTable.length; i += 6) {
              int opc_beg = transformTable[i];
              if (opcode >= opc_beg
                  && opcode < opc_beg
                      + transformTable[i + 1]
                  && (const_t & transformTable[i + 2]) == const_t
                  && (const_where & transformTable[i + 3]) == const_where) {
                find_flag = true;
                break;
              }
            }
          }
          
          if( find_flag ){
              int new_op_t = transformTable[i+4]; 
              // The low two bits of a JVM arithmetic opcode pick int, long, float or double, and
              // the new opcode keeps that offset. For example, lmul (105) by 8 has src_t 1 and
              // becomes lshl 120+1=121 with shift count 3.
              int src_t = opcode & 3;
              int new_opcode = new_op_t + src_t;
              int new_const_t = transformTable[i+5];
              
              // transformation itself...
              
              ConstNode newConstNode = null;
              if( new_const_t != no )
                switch(new_const_t){
                  case constSame:
                    newConstNode = (ConstNode)base.newConst(value);
                    break;
                  case constLog2:
                    newConstNode = (ConstNode)base.newConst(const_t);
                    break;
                  case constMin1:
                    // The remainder mask is the divisor minus one, e.g. 8 gives 7.
                    if( src_t == srcInt )
                      newConstNode = (ConstNode)base.newConst(ival-1);
                    else  
                      newConstNode = (ConstNode)base.newConst(lval-1);
                    break;
                  case constRev:
                    // The reciprocal of a power of two, e.g. 4.0 gives 0.25.
                    if( src_t == srcFloat )
                      newConstNode = (ConstNode)base.newConst(1.0f / (float)fpval);
                    else //double
                      newConstNode = (ConstNode)base.newConst(1.0 / fpval);
                    break;
                  default:
                    BCOOut.error("Internal error: Unknown const_t");
                    break FirstTry;
                }
              
              BCOOut.printDL("Transformation in ", graph_begin);
              BCOOut.printDLenv("Before transformation", op);
              // const_where - operand where const applies
              if( new_const_t != no ){ // NEW const appear in new formula 
                if( new_op_t != no ){ // Op is modified during transformation
                  op.opcode = new_opcode;
                  base.reconnectFrom(edge1, newConstNode);
                  // A shift takes the value first and the count second, so a constant factor on
                  // the left, as in 8*a, is moved to give a<<3.
                  if( new_const_t == constLog2 ){
                    if( const_where != atRight )
                      base.reconnectTo(edge1, op);
                    edge1.setFormat(atLeft);
                  }
                }else{ // if newOp == const (a = const)
                  // The result is the constant alone, as for a*0, a&0 or a|-1: users move to the
                  // new constant and op goes away.
                  base.reconnectOutEdges(op, newConstNode);
                  base.deleteNode(op);
                }
              }else{ // NEW const NOT appear in new formula
                if( new_op_t != no ){
                  op.opcode = new_opcode;
                  base.disconnect(edge1);
                  // a*2 becomes a+a by feeding node2 in a second time. Long and double (odd src_t)
                  // connect with format 2, int and float with format 1.
                  if( transformTable[i+2] == constTwo )  // a*2 becomes a+a
                    if( (src_t & 1) == 0 )
                      base.connect(node2, op, ConstMelnoVia.SingleDataEdge);
                    else
                      base.connect(node2, op, ConstMelnoVia.DoubleDataEdge);
                }else{  // whole op is removed (a = a + 0) = a
                  // For identities such as a+0 or a*1, users read node2 directly.
                  base.reconnectOutEdges(op, node2);
                  base.deleteNode(op);
                }
              }// end of const appear/not appear new op
             
              BCOOut.printDLenv("After transformation", op);
              // Statistic ids: the first seven records have four type variants each (ids 0..27),
              // later ones two, picked by the low bit of src_t. For example, record 8 with long
              // gives 28+2+1=31, and record 11 with iand (src_t 2) gives 28+8+0=36.
              int nopt = i / 6;
              if( nopt < 7)
                OptimizationInfo.addOpt(nopt*4 + src_t);
              else
                OptimizationInfo.addOpt(28+(nopt-7)*2 + (src_t & 1));
              break FirstTry;
              }// end of find_flag
              
            // IMUL transformation
              if( opcode == opMul && ival > 1){
                int n_pairs = 0;
                boolean prev = false;
                // find runs of set bits: start bit and length of each run; bit 31 is clear, so a
                // run reaching bit 30 is closed there
                for(i = 0; i < 32; i++){
                  boolean curr = ( (ival & (1<<i)) != 0); 
                  if( curr && !prev ){
                    b_begs[n_pairs] = i;
                  }
                  if( prev && !curr ){
                    b_delta[n_pairs] = i - b_begs[n_pairs];
                    n_pairs++;
                  }
                  prev = curr;
                }
                int n_cycles = 0;
                int cycles1;
                // A one-bit run costs cycles1 and a longer run twice that, with cycles1 lower when
                // the source is a local load. At 17 or more the imul is kept, so 10 (two
                // single-bit runs, 8 or 10) is expanded.
                if( src_var >= 0)
                  cycles1 = 4;
                else
                  cycles1 = 5;
                for(i = 0; i < n_pairs; i++)
                  if( b_delta[i] == 1)
                    n_cycles += cycles1;
                  else
                    n_cycles += cycles1 + cycles1;
                if( n_cycles >= 17)
                  break FirstTry;
                
                BCOOut.debug("imul transformation for ival="+ival);
               // 1 <= b_delta[i] < 32, b_begs[i] >= 0
                Node curr_node = null;
                // Runs are grouped by length d. A run of d ones from bit b equals 2^(b+d) - 2^b,
                // e.g. b=2, d=3 gives 32-4=28. For d=2 it is built as 3*(a<<b) from additions.
                for(int d=1; d < 32; d++){
                  Node dNode = null;
                  int b_prev = -1;
                  for(i = 0; i < n_pairs; i++)
                    if( b_delta[i] == d ){
                      int b = b_begs[i];
                      // Later runs of the same length reuse b_prevNode from the previous addShlOf
                      // call, shifted by the gap between start bits.
                      if( b_prev >= 0 ) 
                        dNode = addShlOf(base, dNode, b - b_prev, b_prevNode, -1);
                      else{
                        if( d == 1 ) // one addResult 
                          dNode = addShlOf(base, dNode, b, node2, src_var);
                        else if( d == 2 ){
                          b_prevNode = addShlOf(base, null, b, node2, src_var);
                          Node tmp = addExpr(base, b_prevNode, b_prevNode);
                          b_prevNode = addExpr(base,b_prevNode,tmp);
                          dNode = addExpr(base, dNode, b_prevNode);
                        }
                        else if( b == 0 ){
                          dNode = base.newCmd(opSub, addShlOf(base, null, d, node2, src_var), node2);
                          b_prevNode = dNode;
                        }else{
                          // a<<b is shifted from a itself: taken back from a<<(b+d), it would lose
                          // the bits shifted out.
                          Node tmp1 = addShlOf(base, null, b+d, node2, src_var);
                          Node tmp2 = addShlOf(base, null, b, node2, src_var);
                          dNode = base.newCmd(opSub, tmp1, tmp2);
                          b_prevNode = dNode;
                        }
                      }
                      b_prev = b;
                    }
                  if(dNode != null)
                    curr_node = addExpr(base, curr_node, dNode);
                }
                if( curr_node != null ){
                  // The inputs of op are dropped before op is replaced by the sum tree.
                  base.delInEdgesOfNode(op);
                  base.changeNode(op, curr_node);
                  OptimizationInfo.addOpt(49);
                }             
              }  //OPT: a_mul          
            break FirstTry;
          } //FirstTry
           
        } // while exists data exist
      
      // Once all uses are handled, a constant that no one reads any more is removed.
      if( MelnoVia.dataOutEdge(constNode) == null )
        base.deleteNode(constNode);
       
    }  //end of node for all Cons Nodes 
    
    base.cleanEdges();
  } 



//----------------------------------------------------------------------------
private static Node b_prevNode = null;

/**
 * Returns curr_node + (src_node << i), or only the shifted term when curr_node is null; i == 0
 * uses src_node unshifted. Side effect: b_prevNode points at the shifted term.
 */
private static Node addShlOf(MelnoVia base,Node curr_node, int i, Node src_node, int src_var){
  Node arg;
  if( i == 0 )
    arg = src_node;
  else{
    ConstNode newConstNode = (ConstNode)base.newConst(i);
    arg = base.newCmd(opShl,src_node, newConstNode);
  }
  b_prevNode = arg;
  if( curr_node != null )
    return base.newCmd(opAdd,curr_node, arg);
  return arg;  
}

private static Node addExpr(MelnoVia base,Node curr_node, Node src_node){
   return addShlOf(base,curr_node, 0, src_node, -1);
}
//----------------------------------------------------------------------------
// If a basic block consists of a single goto, then blocks jumping to it
// jump to the goto target directly.
//----------------------------------------------------------------------------
  public static final void removeRedundantGoto(CGraph cfGraph, CNode bb)
  {
// Now when we have jumps only between basic blocks, we can say "quotes".

    MelnoVia base = bb.melnovia;
    Node base_begin = base.nodeBegin();
    Node base_end = base.nodeEnd();

    Cmd1Node ndGoto = null;
    // The block qualifies only if every out-edge of base_begin, apart from the one to base_end,
    // reaches one single goto (167). Any other node stops the search.
    DuplexList ed = base_begin.OutPrev;
    while( ed != base_begin ){
      Edge edge = (Edge)ed;
      Node node = edge.getTo();
      if( node == base_end ){
        ed = ed.OutPrev;
        continue;
      }
      if( !(node instanceof Cmd1Node) )
        return;
      //now having only one goto
      if( ndGoto != null )
        return;
      ndGoto = (Cmd1Node)node;
      if( ndGoto.opcode != 167 ) // goto
        return;
      ed = ed.OutPrev;
    }

    if( ndGoto == null )
      return;

    int nAddress = ndGoto.add_opcode1;
    CNode ndAddress = cfGraph.search( nAddress );
    // A goto to its own block is left alone.
    if( ndAddress == bb )
      return;
    BCOOut.printDL_("05_Basic block ", bb);
    BCOOut.printDL(" is ", ndGoto);

    DuplexList list = bb.InPrev;
    while( list != bb ){
      Edge edge = (Edge)list;
      BCOOut.printDL("BB_in_edge: ", edge);
      list = list.InPrev;
      // Only format-1 in-edges from blocks ending in a jump are redirected; both the jump operand
      // and the CFG edge move to the goto's target.
      if( !edge.hasFormat(ConstCGraph.JumpControlEdge) )
        continue;
      CNode ndFrom = (CNode)edge.getFrom();
      Edge endEdge = ndFrom.melnovia.nodeEnd().getInEdge(ConstMelnoVia.SpecialEdge);
      Node lastNode = null;
      if( endEdge != null)
        lastNode = endEdge.getFrom();
      if( !(lastNode instanceof Cmd1Node) )
        continue;
      Cmd1Node ndJump = (Cmd1Node)lastNode;
      if( !Opcode.isJump(ndJump.opcode) )
        continue;
      ndJump.add_opcode1 = nAddress;
      cfGraph.reconnectTo(edge, ndAddress);
      OptimizationInfo.addOpt(50);
    }
  }

//----------------------------------------------------------------------------
  public static final Node lastStoreInDFG(MelnoVia dfg, int varind){
    Node bb_begin = dfg.nodeBegin();
    Node bb_end = dfg.nodeEnd();
    // Walks backward from the end, so the store to varind nearest the end is returned; null if
    // there is none.
    for(Node nd = MelnoVia.prevGMNode(bb_end); 
        nd != bb_begin; nd = MelnoVia.prevGMNode(nd) ){
      if( GlobalOptimizations.indOfStore(nd) == varind )
        return nd;
    }
    return null;
  }
//----------------------------------------------------------------------------
// Compute value of "X = op1 ? op2" and return boolean result.
// Here int and float types can be mixed, so we will consider every constant
// as integer. It is correct for "==" and "!=" operators and also it force
// constants of type double (stored in two slots) to be recognized as error.

  private static final int getIntValue( Number n ){
    // Long constants also throw, and floats are compared by bit pattern.
    if( n instanceof Integer )
      return n.intValue();
    if( n instanceof Float )
      return Float.floatToIntBits(n.floatValue());
    throw new OptimizerException("Double size constant is treated as single size.");
  }

  private static final boolean computeBinaryBranch(Number op1, Number op2, int opcode)
  {
    // Opcodes outside 159..164 throw.
    switch( opcode ){
    case 159 : return getIntValue(op1) ==  getIntValue(op2); // if_icmpeq
    case 160 : return getIntValue(op1) !=  getIntValue(op2); // if_icmpne
    case 161 : return getIntValue(op1) <   getIntValue(op2); // if_icmplt
    case 162 : return getIntValue(op1) >=  getIntValue(op2); // if_icmpge
    case 163 : return getIntValue(op1) > getIntValue(op2);   // if_icmpgt
    case 164 : return getIntValue(op1) <=  getIntValue(op2); // if_icmple
    default : throw new OptimizerException("Unknown binary branch opcode: " + opcode + ".");
    }
  }


  public static final void removeTrueBranch(CGraph cfGraph, CNode bb){
  //Now we have one load, one const and one if.
  // Then "if( a < 0 )".
  //  1. a_{k} = const;
  //  2. if( a <0 ) JUMP;
   //   3               a = const2;
   //   4               JUMP:
    MelnoVia base = bb.melnovia;
    Node base_begin = base.nodeBegin();
    Node base_end = base.nodeEnd();
    
    if( base_begin.nextNode(ConstMelnoVia.StackEdge) != base_end )
      return;
    Cmd1Node nodeIf = bb.melnovia.getJumpNode();
    if( nodeIf == null )
      return;
    if( !Opcode.isBinaryIf( nodeIf.opcode ) )
      return;
    int constPos = 0;
    
    if( !( nodeIf.op(constPos) instanceof ConstNode ) ){
      constPos = 1;
      if( ! ( nodeIf.op(constPos) instanceof ConstNode ) )
        return;
    }
    ConstNode constNode = (ConstNode)nodeIf.op(constPos);
    Node loadNode = nodeIf.op(1 - constPos);
    int varind = GlobalOptimizations.indOfLoad(loadNode);
    if( varind < 0 )
      return;
    // The load must be the only node on the 64-chain between begin and end.
    if( loadNode.prevNode(ConstMelnoVia.GlobalMemoryEdge) != base_begin )
      return;
    if( loadNode.nextNode(ConstMelnoVia.GlobalMemoryEdge) != base_end )
      return;

    DuplexList ed = bb.InPrev;
    while( ed != bb ){
      Edge edge = (Edge)ed;
      ed = ed.InPrev;
      if( !edge.hasFormat(ConstCGraph.JumpControlEdge) )
        continue;
      CNode cNode = (CNode)edge.getFrom();
      // A predecessor whose last store to the variable takes a constant gives a known branch
      // outcome.
      Node varStore = lastStoreInDFG( cNode.melnovia, varind);
      if( varStore == null )
        continue;
      Node constNode2 = MelnoVia.dataSource(varStore);
      if( ! ( constNode2 instanceof ConstNode ) )
        continue;
      boolean branch;
      // Operands keep their source order, which matters for the ordered comparisons.
      if( constPos == 0)
        branch = computeBinaryBranch(constNode.value,
            ((ConstNode)constNode2).value,nodeIf.opcode);
      else
        branch = computeBinaryBranch(((ConstNode)constNode2).value,
            constNode.value,nodeIf.opcode);

      // Here we make the transformation: 
      CmdNode controlNode2 = (CmdNode)cNode.melnovia.getSpecialNode();
      // Successor 1 is taken when the comparison holds, successor 2 when it fails.
      CNode newAddr = (CNode)bb.nextNode(branch ? 1 : 2);
      // If the new target starts right after the predecessor and the predecessor ends in a jump,
      // the jump is deleted and a format-2 edge added. Otherwise the jump's target pc is
      // rewritten.
      if( newAddr.begin_pc == cNode.end_pc + 1 && 
          Opcode.isJump(controlNode2.opcode) ){
        BCOOut.printDL_("11_deleting jump edge: ", edge);
        BCOOut.printDL("in ", cfGraph.nodeBegin());
        cfGraph.disconnect(edge);
        cfGraph.connect(cNode, newAddr, ConstCGraph.FailControlEdge);
        DeadCode.delNode(cNode, controlNode2);
      }else{
        cfGraph.reconnectTo(edge, newAddr);
        BCOOut.printDL_("11_olf if: ", controlNode2);
        cNode.changeJumpPC(bb.begin_pc, newAddr.begin_pc);
        BCOOut.printDL("    new if: ", controlNode2);
      }
      OptimizationInfo.addOpt(62);
    }// for CNodes;
  }// proc
//----------------------------------------------------------------------------
  public static final void processCFG(CGraph cfg){
    Node graph_begin = cfg.nodeBegin();
    Node graph_end = cfg.nodeEnd();

    // ed trails one position behind, and the current edge is read through ed.OutPrev.
    for(DuplexList ed = graph_begin; ed.OutPrev != graph_begin; ){
      Edge edge = (Edge)ed.OutPrev;
      Node node = edge.getTo();
      if( node == graph_end ){
        ed = ed.OutPrev;
        continue;
      }
      if( !(node instanceof CNode) ){
        BCOOut.warning("not a CNode in CGraph");
        ed = ed.OutPrev;
        continue;
      }
      CNode cnode = (CNode)node;
      MelnoVia base = cnode.melnovia;
      
      strangthReductionDFG(base);
      
      if( !iinc_folding_flag ){
        removeRedundantGoto(cfg, cnode);
        removeTrueBranch(cfg, cnode);
      }
      
      ed = ed.OutPrev;
     
    }
  }

//----------------------------------------------------------------------------
// replace iadd_1 by iinc
  public static final void iincFolding(CGraph cfg){
    iinc_folding_flag = true;
    processCFG(cfg);
    // The flag is cleared so later processCFG calls do the normal rewrites.
    iinc_folding_flag = false;
  }

}
