/*
 * Builds a method's control-flow graph from its bytecode and returns it. createCGraph starts a
 * recursive walk at pc 0. newBasicBlock scans instructions until a control instruction or an
 * existing block, recursing into every successor and splitting a block when a jump lands inside
 * it. Exception-table ranges are then aligned to block boundaries, and each covered block gets an
 * edge to its handler. Finally, each recorded conditional choice between two int constants is
 * either split into blocks or rewritten in place. The static fields code, graph, value and qMarks
 * are shared working state, so builds must not overlap.
 */
package CGraph;

import Graph.Node;

import Opcode.Opcode;

import Utils.CodeUtils;

import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;

import java.io.IOException;
import java.util.Vector;

public class BasicBlock implements ConstCGraph
{ /*************************************************** QMark ********/
  /**
   * Reports whether the instruction at index pushes an int constant; on a match the constant is
   * left in the static value, which callers read straight after. For bipush the cast sign-extends
   * the operand byte, so a byte of 0xFF gives -1.
   */
  private static final boolean isIntConstLoad(int index)
  {
   switch (CodeUtils.getOpcode(code,index))
    {
     case 2: value = -1; return true;   // iconst_m1
     case 3: value =  0; return true;   // iconst_0
     case 4: value =  1; return true;
     case 5: value =  2; return true;
     case 6: value =  3; return true;
     case 7: value =  4; return true;
     case 8: value =  5; return true;   // iconst_5
     case 16: value = (int)code[index+1]; return true;              // bipush
     case 17: value = CodeUtils.getS2(code,index+1); return true;   // sipush
     default: return false;
    }
  }

  // Recognizes "if<cond> L1; <const1>; goto L2; L1: <const2>; L2:" and
  // returns the index after it, or 0 if the code does not match.
  private static final int isSpecialIf(int index)
  { int qOpcode;
    // Each accepted branch opcode maps to its own marker opcode, which is kept in the QMark and
    // later written into the code; any other opcode means no match.
    switch (CodeUtils.getOpcode(code,index))
    {
     case 153: qOpcode = 16776967; break;
     case 154: qOpcode = 16776968; break;
     case 155: qOpcode = 16776969; break;
     case 156: qOpcode = 16776970; break;
     case 157: qOpcode = 16776971; break;
     case 158: qOpcode = 16776972; break;
       default: return 0;
    }
   int  if_offset,offset;
       // Branch offsets are relative to the branch instruction's own pc.
       if_offset = index; offset = CodeUtils.getS2(code,index + 1); index += 3;
   int const1;
   // The match is dropped when a constant load already lies in a block of the graph, so only code
   // not yet covered is folded.
   if (!isIntConstLoad(index) || graph.search(index)!=null)
       return 0;
   else const1 = value;
   int size  = Opcode.Size(CodeUtils.getOpcode(code,index));
    // The branch must land just past the goto: with a one-byte load at if+3, goto at if+4 and L1
    // at if+7, the offset is 1 + 6 = 7.
    if (offset != size + 6) return 0; index += size;
   int goto_offset = index;
    if (CodeUtils.getOpcode(code,index)!=167 ||
        graph.search(index)!=null) return 0;
       offset = CodeUtils.getS2(code,index + 1); index += 3;
   int const2;
   if (!isIntConstLoad(index) || graph.search(index)!=null)
       return 0;
   else const2 = value;
       size  = Opcode.Size(CodeUtils.getOpcode(code,index));
    // The goto must skip exactly the second load: goto at g, a one-byte load at g+3, L2 at g+4, so
    // the offset is 1 + 3 = 4.
    if (offset != size + 3) return 0;
   int next_offset = index + size;
   // Recorded so that createCGraph can resolve the pattern once the whole graph and the handler
   // ranges are known.
   qMarks.addElement(new QMark(qOpcode,const1,const2,
                               if_offset,goto_offset,next_offset));
   return next_offset;
  }

