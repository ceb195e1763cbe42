/*
 * Rewrites self-recursive tail calls in one method's control graph into jumps back to its first
 * block, and adds an accumulator for returns of the form value op call. runCGraph keeps its state
 * in static fields and classifies each block with getReturnType, which checks the fall-through
 * predecessor with isRecurseInvoke. It then rewrites call-return blocks. If one int or long add,
 * mul, and, or or xor was agreed on, it adds a block that stores that operation's neutral value in
 * a new local and rewrites the other returning blocks. The modify methods rely on the block shapes
 * getReturnType checked, and modifyInvoke turns each predecessor's call into stores of its
 * arguments into the parameter slots.
 */
package Optimizations;

import BBlock.BBlock;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Method;

import java.util.Vector;

public final class RecurseToLoop implements ConstMelnoVia,ConstCGraph {
    /**
     * Block kinds from getReturnType: no data return, a return of some other value, a return of
     * the recursive call's result, and a return of one operation applied to two stack values left
     * after the recursive call.
     */
    private final static int NO_RETURN   = 1,
                             EXPR_RETURN = 2,
                             CALL_RETURN = 3,
                             OP_RETURN   = 4;

    // add, mul, and, or, xor (int and long)
    private final static boolean isGoodOp(int opcode) {
        switch(opcode) {
        case  96:
        case  97:
        case 104:
        case 105:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
            return true;
        }
        return false;
    }

    // Neutral element of the accumulating operation
    private final static long getStartValue(int opcode) {
        // For example 1 for mul and -1 (every bit set) for and, so applying the operation to the
        // start value leaves the other operand unchanged; any opcode outside isGoodOp throws.
        switch(opcode) {
        case 96:
        case 97:
        case 130:
        case 131: return 0;
        case 104:
        case 105: return 1;
        case 126:
        case 127: return -1;
        case 128:
        case 129: return 0;
        default:  throw new OptimizerException("Unknown recursive opcode:" + 
                                               opcode + ".");
        }
    }

    /**
     * Shared by every helper and overwritten by each runCGraph call, so only one method can be
     * processed at a time.
     */
    private static ClassFile cf;
    private static CGraph cgraph;
    private static Method base_info;
    private static boolean isVirtual;

    /**
     * True only when the block's last command is a call to a method of this same class that equals
     * the method being optimized. An instance method must be private or final, and the receiver
     * must also come straight from a load of local 0, so calls on other objects stay calls.
     */
    private static final boolean isRecurseInvoke(CNode node) {
        // The last command on the block's memory chain, the one feeding the end node, is taken as
        // the possible call.
        Node cmd = node.melnovia.nodeEnd().getInEdge(GlobalMemoryEdge).getFrom();
        if (!(cmd instanceof Cmd1Node))
            return false;
        Cmd1Node invoke = (Cmd1Node)cmd;
        if (!Opcode.isCall(invoke.opcode))
            return false;
        int cp_index = invoke.add_opcode1;
        ConstantPool cp = cf.getConstantPool();
        // The method is looked up by the reference's name and descriptor in this class file; a
        // null result or a reference owned by another class rejects the call.
        Method info = cf.getMethod(cp.getRefName(cp_index),
                                   cp.getRefDescriptor(cp_index));
        if ((info == null) || !cp.getRefClass(cp_index).equals(cf.getName()))
            return false;
        if (!info.equals(base_info))
            return false;
        if (!isVirtual)
            return true;
        // A method that a subclass may override is reached through dispatch, not a loop.
        if (!base_info.isPrivate() && !base_info.isFinal())
            return false;
        // The call's last incoming edge is taken as its receiver operand.
        Node prev = ((Edge)invoke.InPrev).getFrom();
        if (!(prev instanceof Cmd1Node))
            return false;
        Cmd1Node load = (Cmd1Node)prev;
        if (!Opcode.isLocalVarLoad(load.opcode) || (load.add_opcode1 != 0))
            return false;

        return true;
    }

