/*
 * Base class for passes over a whole method's control flow graph. The constructor snapshots the
 * graph's nodes and variable counts. processCFG visits the blocks targeted by cfg_begin's out
 * edges, calling initBase and then the processCNode hook for each, and returns OptimizationInfo's
 * flag. Variables share one index space: static globals first, then dynamic globals, then locals
 * shifted by nGlobalObjects. reads and writes map commands into that space, the creation methods
 * map it back to bytecode, and insertCondition uses them to splice a test block onto an edge.
 */
package Optimizations;

import BBlock.BBlock;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;
import MelnoVia.ConstMelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import java.util.Vector;

/**
 * Instances of subclasses of this class optimize code in a CGraph.
 * In other words, the optimizations are global.
 * There are 2 important Graphs for global optimization:
 * The Control flow Graph (CGraph) called it cfGraph
 * The Node inside the CGraph: the CNode called cNode, which contain the BBlock (a MelnoVia for basic Block optimization)
 *
 */
public abstract class GlobalOptimizations {

    /**
     * control flow graph being optimized
     */
    public CGraph
            cfGraph = null;
    /**
     * processCFG starts from cfg_begin's out edges and skips any edge leading to cfg_end.
     */
    public Node cfg_begin = null, cfg_end = null;

    /**
     * The current block, its basic-block graph, and that graph's entry and exit; initBase resets
     * all four for each block.
     */
    public CNode baseCNode = null;
    public MelnoVia
            base = null;
    public Node base_begin = null, base_end = null;

    /**
     * nGlobalStaticObjects is the number of static variables of the current method
     * nGlobalObjects - nGlobalStaticObjects is the number of dynamic variables of the current method
     * nLocals is the number of locals (variables on stack) of the current method
     * nObjects is the total number of variables of the current method
     * Note that nGlobalStaticObjects <= nGlobalObjects <= nObjects
     */
    public int
            nGlobalStaticObjects,//number of static variables of the current method
            nGlobalObjects,//number of static and dynamic variables of the current method
            nLocals,//number of locals of the current method
            nObjects = -1;


    /**
     * cpIndex & enIndex are index tables taken from the CFG
     */
    public short[] cpIndex, enIndex;


    /**
     * Snapshot taken in the constructor; blocks added later, such as those from insertCondition,
     * are not in it.
     */
    public CNode cfgNodes[];

    //---------------------------------------- API --------------------------------------
    public GlobalOptimizations(CGraph dfg) {
        cfGraph = dfg;
        cfg_begin = dfg.nodeBegin();
        cfg_end = dfg.nodeEnd();
        Vector nodes = dfg.getAllNodes();
        int
                nBB = nodes.size();
        cfgNodes = new CNode[nBB];
        for (int i = 0; i < nBB; i++)
            cfgNodes[i] = (CNode) nodes.elementAt(i);

        nLocals = dfg.sizeLocal();
        // The high 32 bits give the static count and the low 32 bits the static plus dynamic
        // count. For example, (3L << 32) | 5 means 3 statics, dynamic indices 3 and 4, and locals
        // starting at 5.
        long rslt = dfg.getGlobalObjectsCount();
        nGlobalStaticObjects = (int) (rslt >>> 32);
        nGlobalObjects = (int) (rslt & 0xFFFFFFFF);
        nObjects = nGlobalObjects + nLocals;
        //method specific info
        cpIndex = dfg.cpIndex;
        // cpIndex maps a field-access operand to a variable index, as used by reads and writes;
        // enIndex maps a global index back to the operand emitted by the creation methods.
        enIndex = dfg.enIndex;
    }

    public void initBase(CNode bb) {
        baseCNode = bb;
        base = bb.melnovia;
        base_begin = base.nodeBegin();
        base_end = base.nodeEnd();
    }

    /**
     * Per-block hook, empty here, so processCFG changes nothing unless a subclass overrides it.
     */
    void processCNode(CNode bb) {
    }

