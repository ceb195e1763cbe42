/*
 * Performs bytecode method inlining on a control-flow graph whose blocks each hold a data-flow
 * graph of commands. runCGraph scans the caller's blocks in rounds and passes each block to
 * runMelnoVia. runMelnoVia checks whether the block ends in a call to a method of the same class
 * that passes the option, size and stack tests. If it does, inlineMethod splices copies of the
 * callee's blocks in place of the call. hasCondInline runs the same test without changing the
 * graph, and the static vectors below are shared by all of these methods.
 */
package Optimizations;

import CGraph.CEdge;
import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.CmdnNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import CalviVex.LTNode;

import Opcode.Opcode;

import Utils.Action;

import bco.BCO;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Method;

import java.util.Vector;

import options.Options;

public class StaticInliner implements ConstMelnoVia, ConstCGraph {
  /**
   * Total successful inlinings, raised by runCGraph and never reset here; runCGraph compares it
   * with a snapshot to detect a round that inlined nothing.
   */
  public static int inlined;
  /**
   * Largest local count among callees inlined in the current round; every inlining in a round
   * places callee locals from the same base, so the caller grows by this maximum, not a sum.
   */
  private static int          maxLocals;
  /**
   * Blocks to visit in a round, collected before any inlining, so copies added during the round
   * wait for the next one.
   */
  private static Vector       blocks           = new Vector ();
  /**
   * Callees that may no longer be inlined: the target itself plus every callee from earlier
   * rounds, which stops recursive calls from expanding without end.
   */
  private static Vector       non_inl_global   = new Vector ();
  /**
   * Callees inlined this round; merged into non_inl_global only after the round, so one callee may
   * be inlined at several call sites in the same round.
   */
  private static Vector       non_inl_local    = new Vector ();
  private static Vector       ret_blocks       = new Vector (); // return blocks
  /**
   * Return commands of the copied blocks, index-aligned with ret_blocks.
   */
  private static Vector       ret_opcodes      = new Vector ();
  private static boolean condInlineFound;
  
