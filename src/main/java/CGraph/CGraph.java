/*
 * Builds a method's control-flow graph of basic blocks (CNode), each holding its own data-flow
 * block in melnovia, lets optimizations reshape it, and writes it back as class-file code. Blocks
 * live both in the graph and in the binary tree bt, which is looked up by pc; newNode, split,
 * deleteNode and the copy methods update both together. connect, smartConnect and reconnectTo
 * change edges and also patch the jump operands inside the blocks, so the bytecode stays
 * consistent with the edges. genCode orders blocks so fall-through successors are adjacent, emits
 * each block and its catch-table entries, then sets max locals and max stack. The local-slot
 * counters are shared between block code generation (getNewTmpLocal) and genCode, which resets
 * them per block with initLocal.
 */
package CGraph;

import BBlock.BBlock;

import RalvoTec.StackAnalysis;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.CmdnNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Graph;
import Graph.Node;

import CalviVex.LTNode;
import CalviVex.LTPseudoNode;

import Opcode.Opcode;
import Opcode.instructions;

import Optimizations.BCOOut;
import Optimizations.ConditionalOptimizations;
import Optimizations.DeadCode;
import Optimizations.LocalsAllocator;
import Optimizations.PeepholeOptimizations;

import Utils.Action;
import Utils.BTreeElem;
import Utils.BinaryTree;
import Utils.BitSet;
import Utils.CodeUtils;
import Utils.IntegerVector;

import bco.BCO;

import classfile.jas.Catchtable;
import classfile.jas.ClassCP;
import classfile.jas.ClassEnv;
import classfile.jas.CodeAttr;
import classfile.jas.ExceptAttr;
import classfile.jas.Label;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ExceptionsAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.classfile.Trash;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import options.Options;

/**
 * Control-flow graph of one method; Begin and End are the artificial entry and exit nodes
 * inherited from Graph.
 */
public class CGraph extends Graph implements ConstCGraph, ConstMelnoVia, instructions
{

    public ClassFile 	classFile;
    public Method  	MethodInfo;
    /**
     * Every CNode of the graph, ordered so that min, max, next and search work by pc; getFreePC
     * reads its maximum.
     */
    BinaryTree 		bt     = new BinaryTree();
    /**
     * Filled by genStoreCollection from every block in the tree.
     */
    public StoreCollection	stores = new StoreCollection();
    /**
     * Created in genCode only when the JSR option is set.
     */
    private Hashtable	JSR;
    public static Options	m_options;
    public int		oldLocals = 0;
    public int		newLocals = 0;

    /**
     * Successor in tree (pc) order, not a graph successor; null past the last block.
     */
    public final CNode getNext(CNode cnode)
    {
        return (CNode)bt.next(cnode);
    }

    /**
     * The block reached from Begin by its fall-through edge; null when that target is not a CNode,
     * for example End in an empty graph.
     */
    public final CNode firstCNode()
    {
        Node nd = Begin.nextNode(FailControlEdge);
        if(nd instanceof CNode)
            return (CNode)nd;
        return null;
    }

    /**
     * After the base class copies the nodes, each copy is given a one-pc range above the current
     * maximum so it gets its own key in the tree. getFreePC is re-read after each insert, so with
     * a maximum end_pc of 40 the copies get 41, 42 and so on.
     */
    public void copySubGraph(Vector v)
    {
        super.copySubGraph(v);
        for(int i = v.size()-1; i >= 0; i--)
        {
            CNode cv = ((CNode)v.elementAt(i)),
                  out = ((CNode)cv.Ncopy);
            out.begin_pc = getFreePC();
            out.end_pc = out.begin_pc;
            bt.insert(out);
        }
    }

    /**
     * Duplicates a loop body and returns it as a new LTNode. The first pass creates one copy per
     * node and registers it; the second pass rebuilds edges, where an in-edge whose source was
     * copied becomes an edge between the two copies, and an out-edge to a node outside the loop is
     * repeated from the copy to that same outside node. Each internal edge is therefore created
     * once, from the in-edge side.
     */
    public final LTNode loopCopy(final  LTNode u)
    {
        final LTNode n = new LTNode();
        // Clears Ncopy on all nodes, so a non-null Ncopy in the second pass means the node belongs
        // to this loop.
        nullcopy();
        u.LCopy = n;
        u.nodes.forEachElement(new Action()
        {
            public void doWith(Object a)
            {
                CNode oCNode = (CNode)a,
                      nCNode = (CNode)oCNode.copy();

                // The original nodes are marked isCondCode once they have a copy.
                oCNode.isCondCode = true;
                newNode(nCNode);
                n.nodes.insert(nCNode);
                // Gives the copy a fresh single pc before tree insertion, like copySubGraph.
                nCNode.begin_pc = nCNode.end_pc = getFreePC();
                bt.insert(nCNode);
            }
        });
        u.nodes.forEachElement(new Action()
        {
            public void doWith(Object a)
            {
                CNode oCNode = (CNode)a, newCNode = (CNode)oCNode.Ncopy;

                for(DuplexList dl = oCNode.InPrev; dl != oCNode; dl = dl.InPrev)
                {
                    Edge fe = (Edge)dl;

                    if(fe.getFrom().Ncopy != null)
                        smartConnect(fe.getFrom().Ncopy, newCNode, fe.getFormat());
                }

                for(DuplexList dl = oCNode.OutPrev; dl != oCNode; dl = dl.OutPrev)
                {
                    Edge fe = (Edge)dl;

                    if(fe.getTo().Ncopy == null)
                        smartConnect(newCNode, fe.getTo(), fe.getFormat());
                }
            }
        });
        // The copy shares the original's back edges, induction variables, array info and preheader
        // objects rather than getting new ones.
        n.head = (CNode)u.head.Ncopy;
        n.back_edges = u.back_edges;
        n.vInductionVariables = u.vInductionVariables;
        n.vArrayInfo = u.vArrayInfo;
        n.preheader = u.preheader;

        // Each fall-through exit of the original loop is routed through a new block holding only a
        // goto (167) to the same target, so that exit is reached by a jump and no longer needs its
        // target to come right after the loop.
        for(int i = 0; i < u.out.size(); i++)
        {
            Edge  edExit = (Edge)u.out.elementAt(i);

            if(edExit.hasFormat(FailControlEdge))
            {
                CNode ndGoto = newNode(getFreePC());
                BBlock melnovia = new BBlock(classFile);
                ndGoto.melnovia = melnovia;
                melnovia.connect(melnovia.nodeBegin(), melnovia.nodeEnd(), GlobalMemoryEdge);
                // The goto operand starts as 0; smartConnect with the jump format then asks the
                // block to change its jump pc to the target's begin_pc.
                melnovia.newCmd(167, 0);
                smartConnect(ndGoto, edExit.getTo(), JumpControlEdge);
                // Redirects the original exit edge into the goto block; reconnectTo also drops any
                // special edge from the loop node to the goto block.
                reconnectTo(edExit, ndGoto);
            }
        }
        return n;
    }