  /*********************************** Recursive generating CGraph ******/
  private static final void newBasicBlock(Node from,int type,int index)
       throws CGraphException
  {
   // Adds an edge of the given type from 'from' to the block starting at index, first building
   // that block and, recursively, all blocks reachable from it when no block covers index yet.
   CNode node,new_node;
   node = graph.search(index);
   // A jump to a block's first pc only adds an edge; a jump into its middle splits the block so
   // that index starts one. When the split block is 'from' itself, the jump now leaves the tail
   // that starts at index, so the edge is a self-loop on that tail.
   if (node!=null) {
       if (node.begin_pc==index) graph.connect(from,node,type);
       else {
           new_node = graph.split(node,index);
           if (node!= from) graph.connect(from,new_node,type);
          else              graph.connect(new_node,new_node,type);
        }
        return;
    }
   int opcode; boolean wide;
   int next_index,address;
   // The block is entered in the graph before scanning, so a path looping back to index finds it
   // instead of building it again.
   node = graph.newNode(index);
   graph.connect(from,node,type);
   while (true)
     {  wide = false;
        // After a wide prefix the real opcode is the next byte.
        if ((opcode=CodeUtils.getOpcode(code,index))==196) // wide
            {
             wide=true; opcode=CodeUtils.getOpcode(code,index+1);
            }
        if (Opcode.Control(opcode)!=0)
        {
         // a recognized QMark construction stays inside the block
         if ((next_index = isSpecialIf(index))!=0)
         {
          if ((new_node = graph.search(next_index))!=null)
              {
               node.end_pc = next_index - 1;
               graph.connect(node,new_node,FailControlEdge);
               return;
              }
          index = next_index;
          continue;
         }

         // Switch length depends on alignment padding and table size, so it is read from the code.
         if (opcode != 171 && opcode != 170)
            next_index = index + Opcode.Size(opcode);
         else
            next_index = index + CodeUtils.switchSize(code,index);
         node.end_pc = next_index - 1;

         switch (opcode)
         {
          case 153: case 154: case 155: case 156: case 157: case 158:
          case 159: case 160: case 161: case 162: case 163: case 164:
          case 165: case 166: case 168:
          case 198: case 199:
              // The fall-through is built first, and it can split the current block, so the block
              // holding this branch is found again by its last byte before the jump edge is added.
              // The target is the signed 16-bit offset plus the branch's pc.
              newBasicBlock(node,FailControlEdge,next_index);
              node = graph.search(next_index - 1);
              address = CodeUtils.getS2(code,index + 1) + index;
              newBasicBlock(node,JumpControlEdge,address);
          break;

          case 167: // goto
              address = CodeUtils.getS2(code,index + 1) + index;
              newBasicBlock(node,JumpControlEdge,address);
          break;

          // A ret gets no outgoing edge here.
          case 169: // ret
          break;

          case 170: // tableswitch
          {
              // Operands start at the next multiple of four after the opcode: an opcode at 4, 5 or
              // 7 gives pos 8.
              int pos = index + 4 - (index & 3);
              // The default target comes first, then one target for each value from low to high.
              address = CodeUtils.getS4(code,pos) + index;
              newBasicBlock(node,JumpControlEdge,address);
              int low  = CodeUtils.getS4(code,pos + 4);
              int high = CodeUtils.getS4(code,pos + 8);
              pos += 12;
              for (int i = low; i <= high; i++)
              {
               // Each recursive build can split the block, so the switch's block is looked up
               // again before every edge.
               node = graph.search(next_index - 1);
               address = CodeUtils.getS4(code,pos) + index;
               newBasicBlock(node,JumpControlEdge,address);
               pos += 4;
              }
          }
          break;

          case 171: // lookupswitch
          {
              int pos = index + 4 - (index & 3);
              address = CodeUtils.getS4(code,pos) + index;
              newBasicBlock(node,JumpControlEdge,address);
              int npairs = CodeUtils.getS4(code,pos + 4);
              // Skipping the default and npairs words leaves pos at the first pair's offset, which
              // is the word after its match value; each pair takes 8 bytes.
              pos += 12;
              for (int i = 0; i < npairs; i++)
              {
               node = graph.search(next_index - 1);
               address = CodeUtils.getS4(code,pos) + index;
               newBasicBlock(node,JumpControlEdge,address);
               pos += 8;
              }
          }
          break;

          case 172: case 173: case 174: case 175: case 176: case 177:
          case 191: case 236:
          // These opcodes leave the method, so the block gets a jump edge to the graph's end node.
          graph.connect(node,graph.nodeEnd(),JumpControlEdge);
          break;

          case 182: case 183: case 184: case 185:
          case 194: case 195: case 202:
          case 214: case 215: case 216: case 217: case 218: case 219:
          case 226:
          // These end the block with only a fall-through edge to the next instruction.
          newBasicBlock(node,FailControlEdge,next_index);
          break;

          case 200: case 201: // goto_w, jsr_w
          // These take a 32-bit offset, again relative to the instruction's pc.
          address = CodeUtils.getS4(code,index + 1) + index;
           newBasicBlock(node,JumpControlEdge,address);
          break;

          // Any other control opcode aborts the build.
          default: throw new CGraphException("Basic Block Unit: unknown control opcode.");
         }//switch
         return;
        }
        // A wide prefix doubles the length: a 2-byte local load becomes 4 bytes, a 3-byte
        // increment 6.
        if (wide) index += 2*Opcode.Size(opcode);
        else      index += Opcode.Size(opcode);
        // Running into an existing block ends this one just before it with a fall-through edge, so
        // blocks never overlap.
        if ((new_node = graph.search(index))!=null)
            {
             node.end_pc = index - 1;
             graph.connect(node,new_node,FailControlEdge);
             return;
            }
      }
  }