  /**
   * Replaces the call ending block with copies of from's blocks: arguments become stores into new
   * locals, callee locals and branch targets are shifted, and each return becomes a fall-through
   * or a goto back to the block after the call.
   */
  public static final void inlineMethod (CGraph from, CGraph to, CNode block, boolean condInline) {
    BCOOut.println ("Method "+from.MethodInfo.getFullName()+" was inlined into method "+to.MethodInfo.getFullName());
    BCOOut.println ("pc of invoke opcode is "+(block.end_pc-2));
    DuplexList iterator;
    Edge edge;
    MelnoVia melnovia = block.melnovia;
    iterator = melnovia.nodeEnd();
    while (!(edge = (Edge) (iterator = iterator.InPrev)).hasFormat(GlobalMemoryEdge)) ;
    int to_vars = to.sizeLocal();
    Node invoke = edge.getFrom ();
    Edge memoryEdge = invoke.getInEdge(GlobalMemoryEdge);
    Node last_store = memoryEdge.getFrom ();
    iterator = invoke;
    // Order edges into the call are dropped; data edges (the arguments) stay for the loop below.
    while ((iterator.InPrev) != invoke) {
      edge = (Edge) (iterator.InPrev);
      if (edge.hasFormat(OrderEdge)) {
        melnovia.disconnect (edge);
      }
      else
        iterator = edge;
    }
    // Each argument is stored into a new local numbered from to_vars, the caller's local count,
    // using one slot for single and two for double edges; e.g. with to_vars 5, a single then a
    // double edge in walk order use slot 5, then slots 6-7.
    if (invoke.InPrev != invoke.InNext) {
      int var = to_vars;
      Node next_store = invoke;
      while (invoke.InPrev != invoke) {
        edge = (Edge) (invoke.InPrev);
        int opcode = to.storeFor (block, (DFNode) edge.getFrom());
        Node store = melnovia.newCmd (opcode, var);
        if (edge.hasFormat(SingleDataEdge))
          var++;
        else
          var += 2;
        melnovia.reconnectTo (edge, store);
        // The memory edge moves onto each new store in turn, so the chain runs through the stores
        // in reverse creation order and the first store created ends it as last_store.
        melnovia.reconnectTo (memoryEdge, store);
        if (next_store == invoke)
          last_store = store;
        else
        melnovia.connect (store, next_store, GlobalMemoryEdge);
        next_store = store;
      }
    }
    else
      melnovia.disconnect (invoke.getInEdge(GlobalMemoryEdge));    
    // After skipping the call's memory out-edge, any other out-edge leads to the node consuming
    // the result; that node is bypassed and deleted, because the inlined return leaves the value
    // on the stack.
    iterator = invoke.OutNext;
    if ((edge=(Edge) iterator).hasFormat(GlobalMemoryEdge)) iterator = iterator.OutNext;
    if (iterator != invoke) {
      Node store = ((Edge) iterator).getTo ();
      melnovia.reconnectFrom ((Edge) store.OutNext, store.getInEdge(StackEdge).getFrom());
      melnovia.deleteNode (store);
    }
    melnovia.deleteNode (invoke);
    // Reattaches the memory chain to the block end now that the call is gone.
    melnovia.connect (last_store, melnovia.nodeEnd(), GlobalMemoryEdge);
    melnovia.cleanEdges ();
    CNode next_cnode = null;
    // Copied callee pcs are offset by base_pc, a free pc in the caller; e.g. base_pc 200 moves a
    // callee block at 14 to 214.
    int base_pc = to.getFreePC ();
    int ret_last = base_pc;
    ret_blocks.removeAllElements ();
    ret_opcodes.removeAllElements ();
    int fc = to.getFreeColor();
    Node from_begin = from.nodeBegin ();
    Node from_end = from.nodeEnd   ();
    iterator = from_begin;
    while ((iterator = iterator.OutNext) != from_begin) {
      Node node = ((Edge) iterator).getTo ();
      if (node != from_end) {
        CNode new_cnode = (CNode) node.copy ();
        new_cnode.isCondCode = condInline;
        new_cnode.begin_pc += base_pc;
        new_cnode.end_pc    = new_cnode.begin_pc;
        new_cnode.color = fc;
        to.newNode (new_cnode);
        // Only the callee entry block (offset 0) lands on base_pc; the call block's fall-through
        // edge is redirected to it, and the old successor is saved as next_cnode, where returns
        // continue.
        if (new_cnode.begin_pc == base_pc) {
          edge = block.getOutEdge (FailControlEdge);
          next_cnode = (CNode) edge.getTo ();
          to.reconnectTo (edge, new_cnode);
        }
        // Each copy inherits the call block's exception edges and catch types, so exceptions
        // inside the inlined code reach the same handlers as ones thrown by the call.
        DuplexList ExceptionIterator = block;
        while  ((ExceptionIterator = ExceptionIterator.OutPrev) != block ) {
          if (!((Edge) (ExceptionIterator)).hasFormat(ExceptionControlEdge)) continue;
          Node ExceptEdge_nodeTo = ((Edge) (ExceptionIterator)).getTo();
          ((CEdge) to.connect (new_cnode, ExceptEdge_nodeTo , ExceptionControlEdge)).catch_type =
          ((CEdge) (ExceptionIterator)).catch_type;
        }
        melnovia = new_cnode.melnovia;
        node = melnovia.nodeBegin();
        Node melnovia_end = melnovia.nodeEnd ();
        // Follows the memory chain and shifts local loads and stores by to_vars, so callee locals
        // land on the slots the argument stores wrote.
        while ((node = node.getOutEdge(GlobalMemoryEdge).getTo()) != melnovia_end) {
          int opcode = ((CmdNode) node).opcode;
          if (Opcode.isLocalLoad (opcode) || Opcode.isLocalStore(opcode))
            ((Cmd1Node) node).add_opcode1 += to_vars;
        }
        edge = melnovia_end.getInEdge (SpecialEdge);
        if (edge != null) {
          // If the terminating node isn't a command, that edge is dropped and the next special
          // edge is used.
          if (!(edge.getFrom() instanceof CmdNode)) {
            melnovia.disconnect (edge);
            edge  = melnovia_end.getInEdge (SpecialEdge);
          }
          CmdNode cmd_node = (CmdNode) edge.getFrom ();
          switch (cmd_node.opcode) {
          // conditional branches, goto, ifnull, ifnonnull, goto_w
          case 153 :
          case 154 :
          case 155 :
          case 156 :
          case 157 :
          case 158 :
          case 159 :
          case 160 :
          case 161 :
          case 162 :
          case 163 :
          case 164 :
          case 165 :
          case 166 :
          case 167 :
          case 198 :
          case 199 :
          // Branch targets are absolute pcs and need the same base_pc shift as the blocks.
          case 200 : ((Cmd1Node) cmd_node).add_opcode1 += base_pc; break;
          // tableswitch, lookupswitch
          case 170 :
          case 171 : ((CmdnNode) cmd_node).shiftLabels(base_pc); break;
          // return opcodes
          case 172 :
          case 173 :
          case 174 :
          case 175 :
          case 176 :
          // ret_last keeps the highest pc among return blocks; only that block is later allowed to
          // fall through.
          case 177 : if (ret_last < new_cnode.begin_pc) ret_last = new_cnode.begin_pc;
                     ret_blocks.addElement(new_cnode);
                     ret_opcodes.addElement(cmd_node);
          default  :
          }
        }
        else if ((edge = melnovia_end.getInEdge(StackEdge)) != null &&
                 (edge = edge.getFrom().getInEdge(SingleDataEdge)) != null &&
                  edge.getFrom () instanceof CmdNode) {
          CmdNode cmd_node = (CmdNode) edge.getFrom();
          switch (cmd_node.opcode) {
          // jsr, jsr_w
          case 168:
          case 201: ((Cmd1Node) cmd_node).add_opcode1 += base_pc; break;
          // athrow
          case 191: to.connect (new_cnode, to.nodeEnd(), JumpControlEdge);
          default: break;
          }
        }
      }
    }
    int size = ret_blocks.size ();
    for (int i = 0; i < size; i++) {
      CNode cnode = (CNode) ret_blocks.elementAt(i);
      CmdNode ret = (CmdNode) ret_opcodes.elementAt(i);
      melnovia = cnode.melnovia;
      boolean orderFlag = false;
      // Value returns push their operand onto the stack, one slot for 172, 174 and 176 and two for
      // 173 and 175, replacing the result consumer removed earlier; 177 pushes nothing.
      switch (ret.opcode) {
      case 172:
      case 174:
      case 176: orderFlag = true;
                edge = ret.getInEdge(SingleDataEdge);
                melnovia.toStack (edge.getFrom (),1);
                melnovia.disconnect (edge);
                break;
      case 173:
      case 175: orderFlag = true;
                edge = ret.getInEdge(DoubleDataEdge);
                melnovia.toStack (edge.getFrom(),2);
                melnovia.disconnect (edge);
                break;
      }
      // The return block at ret_last falls through: its remaining inputs go to the block end as
      // special edges. E.g. return blocks at 204 and 230 give ret_last 230, so 230 falls through
      // and 204 gets a goto.
      if (cnode.begin_pc == ret_last) {
        Node melnovia_end = melnovia.nodeEnd ();
        while (ret.InPrev != ret) {
          edge = (Edge) ret.InPrev;
          melnovia.connect (edge.getFrom(), melnovia_end, SpecialEdge);
          melnovia.disconnect (edge);
        }
        to.connect (cnode, next_cnode , FailControlEdge);
      }
      else {
        // jump back to the block that followed the call
        Node goto_node = melnovia.newCmd(167, next_cnode.begin_pc);
        while (ret.InPrev != ret) melnovia.reconnectTo((Edge) ret.InPrev, goto_node);
        // The order edge keeps the pushed return value ahead of the goto.
        if (orderFlag) {
          Node stackNode = melnovia.nodeEnd().getInEdge(StackEdge).getFrom ();
          melnovia.connect (stackNode, goto_node, OrderEdge);
        }
        to.connect (cnode, next_cnode, JumpControlEdge);
      }
      melnovia.deleteNode (ret);
      melnovia.cleanEdges ();
    }
    // Rebuilds the callee's internal control edges between the copies through each node's Ncopy;
    // edges into from's end node are skipped because returns were rewired above.
    iterator = from_begin;
    while ((iterator = iterator.OutNext) != from_begin) {
      Node node = ((Edge) iterator).getTo ();
      if (node != from_end) {
        DuplexList iterator2 = node;
        while ((iterator2  = iterator2.OutNext) != node) {
          edge = (Edge) iterator2;
          Node nodeTo = edge.getTo();
          if (nodeTo != from_end) {
            Edge NewEdge = to.connect (node.Ncopy, nodeTo.Ncopy, edge.getFormat());
            if (edge.hasFormat(ExceptionControlEdge))
              ((CEdge) NewEdge).catch_type = ((CEdge) edge).catch_type;
          }
        }
      }
    }
    // Runs only after every Ncopy link has been read.
    from.nullcopy ();
  }