    /**
     * Copies the loop and makes the preheader choose between the original and the copy through a
     * condition inserted by ConditionalOptimizations.
     */
    public final LTNode loopCopyCC(final  LTNode u)
    {
        LTNode n = loopCopy(u);
        Edge  edFromPrhdr = u.preheader.getOutEdge(JumpControlEdge);

        // Preheader without a jump edge: the condition is appended to it and jumps to the copy's
        // head, while its existing fall-through still enters the original loop.
        if(edFromPrhdr == null)
        {
            ConditionalOptimizations.insertCondition(u.preheader.melnovia, 0);
            smartConnect(u.preheader, n.head, JumpControlEdge);
        }
        else
        {
            Cmd1Node ndJump = u.preheader.melnovia.getJumpNode();

            // Preheader ending in goto (167): the goto moves into a new block placed on the
            // preheader's fall-through path, which frees the preheader's end for the condition.
            // The new block then serves as the loop's preheader.
            if(ndJump.opcode == 167)
            {
                u.preheader.melnovia.deleteNode(ndJump);
                CNode ndPreheader = newNode(getFreePC());
                BBlock melnovia = new BBlock(classFile);
                ndPreheader.melnovia = melnovia;
                melnovia.connect(melnovia.nodeBegin(), melnovia.nodeEnd(), GlobalMemoryEdge);
                melnovia.newCmd(167, u.head.begin_pc);
                connect(ndPreheader, u.head, JumpControlEdge);
                // The preheader's old edge to the head is removed first, so the head is entered
                // only from the new goto block.
                disconnect(u.preheader, u.head);
                connect(u.preheader, ndPreheader, FailControlEdge);
                ConditionalOptimizations.insertCondition(u.preheader.melnovia, 0);
                smartConnect(u.preheader, n.head, JumpControlEdge);
                u.preheader = ndPreheader;
            }
            else
                BCOOut.println("Feature not implemented");
        }
        return n;
    }

    public final CNode getPrev(CNode cnode)
    {
        return (CNode)bt.prev(cnode);
    }

    public final CNode getMax()
    {
        return (CNode)bt.max();
    }

    public final CNode getMin()
    {
        return (CNode)bt.min();
    }

    /**
     * SizeLocal is the count of permanent local slots, MaxLocal the highest slot count seen,
     * CurLocal the next temporary slot while one block is generated.
     */
    private int		SizeLocal = 0;
    private int		MaxLocal = 0;
    private int		CurLocal = 0;

    public final int sizeLocal()
    {
        return SizeLocal;
    }

    /**
     * Raises MaxLocal along with SizeLocal but never lowers it, so MaxLocal stays the high-water
     * mark even when SizeLocal shrinks.
     */
    public final void sizeLocal(int n)
    {
        SizeLocal = n;
        if (SizeLocal > MaxLocal)
            MaxLocal = SizeLocal;
    }

    /**
     * Called before each block is generated, so temporaries from getNewTmpLocal restart right
     * after the permanent slots and are reused from block to block.
     */
    public final void initLocal()
    {
        if (SizeLocal > MaxLocal)
            MaxLocal = SizeLocal;
        CurLocal = SizeLocal;
    }

    /**
     * Highest temporary slot count that must be kept as permanent; reInitLocal folds it into
     * SizeLocal.
     */
    private int		SizeLocalNew = 0;

    public final int sizeLocalNew()
    {
        return SizeLocalNew;
    }

    public final void reInitLocal()
    {
        if (SizeLocalNew > SizeLocal)
            SizeLocal = SizeLocalNew;
    }


    /**
     * Reserves n permanent slots at the top; with SizeLocal 5 and n 2 it returns 5 and leaves
     * SizeLocal at 7.
     */
    public final int getNewLocal(int n)
    {
        int res = sizeLocal();
        sizeLocal(res+n);
        return res;
    }

    /**
     * Counts the local slots the generated code really uses: the highest slot touched by any load
     * or store plus one. Two-slot loads and stores also mark the next slot, so a long kept at slot
     * 3 gives a result of 5.
     */
    public final int getNewLocalSize()
    {
        int res = 0;

        // Run first so forced temporaries are counted in SizeLocal, although the returned value
        // comes only from the instruction scan.
        reInitLocal();

        java.util.BitSet 	newLocals = new java.util.BitSet();

        // Walks the blocks that are direct targets of Begin's out-edges and reads each block's
        // CodeArray from the end.
        for(DuplexList ndFirst = Begin; (ndFirst = ndFirst.OutNext) != Begin;)
        {
            Node ndCur = ((Edge)ndFirst).getTo();

            if(ndCur == End) continue;
            MelnoVia melnovia = ((CNode)ndCur).melnovia;
            Vector CodeArray = melnovia.CodeArray;

            for(int i = CodeArray.size()-1; i >= 0;)
            {
                ndCur = (DFNode)CodeArray.elementAt(i--);

                if( !(ndCur instanceof CmdNode) )
                    continue;

                int opcode = ((CmdNode)ndCur).opcode;

                // Commands flagged by WasntInGraph are skipped, so their local indices are not
                // counted.
                if(Opcode.WasntInGraph(opcode)) continue;

                if(Opcode.isLocalLoad(opcode) || Opcode.isLocalStore(opcode))
                {
                    int localInd = ((Cmd1Node)ndCur).add_opcode1;
                    newLocals.set(localInd);
                    if(!Opcode.isSingleLoad(opcode) && !Opcode.isSingleStore(opcode))
                        newLocals.set(localInd+1);
                }
            }
        }
        // BitSet.length is the highest set bit plus one, or 0 if no local is used.
        res = newLocals.length();
        return res;
    }

    private boolean	wasHardDup = false;