  /**
   * Shared working state for one build. createCGraph sets it and the recursive helpers read it.
   */
  private static Vector qMarks = new Vector();
  private static byte code[];
  /**
   * Holds the constant found by isIntConstLoad.
   */
  private static int  value;
  private static CGraph graph;

  public static final CGraph createCGraph (Method method)
         throws IOException,CGraphException
  {  
   graph = new CGraph(method);
   // With no code, the graph holds only what the CGraph constructor made.
   if (method.getCodeAttr()== null) return graph;

  /* CGraph consists of nodes, each of them contains code. These nodes
     are connected with some. And we must set edges, which correspond to
     jumps in byte-code (goto, if-goto).
     Each jump in byte-code assumes, that it is used. 
     Each node may have two (or one, if it's exit) jumps out of it.
     One of these two is always a jump to next command (we mean, that
     there is a fail in the program termination). The second kind of jump
     is what is commonly called a jump.
     A ret from procedure is also considered like a jump. So is athrow
     instruction leading to exception interception 
  */
  code = method.getCodeAttr().getCode();
  String catch_type;
  ClassFileBase cf;
  Vector handlers;
  CNode ndHandler,node;

  // Discards patterns recorded by an earlier build.
  qMarks.removeAllElements();
  newBasicBlock(graph.nodeBegin(),FailControlEdge,0);

  // Update CGraph by translation code specific for nesting in
  // try-catch blocks
  handlers = method.getCodeAttr().getExceptionTable();
  int size = handlers.size();
  if (size !=0)
      {
       int begin,end;
       // Handlers are reached only through exceptions, so each is built from the begin node with
       // an exception edge, one per handler however many entries share it.
       for (int i = 0; i < size; i++)
         {
          // Only the first entry naming a handler pc builds it: if entries 0 and 2 both name pc
          // 40, only entry 0 does.
          int pc = ((CodeAttr.ExceptionTableEntry)handlers.get(i)).getHandlerPC(), j = 0;
          while (((CodeAttr.ExceptionTableEntry)handlers.get(j)).getHandlerPC() != pc) j++;
          if (j == i) newBasicBlock(graph.nodeBegin(),ExceptionControlEdge,pc);
         }
       for (int i = 0; i < size; i++)
         {
          CodeAttr.ExceptionTableEntry entry = (CodeAttr.ExceptionTableEntry)handlers.get(i);
          begin = entry.getStartPC();
          node = graph.search(begin);
          // The range is split at its start and at its exclusive end, so it covers whole blocks
          // only.
          if (node!=null)
              if (node.begin_pc!=begin) graph.split(node,begin);
          end = entry.getEndPC();
          node = graph.search(end);
          if (node!=null)
              if (node.begin_pc!=end) graph.split(node,end);
          ndHandler  = graph.search(entry.getHandlerPC());
          node       = graph.search(begin);
          // If the start lies in no block, for example in code never reached, the first covered pc
          // below end is used.
          while (node==null && begin < end)
          {
           begin++;
           node = graph.search(begin);
          }
          cf = entry.getCatchType();
          catch_type = (cf!=null)?(cf.getName()):(null);
          // Interned, so equal catch-type names share one String instance; null stands for a catch
          // of any exception.
          if (catch_type!=null) catch_type = catch_type.intern(); 
          // Blocks are walked in tree order, which is ascending pc by CNode.compare, until one
          // starts at or past end. Each block passed gets an exception edge to the handler, tagged
          // with the catch type.
          for (; node!=null && node.begin_pc < end; node = (CNode)graph.bt.next(node))
          { CEdge edge;
            (edge = (CEdge)graph.connect(node,ndHandler,ExceptionControlEdge)).
                 catch_type = catch_type;
          }
         }
      }

  // Replace all QMark.constructions.
  size = qMarks.size();
  int index,next_index;
  CNode node2,node3,node4;
  for (int i = 0; i < size; i++)
   {
    QMark qMark = (QMark)
           qMarks.elementAt(i);
    index      = qMark.if_index;
    next_index = qMark.next_index;
    node = graph.search(index);
    // The block holding the branch now ends before the pattern does, so the pattern was split
    // after it was matched. The blocks are then cut at the first load, the second load and the
    // join. The branch block jumps to the second load, and the first load's block jumps to the
    // join in place of its fall-through.
    if (node.end_pc < next_index - 1)
    {
    index += 3;
    node2  = graph.search(index);
    if (node2.begin_pc!=index) node2 = graph.split(node,index);
    index  = qMark.goto_index+3;
    node3  = graph.search(index);
    if (node3.begin_pc!=index) node3 = graph.split(node2,index);
    index  = next_index;
    node4  = graph.search(index);
    if (node4.begin_pc!=index) node4 = graph.split(node3,index);
    graph.connect(node,node3,JumpControlEdge);
    graph.connect(node2,node4,JumpControlEdge);
    graph.disconnect(node2.getOutEdge(FailControlEdge));
    }
    else
    {
        // Otherwise the pattern sits inside one block and is rewritten in place: two bytes of -1,
        // the marker opcode, then each constant as 16 bits with the high byte first, and zeros up
        // to next_index. The shortest pattern, with one-byte loads, is 8 bytes, so the 7 written
        // bytes always fit and leave one zero; every accepted constant fits in 16 bits.
        code[index + 0] = -1;
        code[index + 1] = -1;
        code[index + 2] = (byte)qMark.opcode;
        code[index + 3] = (byte)(qMark.const1 >>> 8);
        code[index + 4] = (byte)(qMark.const1);
        code[index + 5] = (byte)(qMark.const2 >>> 8);
        code[index + 6] = (byte)(qMark.const2);
        for (int i2=index + 7;i2 < next_index;i2++)
          code[i2] = 0;
    }
   }// for

   return graph;
 }
}