    /**
     * 0 until an operation-return block is found, then that block's opcode; -1 once blocks
     * disagree, which disables the accumulator rewrite for the whole run.
     */
    private static int operation; 
    private final static int getReturnType(CNode node) {
        Node melnovia_end = node.melnovia.nodeEnd();
        Node wr_node = null;
        int wr_op = 0;

        // Walks the end node's incoming edges backward and stops at the first one coming from a
        // data-return command; wrapping round to the end node means there is none.
        DuplexList iterator = melnovia_end;
        while ((iterator = iterator.InPrev) != melnovia_end) {
            wr_node = ((Edge)iterator).getFrom();
            if (!(wr_node instanceof CmdNode))
                continue;
            wr_op = ((CmdNode)wr_node).opcode;
            if (Opcode.isDataReturn(wr_op))
                break;
        }

        if (iterator == melnovia_end)
            return NO_RETURN;

        // lreturn and dreturn read a two-slot value from the stack
        int rd_stack = (wr_op == 173) || (wr_op == 175) ? 16776963 
                                                         : 16776962;

        // The returned value's producer comes from the return's last incoming edge; a constant can
        // never be a call result.
        Node op = ((Edge)wr_node.InPrev).getFrom();
        if (op instanceof ConstNode)
            return EXPR_RETURN;
        wr_op = ((CmdNode)op).opcode;
        // A return of a value read straight from the stack counts as a tail call only if nothing
        // is ordered before the return, the read is the first stack effect in the block, and the
        // predecessor block, reached by no jump, ends in the recursive call.
        if (wr_op == rd_stack) {
            if (! ((wr_node.getInEdge(OrderEdge) != null) || (node.getInEdge(JumpControlEdge) != null) ||
                   (op.prevNode(StackEdge) != node.melnovia.nodeBegin()))) {
                if (isRecurseInvoke((CNode)node.getInEdge(FailControlEdge).getFrom()))
                    return CALL_RETURN;
            }
            return EXPR_RETURN;
        }
        
        // Once an opcode is recorded, any block whose returned value comes from a different
        // command sets operation to -1.
        if ((operation > 0) && (operation != wr_op))
            operation = -1;
        if ((operation < 0) || !isGoodOp(wr_op))
            return EXPR_RETURN;

        // Both operands of the operation must be stack reads, that is, values left by the
        // predecessor block, which again must be the only one.
        Edge edge = (Edge)op.InPrev;
        op = edge.getFrom();
        if ((op instanceof ConstNode) ||
            (((CmdNode)op).opcode != rd_stack))
            return EXPR_RETURN;
        edge = (Edge)edge.InPrev;
        op = edge.getFrom();
        if ((op instanceof ConstNode) ||
            (((CmdNode)op).opcode != rd_stack))
            return EXPR_RETURN;
        // Only here is operation set, so the first matching block fixes the opcode for later
        // blocks; a jump into this block or a predecessor that is not the recursive call makes it
        // an expression return.
        if ((node.getInEdge(JumpControlEdge) == null) && isRecurseInvoke((CNode)node.getInEdge(FailControlEdge).getFrom())) {
            operation = wr_op;
            return OP_RETURN;
        } else {
            return EXPR_RETURN;
        }
    }