    /**
     * Hands out n temporary slots starting at CurLocal. Until a call passes bForce true,
     * SizeLocalNew just follows CurLocal; once one has, later calls only raise it. With CurLocal 4
     * and n 2 the result is 4 and CurLocal becomes 6.
     */
    public final int getNewTmpLocal(int n, boolean bForce)
    {
        int res = CurLocal;
        CurLocal+=n;

        if(!wasHardDup)
        {
            SizeLocalNew = CurLocal;
            wasHardDup = bForce;
        }
        else
        {
            if(CurLocal > SizeLocalNew)
                SizeLocalNew = CurLocal;
        }
        // Temporaries count toward the method's maximum locals as well.
        if(maxLocal() < CurLocal) maxLocal(CurLocal);

        return res;
    }

    public final void maxLocal(int n)
    {
        MaxLocal = n;
    }

    public final int maxLocal()
    {
        return MaxLocal;
    }

    public final Method getMethodInfo()
    {
        return MethodInfo;
    }

    /**
     * Numbers the nodes first, because the classification below compares n_number values.
     */
    public void colorEdges()
    {
        nm_Numeration();
        colorEdges(nodeEnd(), getFreeColor());
    }
    /**
     * Walks backward from End. A non-special in-edge whose source has a smaller n_number is marked
     * straight, any other is marked as a back edge. The color test makes each node visited once.
     */
    private void colorEdges(Node n, int color)
    {
        if(n.color == color) return;
        n.color = color;
        BCOOut.println("colorEdges("+n+", "+color+")");
        int num = n.n_number;
        for(DuplexList dl = n.InNext; dl != n; dl = dl.InNext)
        {
            BCOOut.println("list="+dl);
            if(!((Edge)dl).hasFormat(SpecialEdge))
            {
                CEdge ce = (CEdge)dl;
                if(ce.getFrom().n_number < num)
                    ce.type = StraightTypeEdge;
                else
                {
                    ce.type = BackTypeEdge;
                    BCOOut.println("BackTypeEdge");
                }
            }

            colorEdges(((Edge)dl).getFrom(), color);
        }
    }

    protected CGraph() {}

    /**
     * Begin and End are named after the method's name and descriptor. The starting local count is
     * the code attribute's max_locals, or 0 for a method without code.
     */
    CGraph(Method mi)
    {
        super("Begin "+mi.getName()+mi.getDescriptor(), "End "+mi.getName()+mi.getDescriptor());
        MethodInfo = mi;

        if(mi.getCodeAttr() != null)
            sizeLocal(mi.getCodeAttr().getMaxLocals());
        else
            sizeLocal(0);
    }

    private static byte[]  empty_code = new byte[1];

    /**
     * Deletes blocks whose melnovia is empty, one at a time, and rescans from Begin after each
     * removal because the edge lists it walks have changed. The first failed removal ends the
     * method at once, so unreachable handlers are then not removed.
     */
    public final void removeEmptyBasicBlocks()
    {
        boolean Deleted = true;

        while(Deleted)
        {
            DuplexList ndBegin = Begin;

            Deleted = false;

            for(; ndBegin.OutNext != Begin; ndBegin = ndBegin.OutNext)
            {
                Edge ne = (Edge)ndBegin.OutNext;
                Node n = ne.getTo();

                if(n != End)
                {

                    CNode cn = (CNode)n;

                    if(cn.melnovia.isEmpty())
                    {
                        Object res = removeEmptyBasicBlock(cn);

                        if(res == "Done")
                        {
                            Deleted = true;
                            break;
                        }
                        else return;
                    }
                }
            }
        }
        DeadCode.removeUnreachableExceptions(this);
    }

    /**
     * An empty block may have exactly one jump or fall-through successor. Its exception edges are
     * dropped, every incoming edge is redirected to that successor (which also patches jumps into
     * it), and the block is deleted. With no successor or two successors it returns "Error" and
     * leaves the graph as it is, apart from exception edges already dropped.
     */
    protected final String removeEmptyBasicBlock(CNode cn)
    {
        Node nVal = null;

        for(DuplexList dl = cn.OutNext; dl != cn; )
        {
            Edge e = (Edge)dl;
            // The cursor moves on before the edge may be disconnected, so removing it does not
            // break the walk.
            dl = dl.OutNext;
            if(e.hasFormat(JumpControlEdge) || e.hasFormat(FailControlEdge))
            {
                if(nVal != null)
                {
                    BCOOut.println("ERROR: Control Graph is wrong.Can`t remove empty block ");
                    return "Error";
                }
                nVal = e.getTo();
            }
            else if(e.hasFormat(ExceptionControlEdge)) disconnect(e);
        }

        if(nVal == null)
        {
            BCOOut.println("ERROR: Control Graph is wrong.Can`t remove empty block");
            return "Error";
        }
        // Same order in the in-edge list: advance first, then reconnect, which moves the edge off
        // this node.
        for(DuplexList dl = cn.InNext; dl != cn; )
        {
            Edge e = (Edge)dl;
            dl = dl.InNext;
            reconnectTo(e, nVal);
        }
        deleteNode(cn);
        return "Done";
    }

    /**
     * Backward depth-first walk over in-edges, inserting every CNode it reaches into the tree.
     */
    protected void btreeCreate(Node n, int color)
    {
        if(n.color == color) return;
        n.color = color;
        if(n instanceof CNode)
            bt.insert((CNode)n);
        for(DuplexList dl = n.InNext; dl != n; dl = dl.InNext)
        {
            Edge ne = (Edge)dl;
            btreeCreate(ne.getFrom(), color);
        }
    }

    /**
     * Rebuilds the tree from scratch, so only blocks from which End can be reached are included.
     */
    public final void btreeCreate()
    {
        bt = new BinaryTree();
        btreeCreate(End, getFreeColor());
    }

    /**
     * Probes the tree with a block covering just pc; the match depends on the tree's comparison of
     * CNodes.
     */
    public final CNode search(int pc)
    {
        CNode cn = new CNode(pc, pc);

        return (CNode) bt.search(cn);
    }

    /**
     * Puts a new block between Begin and the old first block on the fall-through path. The old
     * first block is read before the edge is moved, because after the move firstCNode would return
     * the new block.
     */
    public CNode insertInBegin(int begin_pc, int end_pc)
    {
        CNode nd = newNode(begin_pc, end_pc);
        Edge ne = Begin.getOutEdge(FailControlEdge);
        CNode nh = firstCNode();

        reconnectTo(ne, nd);
        connect(nd, nh, FailControlEdge);
        return nd;
    }

    /**
     * Keeps every node attached: a node without in-edges gets a format-4 edge from Begin, one
     * without out-edges gets one to End, and the node goes into the tree. Cast to BTreeElem, so
     * only tree elements may be passed.
     */
    public Node newNode(Node nd)
    {
        if(nd.InNext == nd && nd != Begin)
            new CEdge(Begin, nd, 4);
        if(nd.OutNext == nd && nd != End)
            new CEdge(nd, End, 4);
        bt.insert((BTreeElem)nd);
        return nd;
    }

