package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.DFEdge;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;
import MelnoVia.ConstMelnoVia;

import Debug.Debug;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import CalviVex.LTNode;
import CalviVex.CalviVex;
import CalviVex.LoopTree;

import Opcode.Opcode;

import Utils.Action;
import Utils.BitSet;

import bco.BCO;
import bco.util.ActionBase;

import java.util.Vector;

public class LoopOptimizations extends GlobalOptimizations {

  /**
   * Captured before any temporaries are allocated by getNewLocal during hoisting. findInvariants
   * uses it to tell original locals from those temporaries.
   */
  public int nOriginalLocalsNum;	// Size of local variables table

  public LoopOptimizations(CGraph cf) {
    super(cf);
    nOriginalLocalsNum = cfGraph.sizeLocal();
  }

  /**
   * 192 is 64 | 128, the two flag values set below for the invariant dump and the
   * induction-variable dump.
   */
  static long printFlags = 192L;

  public void processAll() {
    System.gc();

    // Resolve loops
    LoopTree LT = CalviVex.calviVex(cfGraph, true);

    Debug.println("Loops found", printFlags);

    // Process each loop
    LT.forEachNode(new ActionBase() {
      public final void perform(Object obj) {
	LTNode loop = (LTNode)obj;
	Debug.println("Processing loop : " + loop, printFlags);
	Debug.indent();

	// Hoisting needs a block that runs once before the loop, so loops without a preheader are not
	// processed at all.
	if (loop.preheader == null) {
	  Debug.println("Loop has no preheader", printFlags);
	  Debug.unIndent();
	  return;
	}

	processLoop(loop);
	Debug.unIndent();
      }
    });
    System.gc();
  }

  public void processLoop(LTNode loop) {
    // Find loop invariants and optionally hoist them
    findInvariants(loop);
    // findInvariants runs even without LI, because getIncrement and getTriple read the
    // bLoopInvariant flags it sets.
    if (BCO.m_options.LI)
      moveInvariants(loop);

    // Induction variable analysis
    if (BCO.m_options.NAA || BCO.m_options.SR)
      findInductionVariables(loop);
  }