    /**
     * Replaces the recursive call at the end of a block with stores of its arguments into the
     * method's own parameter slots, so the jump to begin set up by the callers re-enters the
     * method with the new arguments.
     */
    private final static void modifyInvoke(CNode invoke) {
        MelnoVia melnovia = invoke.melnovia;
        Node melnovia_end = melnovia.nodeEnd();

        // Drop the stack write in front of the end node
        CmdNode wr_stack = (CmdNode)melnovia_end.getInEdge(StackEdge).getFrom();
        // The write's stack in-edge is moved to the end node first, so the stack chain stays
        // connected after the deletion.
        melnovia.reconnectTo(wr_stack.getInEdge(StackEdge),melnovia_end);
        melnovia.deleteNode(wr_stack);

        Edge formal_params = melnovia_end.getInEdge(GlobalMemoryEdge);
        Node call = formal_params.getFrom();

        Edge edge;
        Node node;

        // slot_num counts parameter slots from 0: each argument takes one slot, or two for a
        // double-width edge, so arguments int, long, int get slots 0, 1 and 3.
        int slot_num = 0;
        // Each pass removes or moves the call's last incoming edge, so call.InPrev is a new edge
        // next time; the loop ends at the first edge that carries no data.
        while (true) {
            edge = (Edge)call.InPrev;

            boolean isDouble;
            int slot_size;
            if (edge.hasFormat(SingleDataEdge)) {
                isDouble  = false;
                slot_size = 1;
            } else if (edge.hasFormat(DoubleDataEdge)) {
                isDouble  = true;
                slot_size = 2;
            } else {
                break;
            }

            boolean recopy = false;

            node = edge.getFrom();
            if (node instanceof Cmd1Node) {
                Cmd1Node load = (Cmd1Node)node;
                int ld_op =  load.opcode;
                // iload, fload, aload / lload, dload of the same slot
                if (load.add_opcode1 == slot_num)
                    if ((!isDouble && ((ld_op == 21) ||
                                       (ld_op == 25) ||
                                       (ld_op == 23))) ||
                        (isDouble  && ((ld_op == 22) || (ld_op == 24))))
                        recopy = true;
            }

            // An argument that only reloads its own slot needs no store; the load also goes, with
            // its memory chain bridged, once no other data edge leaves it.
            if (recopy) {
                melnovia.disconnect(edge);
                if (((!isDouble && (node.getOutEdge(SingleDataEdge) == null)) || 
                     ( isDouble && (node.getOutEdge(DoubleDataEdge) == null)))) {
                    melnovia.reconnectTo(node.getInEdge(GlobalMemoryEdge), 
                                        node.getOutEdge(GlobalMemoryEdge).getTo());
                    melnovia.deleteNode(node);
                }
            } else {
                // Otherwise a store into the slot is put on the memory chain between the call and
                // the store made before it, so the first argument handled sits next to the end
                // node.
                int st_op = ((CGraph)invoke.getMyGraph()).
                            storeFor(invoke,(DFNode)node);
                Node store = melnovia.newCmd(st_op,slot_num);
                melnovia.reconnectTo(edge,store);
                melnovia.reconnectFrom(formal_params,store);
                formal_params = melnovia.connect(call,store,GlobalMemoryEdge);
            }

            slot_num += slot_size;
        }

        // With all arguments handled, the store chain hangs from the call's memory predecessor and
        // the call node is removed.
        melnovia.reconnectFrom(formal_params,call.getInEdge(GlobalMemoryEdge).getFrom());
        melnovia.deleteNode(call);

        melnovia.cleanEdges();
    }

    /**
     * Makes a return of any other value return that value combined with the accumulator; for n *
     * f(n-1) with base case return 1, that block returns res * 1.
     */
    private static final void modifyExprReturn(CNode node) {
        MelnoVia melnovia = node.melnovia;
        Node melnovia_end = melnovia.nodeEnd();

        DuplexList iterator = melnovia_end;
        Node node_iter;
        int opcode;
        // Callers pass only blocks that getReturnType found to hold a data return, which ends this
        // search.
        while (true) {
            iterator = iterator.InPrev;
            node_iter = ((Edge)iterator).getFrom();
            if (node_iter instanceof CmdNode) {
                opcode = ((CmdNode)node_iter).opcode;
                if (Opcode.isDataReturn(opcode))
                    break;
            }
        }

        Node operation_node = melnovia.newCmd(operation);

        int size;
        Node load;
        // The accumulator is read with iload for one-slot returns and lload for the two-slot
        // returns named in getReturnType.
        if ((opcode != 173) && (opcode != 175)) {
            size = 1;
            load = melnovia.newCmd(21,res);
        } else {
            size = 2;
            load = melnovia.newCmd(22,res);
        }

        melnovia.connect(load,operation_node,size);
        melnovia.reconnectTo((Edge)node_iter.InPrev,operation_node);
        melnovia.connect(operation_node,node_iter,size);

        // The accumulator load goes last on the memory chain, just before the end node, after
        // every store the block makes.
        Edge formal_par = melnovia_end.getInEdge(GlobalMemoryEdge);
        melnovia.reconnectTo(formal_par,load);
        melnovia.connect(load,melnovia_end,GlobalMemoryEdge);

        Edge order = node_iter.getInEdge(OrderEdge);
        if (order != null)
            melnovia.disconnect(order);

        melnovia.cleanEdges();
     }