    public final CNode newNode(int begin_pc, int end_pc)
    {
        CNode nd = new CNode(begin_pc, end_pc);

        newNode(nd);
        return nd;
    }

    public final CNode newNode(int begin_pc)
    {
        return newNode(begin_pc, begin_pc);
    }

    /**
     * Taken out of the tree first, then out of the graph, so the two stay in step.
     */
    public final void deleteNode(CNode nd)
    {
        bt.delete(nd);
        super.deleteNode(nd);
    }

    /**
     * Cuts nd at pc. nd keeps begin_pc..pc-1 and the new block takes pc..old end_pc; a block
     * 10..30 split at 18 becomes 10..17 and 18..30. The out-edges move to the new block, the two
     * parts are joined by fall-through, and special edges from Begin and to End keep both
     * anchored.
     */
    public final CNode split(CNode nd, int pc)
    {
        int end_pc = nd.end_pc;

        nd.end_pc = pc-1;

        CNode nd_i = new CNode(pc, end_pc);

        nd.replace_Out(nd_i);
        connect(Begin, nd_i, SpecialEdge);
        connect(nd, End, SpecialEdge);
        connect(nd, nd_i, FailControlEdge);
        bt.insert(nd_i);
        return nd_i;
    }

    /**
     * Forward depth-first walk from n building a BBlock for each CNode reached.
     */
    private final void genMelnoVia(Node n, int color, byte[] code, ClassFile cf)
    {
        if(n.color == color) return;
        n.color = color;
        if(n instanceof CNode)
        {
            CNode cn = (CNode)n;
            BBlock melnovia = new BBlock("Begin "+cn.toString(ConstLabel),
                                          "End "+cn.toString(ConstLabel));

            cn.melnovia = melnovia;
            melnovia.genMelnoVia(code, cf, cn);
        }
        for(DuplexList dl = n.OutNext; dl != n; dl = dl.OutNext)
        {
            Edge ne = (Edge)dl;
            genMelnoVia(ne.getTo(), color, code, cf);
        }
    }

    /**
     * Builds a BBlock for every block in pc order from the method's bytecode; code stays null for
     * methods without a code attribute.
     */
    public void genMelnoVia() throws IOException
    {
        byte[] code = null;

        if(MethodInfo.getCodeAttr() != null)
            code = MethodInfo.getCodeAttr().getCode();

        ClassFile cf = classFile;

        for(CNode cn = (CNode)bt.min(); cn != null; cn = (CNode)bt.next(cn))
        {
            BBlock melnovia = new BBlock("Begin "+cn.toString(ConstLabel),
                                          "End "+cn.toString(ConstLabel));

            melnovia.genMelnoVia(code, cf, cn);
            cn.melnovia = melnovia;
        }
        // Must come last because IsJsr reads every block's melnovia.
        processFinalyBlocks();
    }

    /**
     * This needs every melnovia to exist, because IsJsr reads them. The fall-through edge after a
     * jsr is replaced by format-1 edges from every ret-holding block reachable from the subroutine
     * to that fall-through block. nodeTo is read before the edge is cut.
     */
    private  final  void    processFinalyBlocks()
    {
        Vector vNodes = getAllOrderNode();

        for(int i = 0; i < vNodes.size(); i++)
        {
            CNode cn = (CNode)vNodes.elementAt(i);

            if(IsJsr(cn))
            {
                final Node nodeTo = cn.nextNode(FailControlEdge);
                disconnect(cn.getOutEdge(FailControlEdge));
                Node nodeFrom = cn.nextNode(JumpControlEdge);
                paintNode(nodeFrom,
                          getFreeColor(),
                          new Action()
                          {
                              public void doWith(Object o)
                              {
                                  CNode nd = (CNode)o;

                                  if(nd.melnovia.hasRetNode())
                                      connect(nd, nodeTo, JumpControlEdge);
                                  return;
                              }
                          }
                          );
            }
        }
    }

    /**
     * Runs GenStoreCollection on every block in the tree, collecting into stores.
     */
    public void genStoreCollection()
    {
        bt.forEachElement(new GenStoreCollection(stores));
    }

    /**
     * When a special edge from→to already exists, it is retyped to format rather than adding a
     * parallel edge. This is how the placeholder edges from newNode and split become real edges.
     */
    public final Edge connect(Node from, Node to, int format)
    {
        for(DuplexList dl = to.InNext;
                dl != to;
                dl = dl.InNext)
        {
            Edge ne = (Edge)dl;

            if(ne.getFrom() == from && ne.hasFormat(SpecialEdge))
            {
                ne.setFormat(format);
                return ne;
            }
        }
        return new CEdge(from, to, format);
    }

    /**
     * For format 1 (jump) into a CNode, asks the source block to retarget its jump to the target's
     * begin_pc before connecting; -1 is passed as the old pc. A non-CNode target skips the patch.
     * A failed patch only prints a warning, and the edge is still added.
     */
    public final Edge smartConnect(Node from, Node to, int format)
    {
        if(format == 1)
        {
            int nOldPC = -1, nNewPC = 0;

            try
            {
                nNewPC = ((CNode)to).begin_pc;
            }
            catch(ClassCastException e)
            {
                return connect(from, to, format);
            }

            if(!((CNode)from).changeJumpPC(nOldPC, nNewPC))
                BCOOut.println("Warning: can't change jump PC in "+from.toString(ConstLabel));
        }
        return connect(from, to, format);
    }