    public boolean processCFG() {
        // Reset first so the returned flag reflects only this pass.
        OptimizationInfo.cleanOptFlag(cfGraph);
        // Walks the out-edge list backwards via OutPrev until it wraps round to cfg_begin.
        for (DuplexList it = cfg_begin.OutPrev; it != cfg_begin; it = it.OutPrev) {
            Node nn = ((Edge) it).getTo();
            if (nn == cfg_end) continue;
            if (!(nn instanceof CNode)) {
                BCOOut.warning("GlobalOptimizations: not a CNode in CGraph");
                continue;
            }
            CNode bb = (CNode) nn;
            initBase(bb);
            processCNode(bb);
        }
        return OptimizationInfo.optFlag;
    }

    ///////////////////////////////////////////// supporting functions
    public boolean isDynamic(int i) {
        // True only for indices in [nGlobalStaticObjects, nGlobalObjects); with 3 statics and 5
        // globals, only 3 and 4 qualify.
        if ((i < nGlobalObjects) && (i >= nGlobalStaticObjects))
            return true;
        else return false;
    }

    public static int cmdOpcode(Node node) {
        return (node instanceof CmdNode) ? ((CmdNode) node).opcode : -1;
    }

    /**
     * Returns the raw local slot, not shifted by nGlobalObjects, or -1 for anything but a
     * one-operand local load; indOfStore does the same for local stores.
     */
    public static int indOfLoad(Node node) {
        if (!(node instanceof Cmd1Node)) return -1;
        Cmd1Node load = (Cmd1Node) node;
        if (!Opcode.isLocalLoad(load.opcode)) return -1;
        return load.add_opcode1;
    }

    public static int indOfStore(Node node) {
        if (!(node instanceof Cmd1Node)) return -1;
        Cmd1Node load = (Cmd1Node) node;
        if (!Opcode.isLocalStore(load.opcode)) return -1;
        return load.add_opcode1;
    }

    /**
     * Returns the variable indices written by the command, or null.
     */
    public int[] writes(CmdNode opNode) {
        int[] writes = null;
        // Locals are shifted by nGlobalObjects, two-slot formats write two consecutive indices,
        // globals go through cpIndex, and other destination types give null. With nGlobalObjects =
        // 5, a double-format local dest 2 gives {7, 8}.
        switch (opNode.getDestType()) {
            case ConstMelnoVia.LocalDestType:
                // semantic: case for
                // -------------------------
                // ISTORE: iinc-ind
                int wr = opNode.getDest();
                switch (opNode.getDestFormat()) {
                    case ConstMelnoVia.SingleDestFormat:
                        writes = new int[1];
                        writes[0] = nGlobalObjects + wr;
                        break;
                    case ConstMelnoVia.DoubleDestFormat:
                        writes = new int[2];
                        writes[0] = nGlobalObjects + wr;
                        writes[1] = nGlobalObjects + wr + 1;
                        break;
                    default:
                        throw new RuntimeException("Illegal dest");
                }
                break;
            case ConstMelnoVia.DynamicGlobalDestType:
            case ConstMelnoVia.StaticGlobalDestType:
                writes = new int[1];
                writes[0] = cpIndex[opNode.getDest()];
                break;
            default:
                break;
        }
        return writes;
    }

    public int[] reads(Cmd1Node cmdNode) {
        int[] reads = null;
        // Same mapping, chosen by opcode: LLOAD and DLOAD also read the next index, GETSTATIC and
        // GETFIELD go through cpIndex, and other opcodes give null. With nGlobalObjects = 5, LLOAD
        // 3 gives {8, 9}.
        switch (cmdNode.opcode) {
            case 0x84:
                // IINC
            case 0xA9:
                // RET
            case 0xFFFF0D:
            case 0xFFFF0E:
                // byte-ind
                reads = new int[1];
                reads[0] = nGlobalObjects + cmdNode.add_opcode1;
                break;
            case 0x15:
            // ILOAD
            case 0x17:
            // FLOAD
            case 0x19:
                // ALOAD
                reads = new int[1];
                reads[0] = nGlobalObjects + cmdNode.add_opcode1;
                break;
            case 0x16:
            // LLOAD
            case 0x18:
                // DLOAD
                reads = new int[2];
                reads[0] = nGlobalObjects + cmdNode.add_opcode1;
                reads[1] = reads[0] + 1;
                break;
            case 0xB2:
                // GETSTATIC
            case 0xB4:
                // GETFIELD
                reads = new int[1];
                reads[0] = cpIndex[cmdNode.add_opcode1];
                break;
            default:
                break;
        }
        return reads;
    }