  /**
   * Inlines the call that ends cnode when allowed and returns true; with onlyFind it only reports
   * whether inlining would be allowed.
   */
  public static final boolean runMelnoVia(CGraph to, CNode cnode, boolean condInline, boolean onlyFind) {
    MelnoVia melnovia = cnode.melnovia;
    // If the last memory operation is the begin node, the block has no call to inline.
    Node node = melnovia.nodeEnd().getInEdge(GlobalMemoryEdge).getFrom ();
    if (node != melnovia.nodeBegin()) {
      int opcode = ((CmdNode) node).opcode;
      if (Opcode.isCall (opcode)) {
        int cp_index = ((Cmd1Node) node).add_opcode1;
        ClassFile  cf = BCO.gclass.getClassFile ();
        ConstantPool cp = cf.getConstantPool();
        if (cp.getRefClass (cp_index).equals(cf.getName()) &&
            cf.getMethod (cp.getRefName (cp_index), cp.getRefDescriptor (cp_index)) != null) {
          CGraph from = BCO.gclass.getCGraph_CP (cp_index);
          if (from != null) {
            int  size = non_inl_global.size();
            int	  i;
            // Linear search; i == size means from isn't in non_inl_global.
            for  (i = 0; i < size && non_inl_global.elementAt(i) != from; i++);
            if (i == size) {
              Method info = from.getMethodInfo();
              CodeAttr attr = info.getCodeAttr ();
              Options opt = BCO.cfOptions.getMethodOptions(info);
              boolean inlPoss = false;
              // Conditional inlining takes instance methods of at most 256 code bytes under CO;
              // plain inlining needs INL, a static, final or private method and code within
              // INL_size. Both reject abstract, native and synchronized methods and apply
              // StackCheck.
              if (condInline) {
                inlPoss = opt.CO && !info.isStatic() && !info.isAbstract() && !info.isNative() && !info.isSynchronized() &&
                  attr.getCode().length <= 256 && StackCheck(from, cnode, to.getFreeColor());
              }
              else {
                inlPoss = opt.INL && (info.isStatic() || info.isFinal() || info.isPrivate()) &&
                  !info.isAbstract() && !info.isNative() && !info.isSynchronized() &&
                  attr.getCode().length <= opt.INL_size && StackCheck(from, cnode, to.getFreeColor());
              }
              if (onlyFind) return inlPoss;
              // 183 is invokespecial
              if (inlPoss && (opt.noverify || opcode != 183 || !cp.getRefName (cp_index).equals("<init>"))) {
                int locals_size = from.sizeLocal();
                if (maxLocals < locals_size) maxLocals = locals_size;
                non_inl_local.addElement(from);
                inlineMethod (from, to, cnode, condInline);
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Inlines calls in blocks whose isCondCode equals condInline, in rounds until one inlines
   * nothing, and returns whether anything was inlined.
   */
  public static final boolean runCGraph(CGraph to, boolean condInline) {
    boolean result = false;
    Node graph_begin = to.nodeBegin();
    Node graph_end   = to.nodeEnd  ();
    non_inl_global.removeAllElements();
    non_inl_global.addElement(to);
    int inlined0;
    do {
      inlined0 = inlined;
      non_inl_local.removeAllElements();
      maxLocals = 0;
      blocks.removeAllElements();
      DuplexList iterator = graph_begin;
      while ( ( iterator = iterator.OutNext ) != graph_begin ) {
        Node node = ((Edge) iterator).getTo ();
        // Copies carry isCondCode = condInline, so the next round visits them and can inline calls
        // inside inlined code.
        if (node != graph_end && ((CNode) node).isCondCode == condInline) blocks.addElement(node);
      }
      int    size = blocks.size ();
      for (int i = 0; i < size; i++) if (runMelnoVia(to, (CNode) blocks.elementAt(i), condInline, false)) {inlined++; result = true;}
      // inlineMethod reads sizeLocal as the base for every inlining in a round, so the caller's
      // locals grow once, after the round.
      to.sizeLocal (to.sizeLocal() + maxLocals);
      size = non_inl_local.size();
      for (int i = 0; i < size; i++) non_inl_global.addElement(non_inl_local.elementAt(i));
    } while (inlined0 != inlined);
    DeadCode.removeUnreachableExceptions (to);
    return result;
  }

  /**
   * Reports whether any block of loop ends in a call that could be conditionally inlined, without
   * modifying to.
   */
  public static final boolean hasCondInline (CGraph to, LTNode loop) {
    final CGraph cfg = to;
    non_inl_global.removeAllElements();
    non_inl_global.addElement(to);
    non_inl_local.removeAllElements();
    // A static field because the anonymous Action can't assign a local; once it is set, remaining
    // elements return at once.
    condInlineFound = false;
    loop.nodes.forEachElement(new Action() {
      public void doWith (Object obj) {
        if (condInlineFound) return;
        if (runMelnoVia(cfg, (CNode)obj, true, true)) condInlineFound = true;
      }
    });
    return condInlineFound;
  }

  /**
   * Returns true when no block of from has an incoming exception edge; otherwise IsStackClear must
   * find nothing on the caller's stack besides the call's result.
   */
  private static boolean StackCheck (CGraph from, CNode to, int color) {
    boolean IsCatch = false;
    Node from_begin = from.nodeBegin ();
    DuplexList iterator = from_begin;
    while ((iterator = iterator.OutNext) != from_begin) {
      Node temp = ((Edge) iterator).getTo ();
      DuplexList iterator2 = temp;
      while ((iterator2 = iterator2.InNext) != temp) {
        if (((Edge) iterator2).hasFormat(ExceptionControlEdge)) {
          IsCatch = true;
          // The break leaves only the inner loop; the outer scan continues.
          break;
        };
      };
    }
    if (IsCatch) { boolean IsOK = IsStackClear (to, color); return IsOK; }
    else return true;
  }

  /**
   * False when the depth is unknown (-1) or differs from the result size; e.g. depth 1 with a
   * single-slot result gives 0 and passes.
   */
  private static boolean IsStackClear (CNode to, int color) {
    int stack = StackCalc (to, color);
    int DeltaInvokeStack = CalculateInvokeStackReturn (to);
    if (stack == -1) return false;
    if (stack - DeltaInvokeStack == 0 ) return true;
    else return false;
  }

  /**
   * Walks the block's stack chain to the end node, adding 1 or 2 or subtracting 1 or 2 for the
   * four listed opcode values; other commands leave the count unchanged.
   */
  private static int CalculateDeltaStackForCNode (CNode node) {
    Node begin = node.melnovia.nodeBegin ();
    Node end   = node.melnovia.nodeEnd   ();
    int delta = 0;
    Node TempNode = begin;
    Edge TempEdge ;
    while ((TempEdge = TempNode.getOutEdge (StackEdge)) != null) {
      TempNode = TempEdge.getTo ();
      if (TempNode == end) break;
      switch (((CmdNode) TempNode).opcode) {
      case 16776960 :  delta++; break;
      case 16776961 :  delta += 2; break;
      case 16776962 :  delta--;  break;
      case 16776963 :  delta -= 2; break;
      default       :
      }
    }
    return delta;
  }

  private static int CalculateInvokeStackReturn(CNode node) {
    Node begin = node.melnovia.nodeBegin();
    Node end   = node.melnovia.nodeEnd();
    int delta = 0;
    // 0 without a data out-edge, 1 for single, 2 for double; the double check runs last and wins.
    Node InvokeNode = end.getInEdge(GlobalMemoryEdge).getFrom();
    if (InvokeNode.getOutEdge(SingleDataEdge) != null) delta = 1;
    if (InvokeNode.getOutEdge(DoubleDataEdge) != null) delta = 2;
    return  delta;
  }

    private static int  StackCalc(Node node, int color) {
      // Coloring makes a node reached again in one search yield -1 instead of endless recursion.
      if (node.color == color) return -1; 
      else node.color = color;
      // A non-block node, such as the graph's begin node, counts as an empty stack.
      if (node instanceof CNode == false) return 0;
      else {
        DuplexList  iterator = node;
        int delta = 0;
        while ((iterator = iterator.InNext) != node) {
           Edge TempEdge = (Edge) iterator;
           // A handler block starts with one entry, the thrown exception, plus its own delta.
           if (TempEdge.hasFormat(ExceptionControlEdge)) return 1+CalculateDeltaStackForCNode ((CNode) node);
           else if (!TempEdge.hasFormat(SpecialEdge)){
             // The first non-special predecessor with a known depth decides; e.g. begin (0)
             // followed by a block with delta 1 gives 1.
             delta = StackCalc (TempEdge.getFrom(), color);
             if (delta >= 0) return delta + CalculateDeltaStackForCNode((CNode) node);
           }
         }
         return -1;
      }
  }
}