    /**
     * Moves pEdge to end at to and keeps the source's jump instruction in step. Special edges from
     * the same source into the new target are removed first, so no placeholder edge remains next
     * to the real one.
     */
    public final void reconnectTo(Edge pEdge, Node to)
    {
        Node nd_del = pEdge.getFrom();

        // The cursor stays put after a disconnect, because dl.InNext then already names the next
        // edge.
        for(DuplexList dl = to; dl.InNext != to; )
        {
            Edge ne = (Edge)dl.InNext;
            if(ne.getFrom() == nd_del && ne.hasFormat(SpecialEdge))
                disconnect(ne);
            else dl = dl.InNext;
        }

        // Patches only jump edges between CNodes whose source is not an LTPseudoNode.
        if(   pEdge.hasFormat(JumpControlEdge) && nd_del instanceof CNode
                && to instanceof CNode && (pEdge.getTo() instanceof CNode)
                && !(nd_del instanceof LTPseudoNode)
          )
        {
            DFNode jump = ((CNode)nd_del).melnovia.getSpecialNode();
            int	pc_new = ((CNode)to).begin_pc;

            // A single-operand jump takes the new begin_pc directly; switches update only the
            // entries equal to the old target pc.
            if(jump instanceof Cmd1Node)
                ((Cmd1Node)jump).add_opcode1 = pc_new;
            else
            {
                int	pc_del = ((CNode)pEdge.getTo()).begin_pc;

                switch(((CmdnNode)jump).opcode)
                {
                // tableswitch (170): index 0 is the default target, 1 and 2 are the bounds, and
                // jump targets start at index 3.
                case 170:
                    if(((CmdnNode)jump).add_opcode[0] == pc_del)
                        ((CmdnNode)jump).add_opcode[0] = pc_new;

                    for(int i=3; i < ((CmdnNode)jump).add_opcode.length; i++)
                        if(((CmdnNode)jump).add_opcode[i] == pc_del)
                            ((CmdnNode)jump).add_opcode[i] = pc_new;
                    break;
                // lookupswitch (171): index 0 is the default and index 1 the pair count, followed
                // by (match, target) pairs. The targets therefore sit at 2*i+3; with two pairs
                // they are at indices 3 and 5.
                case 171:
                {
                    if(((CmdnNode)jump).add_opcode[0] == pc_del)
                        ((CmdnNode)jump).add_opcode[0] = pc_new;

                    int n = ((CmdnNode)jump).add_opcode[1];

                    for(int i=0; i < n; i++)
                        if(((CmdnNode)jump).add_opcode[2*i+3] == pc_del)
                            ((CmdnNode)jump).add_opcode[2*i+3] =  pc_new;
                }
                break;
                }
            }
        }
        super.reconnectTo(pEdge, to);
    }

    /**
     * For jump edges between CNodes, asks the source block to replace the old target's begin_pc
     * with the new one, then reconnects. Any non-CNode endpoint skips the patch.
     */
    public final void smartReconnectTo( Edge pEdge,Node to)
    {
        if(pEdge.hasFormat(JumpControlEdge))
        {
            int	nOldPC = 0, nNewPC = 0;

            try
            {
                nOldPC = ((CNode)pEdge.getTo()).begin_pc;
                nNewPC = ((CNode)to).begin_pc;
            }
            catch(ClassCastException e)
            {
                reconnectTo(pEdge, to);
                return;
            }

            ((CNode)pEdge.getFrom()).changeJumpPC(nOldPC, nNewPC);
        }
        reconnectTo(pEdge, to);
    }

    /**
     * Depth-first over non-special edges. m_number is preorder and rises from 0. n_number is given
     * on exit and falls 0, -1, -2, so for Begin→A→B, B gets 0, A -1 and Begin -2, and forward
     * edges go from a smaller to a larger n_number.
     */
    protected void nm_Numeration(Node n, int color)
    {
        if(n.color == color) return;
        n.color = color;
        n.m_number = M_number++;
        for(DuplexList dl = n.OutNext;
                dl != n;
                dl = dl.OutNext)
        {
            Edge ne = (Edge)dl;

            if(ne.hasFormat(SpecialEdge)) continue;
            nm_Numeration(ne.getTo(), color);
        }
        n.n_number = N_number--;

    }

    /**
     * Numbers from Begin, first through non-special edges only. A second pass over all of Begin's
     * out-edges then numbers nodes reachable only through special edges; nodes that already have
     * the color are skipped.
     */
    public int nm_Numeration()
    {
        N_number = 0;
        M_number = 0;

        int color = getFreeColor();

        Node n = Begin;

        n.color = color;
        n.m_number = M_number++;

        for(DuplexList dl = n.OutNext;
                dl != n;
                dl = dl.OutNext)
        {
            Edge ne = (Edge)dl;

            if(ne.hasFormat(SpecialEdge)) continue;
            nm_Numeration(ne.getTo(), color);
        }

        for(DuplexList dl = n.OutNext; dl != n; dl = dl.OutNext)
        {
            Edge ne = (Edge)dl;

            nm_Numeration(ne.getTo(), color);
        }
        n.n_number = N_number--;
        // The count of nodes numbered.
        return M_number;
    }

    /**
     * Sets each block's entry stack depth from its predecessors. A block returns early until all
     * of its forward predecessors carry the color; it is then handled by the call coming from the
     * last of them. The early return leaves the color unset so the block can be entered again.
     */
    private final void calculateStack(Node n, int color)
    {
        int CurrentDeltaStack=0;
        boolean IsDeltaStackChanged=false;
        CNode IsDeltaStackChangedNode=null;

        if(n.color == color) return;

        if(n instanceof CNode)
        {
            for(DuplexList dl = n.InNext;
                    dl != n;
                    dl = dl.InNext)
            {
                Edge ne = (Edge)dl;

                // Only edges with from.n_number < to.n_number are forward edges under
                // nm_Numeration. A node is processed once all its forward predecessors carry the
                // current color, and every such predecessor must leave the same depth.
                // A handler's depth does not depend on its predecessor, so a format-8 edge counts
                // even when it is a back edge, as it is when the handler leads round a loop into
                // its own try block.
                if(ne.hasFormat(ExceptionControlEdge) || ne.getFrom().n_number < ne.getTo().n_number)
                {
                    // Exception edges never wait, because a handler always enters with depth 1.
                    if(!ne.hasFormat(ExceptionControlEdge) && ne.getFrom().color != color) return;
                    if(ne.getFrom() instanceof CNode)
                    {
                        if(ne.hasFormat(ExceptionControlEdge))
                        {
                            if(IsDeltaStackChanged && (CurrentDeltaStack != 1))
                            {
                                view();
                                throw new CGraphException("\nCGraphException was thrown while "
                                                          + "CGraph.calculateStack(Node node, int color)" + " because of mismatch between input values of stack in CNode "
                                                          + n + ":\n\t" + "Stack after " + IsDeltaStackChangedNode
                                                          + " is " + CurrentDeltaStack + "\n\tStack after "
                                                          + ne.getFrom() + " is 1\n");
                            }
                            else
                            {
                                ((CNode)n).deltaStack(1);
                                CurrentDeltaStack=1;
                                IsDeltaStackChanged=true;
                                IsDeltaStackChangedNode=(CNode)ne.getFrom();
                            }
                        }
                        else
                        {
                            // The value read is the depth after the predecessor, as the error text
                            // below reports it.
                            int oldDS = ((CNode)ne.getFrom()).deltaStack();

                            if(IsDeltaStackChanged && CurrentDeltaStack!= oldDS || oldDS<0)
                            {
                                view();
                                if(oldDS<0)
                                    throw new CGraphException("\nCGraphException was thrown while "
                                                              + "CGraph.calculateStack(Node node, int color)" + " because of input value"
                                                              + " of stack in CNode "
                                                              + n + " below zero: " + oldDS + "< 0\n");
                                throw new CGraphException("\nCGraphException was thrown while "
                                                          + "CGraph.calculateStack(Node node, int color)" + " because of mismatch between input values of stack in CNode "
                                                          + n + ":\n\t" + "Stack after " + IsDeltaStackChangedNode
                                                          + " is " + CurrentDeltaStack + "\n\tStack after "
                                                          + ne.getFrom() + " is " + oldDS + "\n ");
                            }
                            else
                            {
                                // A non-jump edge leaving a jsr block enters with one less than
                                // the depth after that block.
                                if(!ne.hasFormat(JumpControlEdge) && IsJsr((CNode)ne.getFrom()))
                                    oldDS--;
                                ((CNode)n).deltaStack(oldDS);
                                CurrentDeltaStack=oldDS;
                                IsDeltaStackChanged=true;
                                IsDeltaStackChangedNode=(CNode)ne.getFrom();
                            }
                        }
                    }
                }
            }
        }
        int From_pc, To_pc;
        // Colored only after all checks pass; recursion then follows forward out-edges only, so
        // loops end.
        n.color = color;
        for(DuplexList dl = n.OutNext; dl != n; dl = dl.OutNext)
        {
            Edge ne = (Edge)dl;

            if((ne.getFrom() instanceof CNode)) From_pc =((CNode)ne.getFrom()).begin_pc;
            if((ne.getTo() instanceof CNode)) To_pc = ((CNode)ne.getTo()).begin_pc;

            if(ne.getFrom().n_number < ne.getTo().n_number)
                calculateStack(ne.getTo(), color);
        }
    }