    public boolean areEqual(int[] i_writes, int[] j_writes) {
        // Two nulls count as unequal, and order matters, so {7, 8} differs from {8, 7}.
        if ((i_writes == null) || (j_writes == null))
            return false;
        if (i_writes.length != j_writes.length)
            return false;
        for (int i = 0; i < i_writes.length; i++)
            if (i_writes[i] != j_writes[i]) return false;
        return true;
    }

    ///////////////////////////// Creation Methods ///////////////////////////////////
    public DFNode createOperation(MelnoVia graph, int opcode, SemiConst src1, SemiConst src2) {
        // The source loads are appended and wired to the new command, src1 first; the command
        // itself is returned without being appended.
        DFNode rslt = (DFNode) graph.newCmd(opcode);
        DFNode
                s1 = createLoadNode(graph, src1),
                s2 = createLoadNode(graph, src2);
        graph.insertToEnd(s1);
        graph.insertToEnd(s2);
        graph.connect(s1, rslt, ConstMelnoVia.SingleDataEdge);
        graph.connect(s2, rslt, ConstMelnoVia.SingleDataEdge);
        return rslt;
    }


    /**
     * Only adds the two data edges; nothing is appended to graph.
     */
    public DFNode createOperation(MelnoVia graph, int opcode, DFNode src1, DFNode src2) {
        DFNode rslt = (DFNode) graph.newCmd(opcode);
        graph.connect(src1, rslt, ConstMelnoVia.SingleDataEdge);
        graph.connect(src2, rslt, ConstMelnoVia.SingleDataEdge);
        return rslt;
    }

    public DFNode createLoadNode(MelnoVia graph, SemiConst var) {
        DFNode rslt;
        // Constants become constant nodes; otherwise var.i is an index in the shared space. No
        // node is appended here.
        if (var.isConst()) {
            rslt = (DFNode) graph.newConst(var.i);
        } else {
            if ((var.i < nGlobalObjects)) {
                // static
                BCOOut.println("!!!!!!!!!!!!!!!!!!");
                // Dynamic globals get no load, and null is returned.
                if (var.i >= nGlobalStaticObjects) return null;
                // Statics load via GETSTATIC of enIndex[var.i], and locals via ILOAD of the
                // shifted-back slot; for example, index 7 with 5 globals loads slot 2.
                Cmd1Node ld = (Cmd1Node) graph.newCmd(0xB2 /* GETSTATIC */, enIndex[var.i]);
                ld.OutFormat = 1;
                rslt = ld;
            } else {
                // dynamic
                rslt = (DFNode) graph.newCmd(0x15, var.i - nGlobalObjects);
            }
        }
        return rslt;
    }

    public DFNode createStoreNode(MelnoVia graph, SemiConst var) {
        DFNode rslt;
        if (var.isConst())
            throw new RuntimeException("Attemp to make a store to a const");
        // Unlike loads, dynamic globals are handled here with PUTFIELD, and the store is appended
        // to graph.
        if (var.i < nGlobalObjects) {
            // static
            if (var.i < nGlobalStaticObjects)
                rslt = (DFNode) graph.newCmd(0xB3 /* PUTSTATIC */, enIndex[var.i]);
            else
                rslt = (DFNode) graph.newCmd(0xB5 /* PUTFIELD */, enIndex[var.i]);
        } else {
            // dynamic
            rslt = (DFNode) graph.newCmd(0x36, var.i - nGlobalObjects);
        }
        graph.insertToEnd(rslt);
        return rslt;
    }