  // Mark loop invariant instructions
  public final void findInvariants(LTNode loop) {
    int nBB = cfgNodes.length;
    final BitSet loopNodes = new BitSet(nBB);
    int nLocals = cfGraph.sizeLocal();
    final int nObjects = nGlobalObjects + nLocals;
    final short cpIndex[] = cfGraph.cpIndex;
    // One-element arrays let the anonymous Action classes set a result, since they can capture
    // only final locals.
    final boolean bAastore[] = { false };

    // Mark basic blocks that belong to the loop
    for (int i = 0; i < nBB; i ++) {
      CNode n = cfgNodes[i];
      if (loop.nodes.search(n) != null)
	loopNodes.set(i);
    }

    // Part 1 - Find constant nodes - they are loop invariants
    // also check for AASTORE opcode
    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	CNode node = (CNode)obj;
	node.melnovia.forEachNode(new Action() {
	  public final void doWith(Object obj) {
	    if (obj instanceof ConstNode) {
	      ((DFNode)obj).bLoopInvariant = true;
	      return;
	    }
	    // A single AASTORE in any block disables the AALOAD rule in Part 3 for the whole loop.
	    if (((CmdNode)obj).opcode == 83)	// AASTORE
	      bAastore[0] = true;
	  }
	});
      }
    });

    // Part 2 - find loads that are from non-modifiable locals
    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	CNode cNode = (CNode)obj;
	cNode.melnovia.forEachNode(new Action() {
	  // Start of main loop
	  public final void doWith(Object obj) {
	    Cmd1Node ndLoad;

	    try {
	      ndLoad = (Cmd1Node)obj;
	    } catch (ClassCastException e) {
	      return;
	    }

	    // Previous node processing already proved it True
	    if (ndLoad.bLoopInvariant)
	      return;

	    BitSet temp = new BitSet(nBB);
	    int index[] = reads(ndLoad);

	    if (index == null)
	      return;

	    // Skip locals created after the original table
	    if (index[0] >= nOriginalLocalsNum + nGlobalObjects)
	      return;

	    // Condition for us being true:
	    // its a load from non-modified local
	    for (int k = 0; k < index.length; k ++) {
	      // Check if that local was modified inside the loop
	      temp.copy(cNode.a_in.get(index[k]));
	      temp.and(loopNodes);
	      if (temp.isEmpty()) {
		// No definition from the loop reaches the entry,
		// check the definitions reaching the exit as well
		temp.copy(cNode.a_out.get(index[k]));
		temp.and(loopNodes);
		if (temp.isEmpty()) {
		  // dynamic objects are invariant only if their source is
		  if (isDynamic(index[0])) {
		    Edge edIn = ndLoad.getInEdge(ConstMelnoVia.SingleDataEdge);
		    DFNode ndSrc = (DFNode)edIn.getFrom();
		    if (ndSrc.bLoopInvariant)
	    	      ndLoad.bLoopInvariant = true;
		  } else
	    	    ndLoad.bLoopInvariant = true;
		}
	      }
	    }
	  }
	});
      }
    });

    // Part 3 - Find nodes which are dependand on invariants
    final boolean change[] = new boolean[1];

    change[0] = true;
    // Fixpoint: a node becomes invariant once all its sources are. Flags only ever go from false
    // to true, so the loop ends after at most one extra pass per newly marked node.
    while (change[0]) {
      change[0] = false;
      loop.nodes.forEachElement(new Action() {
        public final void doWith(Object obj) {
          CNode cNode = (CNode)obj;
          cNode.melnovia.forEachNode(new Action() {
            public final void doWith(Object obj) {

              CmdNode cmdNode;

              try {
                cmdNode = (CmdNode)obj;
              } catch (ClassCastException e) {
                return;
              }

              // Prev. processing proven it true
              if (cmdNode.bLoopInvariant)
                return;

	      // Check Math ops with loop invariants
	      // (IADD..LXOR, I2L..DCMPG, ARRAYLENGTH, AALOAD)
              if ( ( (cmdNode.opcode >= 96 && cmdNode.opcode <= 131) ||
	             (cmdNode.opcode >= 133 && cmdNode.opcode <= 152) ||
 		     cmdNode.opcode == 190 ||
		     ( cmdNode.opcode == 50 && !bAastore[0]) ) ) {
                Vector srcs = cmdNode.getAllSrcs();
		for (int j = 0; j < srcs.size(); j ++) {
		  DFNode srcNode = (DFNode)srcs.elementAt(j);

		  // Failed to prove for at least one - exit
		  if (srcNode.bLoopInvariant == false)
	    	    return;
		}

		cmdNode.bLoopInvariant = true;
		change[0] = true;	// Means we'll make another cycle

	      }
	      
	    }
          });
        }
      });
    }

    if (Debug.isOn()) {
      // This overwrites the global debug flags for the dump below.
      Debug.flags = Debug.PrintLoopInvariants;

      Debug.indent();
      loop.nodes.forEachElement(new Action() {
        public final void doWith(Object obj) {
          CNode node = (CNode)obj;

          final boolean bHasInvariants[] = { false };
          final StringBuffer buffer = new StringBuffer("  ");

          node.melnovia.forEachNode(new Action() {
            public final void doWith(Object obj) {
              DFNode dfNode = (DFNode)obj;
              if (dfNode.bLoopInvariant) {
                if (!bHasInvariants[0]) {
                  Debug.println("Invariants in node " + node.toString(ConstGraph.ConstLabel) +
                    ":");
                  bHasInvariants[0] = true;
                }
                buffer.append(dfNode.toString(ConstGraph.ConstLabel) +
                  "  ");
              }
            }
          });

          if (bHasInvariants[0]) {
            Debug.println(buffer.toString());
          }
        }
      });
      Debug.unIndent();
    }
  }

  // Build set of basic induction variables
  public final BitSet findBasicInductionVariables(LTNode loop) {
    int nBB = cfgNodes.length;
    final BitSet bsLoopNodes = new BitSet(nBB);
    int nLocals = cfGraph.sizeLocal();
    final int nObjects = nGlobalObjects + nLocals;
    final short cpIndex[] = cfGraph.cpIndex;
    final BitSet bsIndVars = new BitSet(nObjects);
    final BitSet bsNotIndVars = new BitSet(nObjects);

    for (int i = 0; i < nBB; i ++) {
      if (loop.nodes.search(cfgNodes[i]) != null)
	bsLoopNodes.set(i);
    }

    // Part 1 - collect direct increments
    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	CNode cNode = (CNode)obj;
	cNode.melnovia.forEachNode(new Action() {
	  // Start of main loop
	  public final void doWith(Object obj) {
	  CmdNode opNode;
	  try {
	    opNode = (CmdNode)obj;
	  } catch (ClassCastException e) {
	    return;
	  }

	  // IINC special case - pure increment
	  if (opNode.opcode == 132) {
	    Cmd1Node cmdNode = (Cmd1Node)opNode;

	    int index = nGlobalObjects +
	      cmdNode.add_opcode1;

	    bsIndVars.set(index);
	    return;
	  }

	  // not IINC case - would be less trivial processing
	  boolean bDoubleType = false;

	  // A few "canceling" cases
	  int written[] = writes(opNode);
	  if (written == null)
	    return;

	  // Multiword stores are no IV
	  if (written.length == 2) {
	    bsNotIndVars.set(written[0]);
	    bsNotIndVars.set(written[1]);
	    return;
	  }

	  // Already cancelled - ignore
	  if (bsNotIndVars.get(written[0]))
	    return;

	  // Get increment - null if its not simple increment
	  SemiConst scIncrement = getIncrement(opNode);

	  // Give up consideration on this var
	  if (scIncrement == null) {
	    bsNotIndVars.set(written[0]);
	    return;
	  }

	  // Otherwise - add it to candidates
	  bsIndVars.set(written[0]);
	  }
	});
      }
    });

    // Part 2 - Remove cancelled induction vars from mis-detected
    bsIndVars.sub(bsNotIndVars);

    if (Debug.isOn()) {
      Debug.flags = Debug.PrintInductionVariables;
      Debug.println(" Basic induction variables in loop " +
	bsLoopNodes + " - " + bsIndVars);
    }

    return bsIndVars;
  }

  // Check if there are function calls nested in the loop range.
  public final boolean hasFunctionCalls(LTNode loop) {
    // forEachElement has no way to break, so later calls just return once a call is found.
    final boolean retVal[] = new boolean[1];
    retVal[0] = false;

    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	if (retVal[0] == true)
	  return;
	CNode cNode = (CNode)obj;
	cNode.melnovia.forEachNode(new Action() {
	  public final void doWith(Object obj) {
	    if (retVal[0] == true)
	      return;
	    CmdNode cmdNode;
	    try {
	      cmdNode = (CmdNode)obj;
	    } catch (ClassCastException e) {
	      return;
	    }

	    // This is what we're looking for
	    if (Opcode.isFunctionCall(cmdNode.opcode))
	      retVal[0] = true;
	  }
	});
      }
    });
    return retVal[0];
    
  }

  // Code moving Loop Invariant instructions
  public void moveInvariants(LTNode loop) {

    final MelnoVia dfPreheader = loop.preheader.melnovia;

    // Copy every suitable node from each node in loop
    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	CNode cNode = (CNode)obj;
	final MelnoVia melnoVia = cNode.melnovia;

	// Copy all invariant nodes into the preheader
	Vector dfNodes = melnoVia.getAllNodes();
	for (int i = 0; i < dfNodes.size(); i ++) {
	  DFNode dfNode = (DFNode)dfNodes.elementAt(i);
	  if (dfNode.bLoopInvariant)
	    dfPreheader.newNode(dfNode.copy());
	}

	// Restore all connections to prev nodes
	for (int i = 0; i < dfNodes.size(); i ++) {
	  DFNode dfNode = (DFNode)dfNodes.elementAt(i);
	  if (dfNode.bLoopInvariant) {
	    DuplexList list = dfNode.InPrev;
	    while (list != dfNode) {
	      DFEdge edge = (DFEdge)list;
	      // don't recreate "wait" edges
	      if (edge.dataEdge()) {
		DFNode nodeFrom;
		try {
		  nodeFrom = (DFNode)edge.getFrom();
		} catch (ClassCastException e) {
		  list = list.InPrev;
		  continue;
		}

		if (!nodeFrom.bLoopInvariant)
		  BCOOut.println("RED ALERT");

		// Both ends use Ncopy, so every invariant node of this block has to be copied by the first
		// pass before any edge is rebuilt. A source may come later in dfNodes than its user.
		dfPreheader.connect(nodeFrom.Ncopy,
		  dfNode.Ncopy, edge.getFormat());
	      }
	      list = list.InPrev;
	    }
	  }
	}

	// Now we have to restore connections (or create new ones)
	// with all nodes that use this one
	// (And for each connection, see if it's still out of the loop)
	// Note that they were NOT yet copied

	for (int i = 0; i < dfNodes.size(); i ++) {
	  DFNode dfNode = (DFNode)dfNodes.elementAt(i);
	  if (dfNode.bLoopInvariant) {
	    DuplexList list = dfNode;

	    boolean bCanDelete = true;
	    CmdNode ndLoad = null; // multiple use
	    while (list.OutPrev != dfNode) {

	      DFEdge edge = (DFEdge)list.OutPrev;
	      if (edge.dataEdge()) {

		DFNode ndTo;
		try {
		  ndTo = (DFNode)edge.getTo();
		} catch (ClassCastException e) {
		  list = list.OutPrev;
		  continue;
		}
		// Only uses that stay inside the loop need a value carried out of the preheader. Uses by
		// other invariant nodes are rebuilt from the copies.
		if (!ndTo.bLoopInvariant) {
		  // Constants and plain local loads stay in the loop
		  if (dfNode instanceof ConstNode) {
		    bCanDelete = false;
		    list = list.OutPrev;
		    continue;
		  }

		  switch (((CmdNode)dfNode).opcode) {
		    case 21:	// ILOAD
		    case 22:	// LLOAD
		    case 23:	// FLOAD
		    case 24:	// DLOAD
		    case 25:	// ALOAD
		      bCanDelete = false;
		      list = list.OutPrev;
		      continue;
		    default:
		      // good opcode, continue processing
		      break;
		  }

		  // Only the first outside use creates the temporary local
		  if (ndLoad == null) {
		    int nLocal;

		    // A format-2 edge carries a two-word value, so it needs two local slots.
		    if (edge.hasFormat(ConstMelnoVia.DoubleDataEdge))
		      nLocal = cfGraph.getNewLocal(2);
		    else
		      nLocal = cfGraph.getNewLocal(1);

		    // Create a load in our node, and a store to preheader
		    CmdNode node = (CmdNode)edge.getFrom();
		    ndLoad = (CmdNode)melnoVia.newCmd(node.loadFor(),
		      nLocal);
		    Node ndStore = dfPreheader.newCmd(node.storeFor(),
		      nLocal);

		    ndLoad.bLoopInvariant = true;
		    
		    // place the load right after the invariant node
		    try {
		      melnoVia.insertAfter(dfNode, ndLoad);
		    } catch (RuntimeException e) {
		      throw new RuntimeException(e + "DFNode " +
			dfNode.toString(ConstGraph.ConstLabel) +
			"BB  " + cNode.toString(ConstGraph.ConstLabel));
		    }

		    // and with store to preheader
		    dfPreheader.connect(dfNode.Ncopy, ndStore,
		      edge.getFormat());

		    // orderMemoryOperations chains only loads and stores that have no incoming edge of
		    // format 64. The store is linked from the copied value and then left for that
		    // chaining.
		    dfPreheader.disconnect(dfPreheader.nodeBegin(), ndStore);

		  }

		  // Connect from load to all required nodes
		  melnoVia.reconnectFrom(edge, ndLoad);
		  // the edge has left this list, OutPrev already is the next one
		  continue;
		}
	      }
	      list = list.OutPrev;
	    }
	    // The node is removed only if every outside use was redirected to the new load. Constants
	    // and plain loads that still feed the loop keep it alive.
	    if (bCanDelete) {
	      // if previos node has wait_edge, and we could delete edges
	      // we need to update its wait edge from us (!) to its from.
	      Edge inEdge = dfNode.getInEdge(ConstMelnoVia.GlobalMemoryEdge);
	      // Bridges the WAIT chain (format 64) around the deleted node, so the memory operations
	      // before and after it stay ordered.
	      if (inEdge != null) {
	        Edge outEdge = dfNode.getOutEdge(ConstMelnoVia.GlobalMemoryEdge);
		melnoVia.reconnectFrom(outEdge, inEdge.getFrom());
	      }
	      melnoVia.deleteNode(dfNode);
	    }
	  }
	}

	// Finish with cleanup
	melnoVia.cleanEdges();
      }

    });

    // Build Wait edges in preheader
    dfPreheader.cleanEdges();
    dfPreheader.removeRedundants();
    orderMemoryOperations(dfPreheader);
    dfPreheader.cleanEdges();
  }

  // Chain loads and stores of the graph with WAIT edges
  private final void orderMemoryOperations(MelnoVia melnoVia) {
    Vector phNodes = melnoVia.getAllNodes();

    Node ndPrev = melnoVia.nodeBegin();
    Node ndGoto = null;

    // Continue the chain from the node that used to precede END
    Edge edge;
    // The chain continues from whatever already preceded END. That edge is dropped here and
    // re-created to the new last node at the end.
    if ((edge = melnoVia.nodeEnd().getInEdge(ConstMelnoVia.GlobalMemoryEdge)) != null) {
      ndPrev = edge.getFrom();
      melnoVia.disconnect(edge);
    }

    for (int i = 0; i < phNodes.size(); i ++) {
      CmdNode node;
      try {
        node = (CmdNode)phNodes.elementAt(i);
      } catch (ClassCastException e) {
        continue;
      }

      // The special (jump) node is kept out of the chain and is tied after the last memory
      // operation with a format-16 edge, so it stays last.
      if (node.isSpecial()) {
        ndGoto = node;
        continue;
      }

      if (node.getInEdge(ConstMelnoVia.GlobalMemoryEdge) == null &&
        ( node.isLoad() || node.isStore() ) ) {
        melnoVia.connect(ndPrev, node, ConstMelnoVia.GlobalMemoryEdge);
        ndPrev = node;
      }
    }

    if (ndGoto == null || ndPrev == ndGoto) {
    // Nothing to do here
    } else {
      melnoVia.connect(ndPrev, ndGoto, ConstMelnoVia.OrderEdge);
    }

    // End the chain
    melnoVia.connect(ndPrev, melnoVia.nodeEnd(), ConstMelnoVia.GlobalMemoryEdge);
  }

  // Retrieve initial value for specified variable in
  // first available index (let's NOT care about sort
  // of structure here)
  final public Integer getInitialValue(LTNode loop, int var) {
    int n = -1;

    // Exactly one block's definition may reach the loop head. Two or more, or none, give null.
    for (int i = 0; i < cfgNodes.length; i ++) {
      if (loop.head.a_in.get(var, i)) {
	if (n != -1)
	  return null;		// Failed
	n = i;			// Single definition found
      }
    }

    if (n == -1)
      return null;		// No definition reaches the head

    Vector vLdStNodes = cfgNodes[n].melnovia.getLdStNodes();
    // Walks backwards, so the last store to var in that block is the one used. It must store a
    // constant.
    for (int i = vLdStNodes.size() - 1; i >= 0; i --) {
      CmdNode ndStore = (CmdNode)vLdStNodes.elementAt(i);
      int writes[];
      if ((writes = writes(ndStore)) != null &&
	(writes[0] == var || writes.length == 2 && writes[1] == var) ) {
	// the stored value must be a constant
	Edge edge = ndStore.getInEdge(ConstMelnoVia.SingleDataEdge);
	if (edge == null)
	  return null;
	ConstNode ndConst;
	try {
	  ndConst = (ConstNode)edge.getFrom();
	} catch (ClassCastException e) {
	  return null;
	}
	return new Integer(ndConst.value.intValue());
      }
    }

    // a_in said block n defines var, yet its load/store list holds no store to it.
    throw new RuntimeException("Couldn't find store node");

  }

  public final void findInductionVariables(LTNode loop) {
    BitSet bsBasicIV = findBasicInductionVariables(loop);

    int nBB = cfgNodes.length;
    final BitSet bsLoopNodes = new BitSet(nBB);
    int nLocals = cfGraph.sizeLocal();
    final int nObjects = nGlobalObjects + nLocals;
    final short cpIndex[] = cfGraph.cpIndex;


    // Adding all from bsBasicIV to loop's induction variables

    loop.vInductionVariables = new Vector();

    for (int i = 0; i < nObjects; i ++) {
      if (bsBasicIV.get(i)) {
	loop.vInductionVariables.addElement(new InductionVariable(i));
      }
    }

    // Report triples of values stored inside the loop
    loop.nodes.forEachElement(new Action() {
      public final void doWith(Object obj) {
	CNode node = (CNode)obj;
	Vector vLdStNodes = node.melnovia.getLdStNodes();

	// Iterate over store nodes
	for (int i = 0; i < vLdStNodes.size(); i ++) {
	  DFNode nd = (DFNode)vLdStNodes.elementAt(i);
	  if (nd.isStore()) {
	    Edge edge = nd.getInEdge(ConstMelnoVia.SingleDataEdge);
	    if (edge == null)
	      continue;
	    Triple triple = getTriple((DFNode)edge.getFrom(), loop);
	    if (triple != null) {
	      Debug.println("" + triple, printFlags);
	    }
	  }
	}
      }
    });


    // Now initiate InductionVariable.startValue and endValue
    for (int i = 0; i < loop.vInductionVariables.size(); i ++) {
    	InductionVariable iv = (InductionVariable)loop.vInductionVariables.elementAt(i);
	// Try getting simple start value without indirection and frills
	iv.startValue = getStartValue(iv.n, loop);
	iv.endValue = getEndValue(iv.n, loop);
    }

    if (Debug.isOn()) {
      Debug.flags = Debug.PrintInductionVariables;
      Debug.println("Induction variables of loop :");
      Debug.indent();
      for (int i = 0; i < loop.vInductionVariables.size(); i ++) {
        Debug.println("" +
    	  (InductionVariable)loop.vInductionVariables.elementAt(i));
      }
      Debug.unIndent();
    }
  }

  // Get triple for node (or null)
  final Triple getTriple(DFNode node, LTNode loop) {
    try {
      CmdNode ndCmd = (CmdNode)node;

      switch (ndCmd.opcode) {
      case 21:	// ILOAD
      case 178:	// GETSTATIC
	{
	  Cmd1Node ndCmd1 = (Cmd1Node)ndCmd;
	  int nVar = reads(ndCmd1)[0];

	  if (ndCmd1.bLoopInvariant)
	    return new Triple(-1, new SemiConst(0),
	      new SemiConst(nVar, SemiConst.INVAR));

	  // Otherwise use the triple of a matching induction variable
	  for (int i = 0; i < loop.vInductionVariables.size(); i ++) {
	    InductionVariable iv = (InductionVariable)
	      loop.vInductionVariables.elementAt(i);
	    if (iv.n == nVar) {
	      return iv.triple;
	    }
	  }
	  return null;
	}

      case 96:	// IADD
      case 100:	// ISUB
      case 104:	// IMUL
	{
	  Vector vSrcs = ndCmd.getAllSrcs();
	  Triple left = getTriple((DFNode)vSrcs.elementAt(0), loop);
	  Triple right = getTriple((DFNode)vSrcs.elementAt(1), loop);

	  // Got some non-triple-getting operations
	  if (left == null || right == null)
	    return null;

	  // Return type of triple's C and D members

	  // conditions - <l, 0, 0> + <-1, 0, cconst>
	  // or <0, 0, dconst> + <-1, dconst, 0>
	  int cType;
	  // Two variable components can't be added. A variable component is only accepted next to a
	  // zero constant, so the result keeps a single variable term.
	  if ( (cType = left.c.type) == right.c.type) {
	    if (cType == 1)
	      return null;
            // Const components should not contain variables
            // in them
	    if (left.c.i != 0 && right.c.i != 0 && left.i != right.i)
	      return null;
	  } else {
	    if (cType == 1 &&
	    	    (right.c.i != 0) )
	      return null;
	    if (left.c.i != 0)
	      return null;
	    cType = 1;
	  }

	  int dType;
	  if ( (dType = left.d.type) == right.d.type) {
	    if (dType == 1)
	      return null;
	  } else {
	    if (dType == 1 &&
	    	    (right.d.i != 0))
	      return null;
	    if (left.d.i != 0)
	      return null;
	    dType = 1;
	  }

	  // Now they are both 'compatible' - we can go switching..

	  switch (ndCmd.opcode) {
	  case 96:	// IADD
	    {
	      int i;
	      if ( (i = left.i) < 0)
		i = right.i;
	      SemiConst c, d;
	      if (cType == 0)
	        c = new SemiConst(left.c.i + right.c.i);
	      else if (left.c.type == SemiConst.INVAR)
		c = left.c;
	      else
		c = right.c;
	      if (dType == 0)
	        d = new SemiConst(left.d.i + right.d.i);
	      else if (left.d.type == SemiConst.INVAR)
		d = left.d;
	      else
		d = right.d;
	      return new Triple(i,
	        c, d);
	    }
	  case 100:	// ISUB
	    {
	      int i;
	      if ( (i = left.i) < 0)
		i = right.i;
	      // A variable component on the right of a subtraction can't be represented, so null is
	      // returned.
	      SemiConst c, d;
	      if (cType == 0)
	        c = new SemiConst(left.c.i - right.c.i);
	      else if (left.c.type == SemiConst.INVAR)
		c = left.c;
	      else
		return null;
	      if (dType == 0)
	        d = new SemiConst(left.d.i - right.d.i);
	      else if (left.d.type == SemiConst.INVAR)
	        d = left.d;
	      else
	        return null;
	      return new Triple(i, c, d);
	    }
	  case 104:	// IMUL
	    {
	      // One side must be free of the induction variable and have a constant d, which scales
	      // the other side. For example, <2, 1, 3> * <-1, 0, 4> gives <2, 4, 12>.
	      SemiConst c, d;
	      int i;
	      // <0, 0, dConst> * <-1, dConst, cConst>
	      if (cType == 0 &&
	          left.c.i != 0 && right.c.i != 0)
		return null;
	      if ( (i = left.i) >= 0) {
		// <-1, dConst, cConst> * <0, 0, dConst>
		if (cType != 0 ||
		      (right.d.type != SemiConst.CONST) )
		  return null;
		c = new SemiConst(left.c.i * right.d.i);
		d = new SemiConst(left.d.i * right.d.i);
	      } else {
	      // <0, 0, dConst> * <-1, dConst, cConst>
		i = right.i;
		if (cType != 0 ||
		      (left.d.type != SemiConst.CONST) )
	          return null;
		c = new SemiConst(right.c.i * left.d.i);
		d = new SemiConst(right.d.i * left.d.i);
	      }
	      return new Triple(i, c, d);
	    }
	  default:
	    // unknown opcode
	    throw new RuntimeException("Mission impossible");
	  }
	}
      default:
	// No triple for other opcodes
        return null;
      }
    }
    catch (ClassCastException e) {
      // Every non-CmdNode reaching here is taken to be a ConstNode. Any other type throws
      // ClassCastException out of this handler.
      ConstNode ndConst = (ConstNode)node;
      return new Triple(-1, 0, ndConst.value.intValue());
    }
  }


  // Get Start value for specified variable;
  // returns null if failed
  public SemiConst getStartValue(int nVar, LTNode loop) {
    SemiConst value = null;

    boolean bSet = false;
    for (int i = 0; i < cfgNodes.length; i ++) {

      // Only definitions reaching the head from outside the loop
      if (!loop.head.a_in.get(nVar, i) || loop.nodes.search(cfgNodes[i]) != null)
        continue;

      Vector vLdStNodes = cfgNodes[i].melnovia.getLdStNodes();
      // Scanning backwards finds the last store to nVar in the block. A call met before that store
      // lies after it in program order and may overwrite a global.
      for (int j = vLdStNodes.size() - 1; j >= 0; j --) {
        CmdNode ndCmd = (CmdNode)vLdStNodes.elementAt(j);


	// A call may change a global, so give up pessimistically
	if (nVar < nGlobalObjects && ndCmd.isCall())
	  return null;

        int[] writes = writes(ndCmd);

        // Only these stores can affect
        if (writes != null) {

          // st. number 0 contains our start value
          if (writes[0] == nVar) {
            Edge ed = ndCmd.getInEdge(ConstMelnoVia.SingleDataEdge);

            if (ed == null)
              return null;

            try {
              ConstNode ndConst = (ConstNode)ed.getFrom();
	      SemiConst temp = new SemiConst(ndConst.value.intValue());

	      // All reaching definitions must agree
	      if (bSet == true && !temp.equals(value))
		return null;

              bSet = true;
	      value = temp;
            } catch (ClassCastException e) {
              return null;
            }

            break;

          // store number 1 means we meet double
          } else if (writes.length == 2 && writes[1] == nVar) {
            return null;
          }

        }

      }

      // a_in says this block defines nVar, yet it holds no single-word store to it.
      if (bSet == false) {
        cfgNodes[i].melnovia.draw("ERROR.vcg");
        throw new RuntimeException("Can't find definition of variable " +
          nVar + " in block " + cfgNodes[i].toString(ConstGraph.ConstLabel) + " while " +
          "loop.head.a_in.get(nVar, i) = " + loop.head.a_in.get(nVar, i) +
          "; i = " + i);
      }

    }

    // All over OK
    return value;
  }

  // Get End value for specified variable
  // returns null if failed.
  // This is for loop with single out
  public Triple getEndValue(int nVar, LTNode loop) {

    if (loop.out.size() != 1)
      return null;

    Triple value = null;

    Edge edOut = (Edge)loop.out.elementAt(0);
    CNode bb = (CNode)edOut.getFrom();

    Cmd1Node ndJump = bb.melnovia.getJumpNode();
    if (ndJump == null)
      return null;
    Vector vSrcs = ndJump.getAllSrcs();

    if (vSrcs.size() != 2)
      return null;

    DFNode ndLeft = (DFNode)vSrcs.elementAt(0);
    DFNode ndRight = (DFNode)vSrcs.elementAt(1);

    // Exit edges of format 1 get the reverted condition, so both exit kinds are compared under one
    // orientation.
    int nCondition = ndJump.opcode;
    if (edOut.hasFormat(ConstCGraph.JumpControlEdge))
      nCondition = Opcode.revertCondition(nCondition);

    Triple trLeft = getTriple(ndLeft, loop);
    Triple trRight = getTriple(ndRight, loop);

    if (trLeft == null || trRight == null)
      return null;
    
    // Now lets see whether there's usable var.
    if (trLeft.isBasicIV()) {	// Ok it's alright
      // NOP Here
    } else if (trRight.isBasicIV()) { // swap operands and condition
      // Operands are swapped so the induction variable is always on the left. The condition is
      // adjusted to match the swap.
      Triple trEmp = trLeft;
      trLeft = trRight;
      trRight = trEmp;
      nCondition = Opcode.revertConditionSoft(nCondition);
    } else
      return null;		// Our Var. not found. 

    // Now the main part
    switch (nCondition) {
    case 159:	// IF_ICMPEQ
      return null;
    case 160:	// IF_ICMPNE
      return trRight;
    case 161:	// IF_ICMPLT
      // For example, a bound of 10 gives 9 for IF_ICMPLT and 11 for IF_ICMPGT.
      return trRight.minusOne();
    case 162:	// IF_ICMPGE
      return trRight;
    case 163:	// IF_ICMPGT
      return trRight.plusOne();
    case 164:	// IF_ICMPLE
      return trRight;
    default:
      return null;
    }
  }

  // Get LoopInvariant increment of the value stored by the node
  public final SemiConst getIncrement(CmdNode ndStore) {

    int writes[] = writes(ndStore);

    // Callers must pass a node that writes exactly one object. findBasicInductionVariables checks
    // this before calling, and any other node throws below.
    if (writes != null && writes.length == 1) {

      int var = writes[0];		// Number of modified variable

      CmdNode ndOper;

      try {
        ndOper = (CmdNode)ndStore.getInEdge(ConstMelnoVia.SingleDataEdge).getFrom();
      } catch (ClassCastException e) {
        return null;
      } catch (NullPointerException e) {
	return null;
      }

      // ndOper is the "addition/subtraction in our case"
      switch (ndOper.opcode) {
      // Additions: i = i + a or i = a + i
      case 96:	// IADD
      case 98:	// FADD
        {
          Vector operands = ndOper.getAllSrcs();

          DFNode src1 = (DFNode)operands.elementAt(0);
          DFNode src2 = (DFNode)operands.elementAt(1);

          Cmd1Node read1, read2;
          int reads[];

          // Find which operand is loop invariant
	  if (src1.bLoopInvariant) {

	    try {
	      read2 = (Cmd1Node)operands.elementAt(1);
	    } catch (ClassCastException e) {
	      return null;
	    }

	    reads = reads(read2);

	    // Return valid iff read and write are EQUAL
	    if (areEqual(reads, writes))
	      return createSC(src1, false);

	  } else if (src2.bLoopInvariant) {

	    try {
	      read1 = (Cmd1Node)operands.elementAt(0);
	    } catch (ClassCastException e) {
	      return null;
	    }
	    reads = reads(read1);
	    if (areEqual(reads, writes))
	      return createSC(src2, false);

	  }

	  // Failed to find increment in both inputs
	  return null;
        }
      // Subtractions: only i = i - a
      case 100:	// ISUB
      case 102:	// FSUB
        {
          Vector operands = ndOper.getAllSrcs();

          Cmd1Node read1;
          int reads[];

          DFNode src2 = (DFNode)operands.elementAt(1);
          if (!src2.bLoopInvariant)
            return null;

          try {
            read1 = (Cmd1Node)operands.elementAt(0);
          } catch (ClassCastException e) {
            return null;
          }
          reads = reads(read1);
          // Only i = i - a is accepted, so the increment is negated. For example, i = i - 3 yields
          // -3.
          if (areEqual(reads, writes))
            return createSC(src2, true);

	  return null;
        }
      // Disallow any other command	
      default:
        return null;
      }

    } else {
      throw new RuntimeException("Can't get increment in node " + ndStore.toString(ConstGraph.ConstLabel));
    }
  }

  // Create SemiConst from a load or constant DFNode
  public final SemiConst createSC(DFNode ndLoad, boolean bNegative) {

    // A constant gives a numeric SemiConst. A single-word load gives a type-1 SemiConst naming the
    // loaded object, with its sign flag set when negated.
    if (ndLoad instanceof ConstNode) {
      ConstNode ndConst = (ConstNode)ndLoad;
      if (bNegative)
	return new SemiConst(-ndConst.value.intValue());
      else
	return new SemiConst(ndConst.value.intValue());
    }

    Cmd1Node cmdNode;

    // Not even loading
    try {
      cmdNode = (Cmd1Node)ndLoad;
    } catch (ClassCastException e) {
      return null;
    }

    int[] reads = reads(cmdNode);

    // Only single-word loads are usable
    if (reads == null || reads.length != 1)
      return null;

    if (bNegative)
      return new SemiConst(reads[0], SemiConst.INVAR, true);
    else
      return new SemiConst(reads[0], SemiConst.INVAR);
  }

  // Collect information about those loop invariant arrays
  // which are written or read inside the loop and
  // those array indexes ON THE SIMPLEST FORM.
  // The collected information goes into loop.vArrayInfo
  public final void collectArrayInfo(final LTNode loop) {

    loop.vArrayInfo = new Vector();

    // Enumerate nodes and get ld/st from objects that are known
    // to be loop invariants

    loop.nodes.forEachElement(new Action() {
      public void doWith(Object obj) {
        // Array info already invalidated
	if (loop.vArrayInfo == null)
	  return;

        CNode node = (CNode)obj;

	node.melnovia.forEachLdStNode(new Action() {
	  public void doWith(Object obj) {
	    // Almost the same as before
	    if (loop.vArrayInfo == null)
	      return;
            // Get all stores and loads
	    boolean bRead = true;

	    CmdNode ndCmd = (CmdNode)obj;
            int nType = ndCmd.opcode;

	    switch (ndCmd.opcode) {
	    case 46:	// IALOAD
	    case 47:	// LALOAD
	    case 48:	// FALOAD
	    case 49:	// DALOAD
	    case 50:	// AALOAD
	    case 51:	// BALOAD
	    case 52:	// CALOAD
	    case 53:	// SALOAD
	      break;
	    case 79:	// IASTORE
	    case 80:	// LASTORE
	    case 81:	// FASTORE
	    case 82:	// DASTORE
	    case 84:	// BASTORE
	    case 85:	// CASTORE
	    case 86:	// SASTORE
              bRead = false;
              // Maps a store opcode onto its matching load opcode, so the subtraction below gives
              // one element-type index for both. For example, IASTORE 79 becomes 46 and then 0,
              // and SASTORE 86 becomes 53 and then 7. Opcode 83 is not listed, so AASTORE never
              // reaches this point, while AALOAD gets index 4.
              nType -= 79;
              nType += 46;
              break;
            default:
              return;
	    }

            nType -= 46;
	    Vector srcs = ndCmd.getAllSrcs();

	    // First check arrayReference
	    Cmd1Node ndAddress;
	    try {
	      ndAddress = (Cmd1Node)srcs.elementAt(0);
	    } catch (ClassCastException e) {
	      // One access through an array reference that is not invariant abandons array info for
	      // the whole loop. Both callbacks check for null first and then stop.
	      loop.vArrayInfo = null;
	      return;
	    }

	    if (ndAddress.bLoopInvariant != true) {
	      loop.vArrayInfo = null;
	      return;
	    }

	    int nArray = reads(ndAddress)[0];

	    boolean bValid = true;
	    Triple offset;

	    offset = getTriple((DFNode)srcs.elementAt(1), loop);
	    // An index with no triple does not drop the array from the list. It only marks that array
	    // invalid.
	    if (offset == null )
	      bValid = false;

	    // Now find the node if it has appeared before

	    int nSize = loop.vArrayInfo.size();
	    ArrayInfo ai = null;

	    for (int i = 0; i < nSize; i ++) {
	      ArrayInfo info = (ArrayInfo)loop.vArrayInfo.elementAt(i);
	      if (info.nArray == nArray)
		ai = info;
	    }

	    // Not found - create information node
	    if (ai == null)  {
	      // The element type comes from the first access seen for that array.
	      ai = new ArrayInfo(nArray, nType);
	      loop.vArrayInfo.addElement(ai);
	    }

	    if (ai.vArrayAccess == null)
	      ai.vArrayAccess = new Vector();
	    if (bValid)
	      ai.vArrayAccess.addElement(new AAccessAtom(bRead, offset));
	    else
	      ai.bValid = false;	// Prohibit optimization for that array	
	  }
	});
      }
    });
  }

}