    /**
     * True only for the exact chain that the comment inside describes; false when the block end
     * has no stack edge.
     */
    private boolean IsJsr(CNode cn)
    {
        Node nd = cn.melnovia.nodeEnd();
        Edge ne = nd.getInEdge(StackEdge);

        if(ne != null)
        {
            Node ndFrom = ne.getFrom();

            // the block ends with a pseudo command fed by a jsr / jsr_w
            if(ndFrom instanceof CmdNode)
                if(((CmdNode)ndFrom).opcode == 16776960)
                {
                    ndFrom = ndFrom.getInEdge(SingleDataEdge).getFrom();
                    if(ndFrom instanceof CmdNode)
                    {
                        int opcode = ((CmdNode)ndFrom).opcode;
                        if(opcode == 168 || opcode == 201)
                            return true;
                    }
                }
        }
        return false;
    }

    /**
     * Extra stack depth added to the computed maximum; setNewInitValueOfStack keeps the largest
     * request, so requests of 3 and then 2 leave 3.
     */
    private int InitValueOfStack = 0;

    public void setNewInitValueOfStack(int arrSize)
    {
        if(arrSize>InitValueOfStack) InitValueOfStack=arrSize;
    }

    /**
     * Numbering must run first, because the forward-edge tests in calculateStack compare n_number.
     * CalculateStack then visits every node and reports the largest depth.
     */
    private final int calculateStack()
    {
        nm_Numeration();
        calculateStack(Begin, getFreeColor());
        final CalculateStack cs = new CalculateStack();
        forEachNode(cs);
        return cs.valueOfStack()+InitValueOfStack;
    }

    public final void printBT()
    {
    }

    static int counter=0;

    /**
     * Emits the method into newclass. Only non-abstract (0x400), non-native (0x100) methods with
     * code get a code attribute. Blocks are generated twice in layout order: genCodeArray first,
     * then the locals count is recomputed from the real loads and stores and, optionally, the
     * locals allocator runs; after that genCode emits the bytes and catch-table entries. A
     * CGraphException writes the graph to err.vcg and is rethrown with the method's name.
     */
    public final void genCode(ClassEnv newclass, ClassFile oldclass)
    {
        BCOOut.println("genCode("+MethodInfo.getName()+MethodInfo.getDescriptor()+")");

        // Runs before any block is generated, so both passes see the folded graph.
        PeepholeOptimizations.iincFolding(this);

        try
        {
            ExceptAttr ex = null;
            CodeAttr code = null;
            ExceptionsAttr ex_old = MethodInfo.getExceptionsAttr();
            int accessflags = Trash.getAccess(MethodInfo);

            if(    (accessflags & 0x400) == 0
                    && (accessflags & 0x100) == 0
                    && MethodInfo.getCodeAttr() != null
              )
            {
                code = new CodeAttr();
                if(BCO.m_options.JSR)
                {
                    JSR = new Hashtable();
                }
                // Fall-through successors come right after their blocks in this order, so
                // fall-through needs no jump.
                Vector allNode = getAllOrderNode2();
                Catchtable ctb = null;
                for(int i=0; i < allNode.size(); i++)
                {
                    CNode p = (CNode)allNode.elementAt(i);
                    try
                    {
                        initLocal();
                        p.genCodeArray(this);
                    }
                    catch(RuntimeException e)
                    {
                        BCOOut.println("Basic block "+p.toString(ConstLabel));
                        throw e;
                    }
                }
                // SizeLocal becomes the slots really used, while MaxLocal, which sets the code
                // attribute's variable size, keeps any higher count seen during generation.
                sizeLocal(getNewLocalSize());
                if(BCO.m_options.LA || BCO.m_options.LA0)
                {
                    LocalsAllocator la = new LocalsAllocator();
                    la.runCGraph(this, BCO.m_options.LA0);
                    // maxLocal is set too, since sizeLocal only ever raises it.
                    maxLocal(la.runCode(this));
                    sizeLocal(maxLocal());
                }

                allNode = getAllOrderNode2();
                for(int i=0; i < allNode.size(); i++)
                {
                    CNode p = (CNode)allNode.elementAt(i);
                    try
                    {
                        initLocal();
                        p.genCode(code, this);
                        // The walk goes from the last out-edge back, and a block's handlers enter
                        // the catch table in that order. The JVM tries catch-table entries in
                        // table order.
                        for(DuplexList dl = p.OutPrev; dl != p; dl = dl.OutPrev)
                        {
                            Edge e = (Edge)dl;
                            if(e.hasFormat(ExceptionControlEdge))
                            {
                                ClassCP catch_type = null;
                                if(((CEdge)e).catch_type != null)
                                {
                                    catch_type = new ClassCP(((CEdge)e).catch_type);
                                }
                                if(ctb == null)
                                {
                                    ctb = new Catchtable();
                                }
                                // The entry covers the block's own label range and points to the
                                // handler block's label.
                                ctb.addEntry(new Label(CodeUtils.getLabel(p.begin_pc), p),
                                             new Label(CodeUtils.getLabelEnd(p.begin_pc), p),
                                             new Label(CodeUtils.getLabel(((CNode)e.getTo()).begin_pc), (CNode)e.getTo()),
                                             catch_type);
                            }
                        }
                        Label lab = new Label(CodeUtils.getLabel(p.begin_pc), p);
                    }
                    catch(RuntimeException e)
                    {
                        BCOOut.println("Basic block "+p.toString(ConstLabel));
                        throw e;
                    }
                }
                code.setCatchtable(ctb);
                code.setVarSize((short)maxLocal());
                // Stack size is computed last, on the graph as it was emitted.
                code.setStackSize((short)calculateStack());
            }

            if(BCO.m_options.JSR && code != null)
                throw new RuntimeException();

            // The declared-exceptions attribute is rebuilt from the class names in the old
            // method's table.
            if(ex_old != null)
            {
                Enumeration excs = ex_old.getExceptionTable();

                ex = new ExceptAttr();
                while(excs.hasMoreElements())
                    ex.addException( new ClassCP(((ClassFileBase)excs.nextElement()).getName()));
            }
            newclass.addMethod((short)accessflags, MethodInfo.getName(), MethodInfo.getDescriptor(), code, ex);
        }
        catch(CGraphException x)
        {
            draw("err.vcg");
            throw new CGraphException("\n\tERROR  in  genCode() of method  \"" + MethodInfo.getName() + MethodInfo.getDescriptor() + "\" :\n"+x);
        }
    }