    /**
     * Builds c * var i + d with IMUL and IADD. It drops the product if c is zero, the multiply if
     * c is one, and the add if d is zero; if nothing is left, the result is constant 0. For i = 7,
     * c = 3, d = 2 with 5 globals, this gives IADD(IMUL(ILOAD 2, 3), 2).
     */
    public DFNode genTriple(MelnoVia bb, Triple triple) {
        DFNode rslt = null;
        if (!triple.c.isZero()) {
            rslt = createLoadNode(bb, new SemiConst(triple.i, SemiConst.INVAR));
            if (!triple.c.isUnit())
                rslt = createOperation(bb, 0x68, // IMUL
                        rslt, createLoadNode(bb, triple.c));
        }
        if (!triple.d.isZero()) {
            DFNode d = createLoadNode(bb, triple.d);
            if (rslt != null)
                rslt = createOperation(bb, 0x60, rslt, d);
            else
                rslt = d;
        }
        if (rslt == null)
            rslt = (DFNode) bb.newConst(0);
        return rslt;
    }

    /**
     * Same as above, but the c and d coefficients are applied to j instead of variable triple.i.
     */
    public DFNode genTriple(MelnoVia bb, Triple triple, SemiConst j) {
        DFNode rslt = null;
        if (!triple.c.isZero()) {
            rslt = createLoadNode(bb, j);
            if (!triple.c.isUnit())
                rslt = createOperation(bb, 0x68, // IMUL
                        rslt, createLoadNode(bb, triple.c));
        }
        if (!triple.d.isZero()) {
            DFNode d = createLoadNode(bb, triple.d);
            if (rslt != null)
                rslt = createOperation(bb, 0x60, rslt, d);
            else
                rslt = d;
        }
        if (rslt == null)
            rslt = (DFNode) bb.newConst(0);
        return rslt;
    }

    /**
     * Afterwards from leads to cond, which branches with ifOp on t1 and t2 to alt and otherwise
     * falls through to to. An edge from -> to must exist, because the search below stops only when
     * it finds one.
     */
    public CNode insertCondition(CNode from, CNode to, Triple t1, int ifOp, Triple t2, CNode alt) {
        CNode cond = cfGraph.newNode(cfGraph.getFreePC());
        MelnoVia bb = cond.melnovia = new BBlock(cfGraph.classFile);
        // The new block gets a global memory edge from its entry to its exit before any commands
        // are built.
        bb.connect(bb.nodeBegin(), bb.nodeEnd(), ConstMelnoVia.GlobalMemoryEdge);
        DFNode
                d1 = genTriple(bb, t1),
                d2 = genTriple(bb, t2);
        DFNode ifNode = (DFNode) bb.newCmd(ifOp, alt.begin_pc);
        bb.connect(d1, ifNode, ConstMelnoVia.SingleDataEdge);
        bb.connect(d2, ifNode, ConstMelnoVia.SingleDataEdge);

        // connect cond
        DuplexList it = from.OutNext;
        Edge e;
        do {
            e = (Edge) it;
            it = it.OutNext;
        } while (e.getTo() != to);
        cfGraph.reconnectTo(e, cond);
        // After redirecting, a jump edge's command in from must name cond's pc instead of to's.
        if (e.hasFormat(ConstCGraph.JumpControlEdge)) {
            MelnoVia ex = from.melnovia;
            ex.getJumpNode().add_opcode1 = cond.begin_pc;
        }
        cfGraph.connect(cond, alt, ConstCGraph.JumpControlEdge);
        cfGraph.connect(cond, to, ConstCGraph.FailControlEdge);
        // retarget the goto of the source block to the condition
        Cmd1Node goNode = from.melnovia.getJumpNode();
        // Any goto ending from is pointed at cond as well, whatever format the edge had.
        if (goNode.opcode == 0xA7 /* goto */)
            goNode.add_opcode1 = cond.begin_pc;
        return cond;
    }
}