    /**
     * Turns a block that only returns the recursive call's result into a loop back edge: the stack
     * read and the return it feeds are deleted, the block's jump edge points to begin, and the
     * predecessor's call becomes parameter stores.
     */
    private final static void modifyCallReturn(CNode node) {
        MelnoVia melnovia = node.melnovia;
        Edge    stack_eff = melnovia.nodeEnd().getInEdge(StackEdge);
        CmdNode rd_stack = (CmdNode)stack_eff.getFrom();

        // The width of the stack read selects which data edge leads to the return.
        if (rd_stack.opcode == 16776962)
            melnovia.deleteNode(rd_stack.getOutEdge(SingleDataEdge).getTo());
        else
            melnovia.deleteNode(rd_stack.getOutEdge(DoubleDataEdge).getTo());

        // The stack chain skips the deleted read and runs from its stack predecessor to the end
        // node.
        melnovia.reconnectFrom(stack_eff,rd_stack.prevNode(StackEdge));
        melnovia.deleteNode(rd_stack);
        melnovia.newCmd(167,0);

        melnovia.cleanEdges();

        cgraph.reconnectTo(node.getOutEdge(JumpControlEdge),begin);
        cgraph.connect(node,cgraph.nodeEnd(),SpecialEdge);

        modifyInvoke((CNode)node.getInEdge(FailControlEdge).getFrom());
    }

    /**
     * Keeps the operation with the first stack read as one operand and a load of res as the other,
     * stores the result back into res, and jumps to begin; the second stack read and the return
     * are deleted.
     */
    private static final void modifyOpReturn(CNode node) {
        MelnoVia melnovia = node.melnovia;
        Node melnovia_begin = melnovia.nodeBegin();
        Node melnovia_end = melnovia.nodeEnd();

        CmdNode rd_stack = (CmdNode)melnovia_begin.getOutEdge(StackEdge).getTo();

        int size;
        if (rd_stack.opcode == 16776962)
            size = 1;
        else
            size = 2;

        // size is passed where an edge format is expected, picking the one- or two-slot data edge
        // from the read to the operation.
        Node operation_node = rd_stack.getOutEdge(size).getTo();
        melnovia.deleteNode(operation_node.getOutEdge(size).getTo());
        melnovia.deleteNode(rd_stack.getOutEdge(StackEdge).getTo());

        Node load = (size == 2) ? melnovia.newCmd(22,res)
                                : melnovia.newCmd(21,res);
        Node store = (size == 2) ? melnovia.newCmd(55,res)
                                 : melnovia.newCmd(54,res);

        melnovia.connect(load,operation_node,size);
        melnovia.connect(operation_node,store,size);

        // The memory chain becomes block begin, load of res, store of res, block end, and the new
        // goto node is ordered after the store.
        melnovia.reconnectTo(melnovia_begin.getOutEdge(GlobalMemoryEdge),load);
        melnovia.connect(load,store,GlobalMemoryEdge);
        melnovia.connect(store,melnovia_end,GlobalMemoryEdge);

        Node goto_node = melnovia.newCmd(167,0);
        melnovia.connect(store,goto_node,OrderEdge);

        melnovia.cleanEdges();

        // The block's jump edge now leads to the first block, closing the loop.
        cgraph.reconnectTo(node.getOutEdge(JumpControlEdge),begin);

        modifyInvoke((CNode)node.getInEdge(FailControlEdge).getFrom());
    }

    /**
     * Local slot of the accumulator, allocated in runCGraph only when an operation was agreed on.
     */
    private static int res;

    /**
     * Loop target: the block that the graph begin's fall-through edge leads to, read before any
     * rewrite.
     */
    private static Node begin;

    /**
     * Blocks grouped by return kind, filled during classification and emptied at the start of each
     * run.
     */
    private static Vector expr_blocks = new Vector();
    private static Vector call_blocks = new Vector();
    private static Vector op_blocks   = new Vector();