    /**
     * cpIndex maps a constant-pool index to a dense field number and enIndex maps that number
     * back; -1 marks unused slots. Both are filled by getGlobalObjectsCount.
     */
    public short[]	cpIndex;
    public short[]	enIndex;
    public BitSet	booleanVar;
    public IntegerVector globalWrite;
    public boolean	ralvotec;
    public boolean	codeanalysis;
    public boolean	noExternalCalls;

    /**
     * Numbers every field the method accesses. Static field accesses (178, 179) are numbered first
     * and instance field accesses (180, 181) after them, and the numbers go into cpIndex and
     * enIndex.
     */
    public long getGlobalObjectsCount()
    {
        // A one-element array so the anonymous actions can advance the shared counter.
        final int index[] = {0};
        final BinaryTree bTree = new BinaryTree();
        int cpl = Trash.getConstantPoolLength(classFile);

        // Arrays are reallocated only when the constant-pool length changes; otherwise they are
        // reused and reset to -1.
        if(cpIndex == null || cpIndex.length != cpl)
        {
            cpIndex = new short[cpl];
            enIndex = new short[cpl];
        }
        for(int i = 0; i < cpIndex.length; i++) cpIndex[i] = (short)-1;
        for(int i = 0; i < cpIndex.length; i++) enIndex[i] = (short)-1;

        forEachNode(
            new Action()
            {
                public final void doWith(Object a)
                {
                    CNode bb = (CNode)a;

                    bb.melnovia.forEachLdStNode(
                        new Action()
                        {
                            public final void doWith(final  Object b)
                            {
                                if(!(b instanceof Cmd1Node)) return;
                                Cmd1Node cmdNode = (Cmd1Node)b;

                                switch(cmdNode.opcode)
                                {
                                case 178:
                                case 179:
                                {
                                    final  int nObject = (cmdNode.add_opcode1);
                                    BTreeNumber btNumber = new BTreeNumber(nObject);
                                    // The shared tree lets insert succeed only the first time a
                                    // constant-pool index is seen, so each field gets one number.
                                    if(bTree.insert(btNumber) == true)
                                    {
                                        cpIndex[nObject] = (short)index[0];
                                        enIndex[index[0]] = (short)nObject;
                                        index[0]++;
                                    }
                                }
                                break;
                                }
                            }
                        }
                    );
                }
            }
        );

        // static field count goes in the upper half, instance field count in the lower half
        long retVal = (long)(index[0]) << 32;

        // Second pass for instance fields. Numbering goes on from the static count with the same
        // tree.
        forEachNode(
            new Action()
            {
                public final void doWith(Object a)
                {
                    CNode bb = (CNode)a;

                    bb.melnovia.forEachLdStNode(
                        new Action()
                        {
                            public final void doWith(final  Object b)
                            {
                                if(!(b instanceof Cmd1Node))
                                    return;
                                Cmd1Node cmdNode = (Cmd1Node)b;

                                switch(cmdNode.opcode)
                                {
                                case 180:
                                case 181:
                                {
                                    final  int nObject = (cmdNode.add_opcode1);
                                    BTreeNumber btNumber = new BTreeNumber(nObject);
                                    if(bTree.insert(btNumber) == true)
                                    {
                                        cpIndex[nObject] = (short)index[0];
                                        enIndex[index[0]] = (short)nObject;
                                        index[0]++;
                                    }
                                }
                                break;
                                }
                            }
                        }
                    );
                }
            }
        );
        // The low half is the counter after both passes, that is, all distinct fields: 2 static
        // and 3 instance fields give (2<<32)|5.
        return (retVal | index[0]);
    }

    /**
     * One pc past the highest end_pc in the tree; the tree must hold at least one block, or max
     * returns null.
     */
    public int getFreePC()
    {
        CNode cn = (CNode)bt.max();
        return (cn.end_pc+1);
    }

    /**
     * First applies act to every node through the backward walk below.
     */
    public void forEachNode(Action act)
    {
        int color = getFreeColor();

        forEachNode(End, color, act, 0);
        // End is given a different color so the next call, made with the same color, does not stop
        // at End at once.
        End.color = color-1;
        forEachNode(End, color, act);
    }

    /**
     * Recurses into the predecessors of n before applying act, so outside of cycles act sees a
     * node after its predecessors. Special edges are not followed, and Begin and End are never
     * passed to act.
     */
    protected void forEachNode(Node n, int color,Action act, int cpNum)
    {
        if(color == n.color)
            return;
        else
            n.color = color;

        for(DuplexList dl = n.InPrev;  dl != n; dl = dl.InPrev)
        {
            Edge e = (Edge)dl;

            if(e.hasFormat(SpecialEdge))
                continue;
            forEachNode(e.getFrom(), color, act, 0);
        }
        if(n != Begin && n != End)
            act.doWith(n);
    }