    /**
     * Returns true when at least one call-return or operation-return block was rewritten.
     */
    public final static boolean runCGraph(ClassFile cf,CGraph base) {
        RecurseToLoop.cf = cf;
        cgraph = base;
        base_info = base.getMethodInfo();
        Node cgraph_begin = base.nodeBegin();
        Node cgraph_end = base.nodeEnd();

        // 1. recognize

        int ret_size = base_info.getReturnSize();
        // Methods that return nothing are left unchanged.
        if (ret_size == 0)
            return false;

        if (base_info.isStatic())
            isVirtual = false;
        else {
            // Look for a store into local 0 ("this") in each block.
            isVirtual = true;
            DuplexList iterator = cgraph_begin;
            while ((iterator = iterator.OutNext) != cgraph_begin) {
                Node node = ((Edge)iterator).getTo();
                if (node == cgraph_end)
                    continue;
                MelnoVia melnovia = ((CNode)node).melnovia;
                Node end = melnovia.nodeEnd();
                node = melnovia.nodeBegin();
                while ((node = node.getOutEdge(GlobalMemoryEdge).getTo()) != end) {
                    if (!(node instanceof Cmd1Node))
                        continue;
                    Cmd1Node store = (Cmd1Node)node;
                    if (Opcode.isLocalVarStore(store.opcode) &&
                        (store.add_opcode1 == 0))
                        break;
                }
            }
        }

        // Reset before classification because getReturnType reads and updates it for each block.
        operation = 0;
        CNode blk;
        expr_blocks.removeAllElements();
        call_blocks.removeAllElements();
        op_blocks.removeAllElements();
        Node node;
        DuplexList iterator = cgraph_begin;
        while ((iterator = iterator.OutNext) != cgraph_begin) {
            node = ((Edge)iterator).getTo();
            if (node == cgraph_end)
                continue;
            blk = (CNode)node;
            switch (getReturnType(blk)) {
            case EXPR_RETURN:
                expr_blocks.addElement(node); break;
            case CALL_RETURN:
                call_blocks.addElement(node); break;
            case OP_RETURN:
                op_blocks.addElement(node); break;
            }
        }

        // No rewrite has happened yet, so returning here leaves the graph unchanged.
        Edge edge = cgraph_begin.getOutEdge(FailControlEdge);
        if (edge==null) return false;
        begin = edge.getTo();
        // Call-return blocks need no accumulator and are rewritten whatever operation holds.
        int size = call_blocks.size();
        for (int i = 0;i < size;i++)
            modifyCallReturn((CNode) call_blocks.elementAt(i));

        int count_calls = size;

        // The accumulator path runs only when operation holds one opcode; at 0 or -1 the
        // expression and operation blocks stay as they are.
        if (operation > 0) {
            res = base.getNewLocal(ret_size);
            // The new block sits between the graph begin and the old first block, so res is set
            // once on entry while the loop jumps to begin skip it.
            Node pre_node = base.newNode(base.getFreePC());
            base.connect(pre_node,begin,FailControlEdge);
            base.reconnectTo(edge,pre_node);
            base.connect(cgraph_begin,begin,SpecialEdge);
            
            MelnoVia melnovia = ((CNode)pre_node).melnovia = new BBlock(cf);
            Node base_value;
            // Example: for int multiply the new block stores the int constant 1 into res; a
            // two-slot result stores the long start value.
            if (ret_size==1) {
                base_value = melnovia.newConst((int)getStartValue(operation));
                node = melnovia.newCmd(54,res);
                melnovia.connect(base_value,node,SingleDataEdge);
            }
            else {
                base_value = melnovia.newConst(getStartValue(operation));
                node = melnovia.newCmd(55,res);
                melnovia.connect(base_value,node,DoubleDataEdge);
            }
            melnovia.connect(melnovia.nodeBegin(),node,GlobalMemoryEdge);
            melnovia.connect(node,melnovia.nodeEnd(),GlobalMemoryEdge);
            melnovia.cleanEdges();

            // Every other returning block now returns its value combined with res, and each
            // operation block accumulates into res and jumps back.
            size = expr_blocks.size();
            for (int i = 0;i < size;i++)
                modifyExprReturn((CNode) expr_blocks.elementAt(i));

            size = op_blocks.size();
            for (int i = 0;i < size;i++)
                modifyOpReturn((CNode) op_blocks.elementAt(i));

            // Operation blocks count toward the rewrites reported by the result.
            count_calls += size;
        }

        return (count_calls != 0);
    }
}