    /**
     * Block layout order: pc order, with each fall-through successor moved to directly after its
     * predecessor. Begin is placed first so the first block is pulled behind it too, then removed.
     */
    public Vector getAllOrderNode()
    {
        BTreeElem next;
        Vector result = new Vector();

        for(next = bt.min(); next != null; next = bt.next(next))
            result.addElement(next);

        result.insertElementAt(Begin, 0);

        for(int i = 0; i < result.size(); i++)
        {
            Node curNode = (Node)result.elementAt(i);
            Edge outPC = curNode.getOutEdge(FailControlEdge);

            if(outPC != null)
            {
                CNode pcNode = (CNode)outPC.getTo();
                int index = result.indexOf(pcNode);

                if(index != i+1)
                {
                    if(index > i)
                    {
                        result.removeElementAt(index);
                        result.insertElementAt(pcNode, i+1);
                    }
                    else
                    {
                        // A successor placed earlier is pulled down to follow the current block.
                        // Example: with [Begin, A, B, C] and B falling through to A, the list
                        // becomes [Begin, B, A, C], and the loop goes on at A.
                        result.removeElementAt(index);
                        result.insertElementAt(pcNode, i);
                        i--;
                    }
                }
            }
        }
        result.removeElementAt(0);
        return result;
    }

    /**
     * Same layout as getAllOrderNode with two more rules, each enforced by temporary fall-through
     * edges that are removed before returning. A jsr block keeps its pc successor right after it.
     * A forward jump's target chain is moved to right after the chain of the block that jumps to
     * it.
     */
    public Vector getAllOrderNode2()
    {
        BTreeElem	next;
        Vector		result = new Vector();
        Vector		newEdges = new Vector();

        for(next = bt.min(); next != null; next = bt.next(next))
            result.addElement(next);

        result.insertElementAt(Begin, 0);

//          insert extra edges for JSR
        for(int i = 1; i < result.size()-1; i++)
        {
            // Applies only to blocks that have a following block in pc order.
            if(IsJsr((CNode)result.elementAt(i)))
                newEdges.add(connect((Node)result.elementAt(i), (Node)result.elementAt(i+1), FailControlEdge));
        }

        for(int i = 0; i < result.size(); i++)
        {
            Node curNode = (Node)result.elementAt(i);
            Edge outPC = curNode.getOutEdge(FailControlEdge);

            if(outPC != null)
            {
                CNode pcNode = (CNode)outPC.getTo();
                int index = result.indexOf(pcNode);

                if(index != i+1)
                {
                    if(index > i)
                    {
                        result.removeElementAt(index);
                        result.insertElementAt(pcNode, i+1);
                    }
                    else
                    {
                        result.removeElementAt(index);
                        result.insertElementAt(pcNode, i);
                        i--;
                    }
                }
            }
        }

//          insert extra edges for branch eliminator algorithm
        for(int i = 0; i < result.size(); i++)
        {
            Node curNode = (Node)result.elementAt(i);
            Edge jumpEdge = curNode.getOutEdge(JumpControlEdge);

            if(jumpEdge != null && curNode instanceof CNode)
            {
                int beg_pc1 = ((CNode)curNode).begin_pc;
                Node tmpNode = jumpEdge.getTo();

                if(tmpNode instanceof CNode)
                {
                    int beg_pc2 = ((CNode)tmpNode).begin_pc;

                    // Only forward jumps, where the target's begin_pc is not below the source's.
                    if(beg_pc1 > beg_pc2) continue;

                    Edge curPCEdge;
                    // Moves curNode to the end of its fall-through chain and tmpNode to the start
                    // of the target's chain.
                    for(curPCEdge = curNode.getOutEdge(FailControlEdge); curPCEdge != null; curPCEdge = curNode.getOutEdge(FailControlEdge))
                        curNode = curPCEdge.getTo();
                    for(curPCEdge = tmpNode.getInEdge(FailControlEdge); curPCEdge != null; curPCEdge = tmpNode.getInEdge(FailControlEdge))
                        tmpNode = curPCEdge.getFrom();
                    Node endblock = tmpNode;
                    for(curPCEdge = endblock.getOutEdge(FailControlEdge); curPCEdge != null; curPCEdge = endblock.getOutEdge(FailControlEdge))
                        endblock = curPCEdge.getTo();
                    // When the target's chain already ends where the source's chain ends, both are
                    // the same chain and nothing moves.
                    if(endblock == curNode) continue;
                    if(tmpNode instanceof CNode)
                    {
                        // Links the end of the source chain to the start of the target chain, then
                        // pulls the target chain into place one block at a time.
                        newEdges.add(connect(curNode, tmpNode, FailControlEdge));
                        for(; ; )
                        {
                            int index1 = result.indexOf(curNode);
                            int index2 = result.indexOf(tmpNode);

                            if(index2 == index1+1) break;
                            if(index2 > index1)
                            {
                                result.removeElementAt(index2);
                                result.insertElementAt(tmpNode, index1+1);
                            }
                            else
                            {
                                result.removeElementAt(index2);
                                result.insertElementAt(tmpNode, index1);
                            }
                            curNode = tmpNode;
                            curPCEdge = tmpNode.getOutEdge(FailControlEdge);
                            if(curPCEdge != null) tmpNode = curPCEdge.getTo();
                            else break;
                        }
                    }
                }
            }
        }

        result.removeElementAt(0);

// delete the temporary edges again: this is NOT a copy of a CGraph
        for(int i = 0; i < newEdges.size(); i++)
        {
            // Only the temporary edges added above are removed, so the graph is left as it was and
            // only the order is returned.
            Edge e = (Edge)newEdges.elementAt(i);

            disconnect(e);
        }

        return result;
    }

    /**
     * For two pseudo opcodes, StackAnalysis finds the instruction that produced the value and its
     * storeFor is used. When the analysis returns its own vector as the first element, the result
     * is 58, the JVM astore opcode.
     */
    public int storeFor(CNode node, DFNode instr)
    {
        if(instr instanceof CmdNode
                && (((CmdNode)instr).opcode == 16776962
                    || ((CmdNode)instr).opcode == 16776963))
        {
            Vector v = StackAnalysis.analyse(this, node, instr);
            Object source = v.elementAt(0);

            if(source == v) return 58;
            instr = (DFNode)source;
        }
        return instr.storeFor();
    }
}
