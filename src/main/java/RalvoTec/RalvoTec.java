/*
 * Runs dataflow analyses over one method's CGraph, using bitsets over nObjects variables in which
 * indices below nGlobalObjects are globals. computeDefAndUse builds each block's def and use sets,
 * the method's global writes, an external-call flag and the set of variables that only ever hold 0
 * or 1; calls into other methods of the current class are analysed first through a new RalvoTec on
 * the callee's graph. computeLiveVar and computeReachDef each call it and then iterate backward
 * liveness or forward reaching definitions until no block's sets change.
 */
package RalvoTec;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.QMNode;

import Debug.Debug;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Optimizations.BCOOut;
import Optimizations.GlobalOptimizations;

import Utils.BitSet;
import Utils.BitSetVector;
import Utils.IntegerVector;

import bco.BCO;

import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Method;

import java.util.Vector;

public class RalvoTec extends GlobalOptimizations {
    /**
     * Every global index set; it is OR-ed into a block's def and use sets when a call may touch
     * any global.
     */
    final BitSet bsAllGlobals;

    protected boolean interMethodAnalysis = false;

    public RalvoTec(CGraph cfGraph) {
	super(cfGraph);
	bsAllGlobals = new BitSet(nGlobalObjects);
	bsAllGlobals.set();
    }
  
    public RalvoTec(CGraph cfGraph, boolean _interMethodAnalysis) {
	super(cfGraph);
	bsAllGlobals = new BitSet(nGlobalObjects);
	bsAllGlobals.set();
	interMethodAnalysis = _interMethodAnalysis;
    }

    // reuses bs when it already has the requested size
    public BitSet newBitSet(BitSet bs, int size) {
	if (bs == null) {
	    return new BitSet(size);
	}
	// A set of the wrong size is replaced, not resized; a matching one is cleared and returned, so
	// callers must not keep older contents of it.
	if (bs.size() != size) {
	    return new BitSet(size);
	}
	bs.clear();
	return bs;
    }

    public void printBitSet(String label,BitSet bs) {
	throw new RuntimeException();
    }

    public void printIntegerVector(String label,IntegerVector vector) {
	throw new RuntimeException();
    }

    /**
     * True only for a Cmd1Node whose opcode and add_opcode1 both equal the given values.
     */
    public final boolean cmpCmd1Node(Node node, int opc, int opc1) {
	if(!(node instanceof Cmd1Node)) { return false; }
	Cmd1Node cmd1 = (Cmd1Node)node;
	return ((cmd1.opcode == opc) && (cmd1.add_opcode1 == opc1));
    }

    // Computes DEF and USE sets of the blocks, the global writes of the
    // method and which variables hold only boolean values.
    public final void computeDefAndUse() {
	computeDefAndUse(false);
    }
    
    // help function for compute DEF and USE for optimization of virtual
    // functions
    public final void computeDefAndUse(boolean hasStore0) {
	ConstantPool cp = BCO.gclass.getClassFile().getConstantPool();
	// Set once a virtual call was treated as analysable on the assumption that variable
	// nGlobalObjects is never stored; a later store to it restarts the whole run with hasStore0
	// true.
	boolean wasVirtCall = false;
	// Resetting globalWrite matters: a non-null globalWrite is what callers test to see whether
	// this graph has already been analysed.
	cfGraph.globalWrite = new IntegerVector();
	cfGraph.noExternalCalls = true;
	Vector selfCalls = new Vector();
	
	cfGraph.booleanVar = newBitSet(cfGraph.booleanVar,nObjects);
	cfGraph.booleanVar.set(); // all true
	// Globals start as not boolean; every other variable stays boolean until a write of some value
	// other than 0 or 1 clears it.
	cfGraph.booleanVar.xor(bsAllGlobals); // all global write =false
      
	for(int i = 0; i < cfgNodes.length; i++) {
	    CNode cNode = cfgNodes[i];
	    cNode.def = newBitSet(cNode.def,nObjects);
	    cNode.use = newBitSet(cNode.use,nObjects);
	    Node base_begin = cNode.melnovia.nodeBegin();
	    Node base_end = cNode.melnovia.nodeEnd();
	    for(Node nd = MelnoVia.nextGMNode(base_begin); nd != base_end;
		nd = MelnoVia.nextGMNode(nd)) {
		CmdNode cmdNode = (CmdNode)nd;
		if(cmdNode.isCall()) {
		    // process call
		    int cp_index = ((Cmd1Node)cmdNode).add_opcode1;
		    // skip calls into java/lang/* except Object.wait,
		    // Thread.yield and Thread.sleep
		    if(cp.getRefClass(cp_index).regionMatches(0,"java/lang/",0,10)&&
			     !BCO.gclass.getClassFile().getName().regionMatches(0,"java/lang/",0,10)) {
				 String method_name = cp.getRefName(cp_index);
				 String class_name = cp.getRefClass(cp_index);
				 if((class_name.equals("java/lang/Object")&&
					 method_name.equals("wait")) ||
				    (class_name.equals("java/lang/Thread")&&
				     method_name.equals("yield")) ||
				    (class_name.equals("java/lang/Thread")&&
				     method_name.equals("sleep"))) {
				     } else {
					 BCOOut.debug(cp.getRefClass(cp_index)+" skipped");
					 continue;
				     }
			     }
		    boolean fromThisClass = false;
		    // find method and its CGraph
		    if(cp.getRefClass(cp_index).equals(BCO.gclass.getClassFile().getName())&&
		       (BCO.gclass.getClassFile().getMethod(cp.getRefName(cp_index),
							    cp.getRefDescriptor(cp_index)) != null)) {
			if (BCO.gclass.getCGraph_CP(cp_index) != null) {
			    fromThisClass = true;
			}
		    }

		    if(fromThisClass) {
			CGraph met_cfg = BCO.gclass.getCGraph_CP(cp_index);
			Method met_info = met_cfg.getMethodInfo();

			// recursive call
			if(met_cfg == cfGraph) {
			    // A self call cannot use this method's global writes until the whole method is
			    // scanned, so its block is recorded and given them after the loop; the continue
			    // also skips the external-call and all-globals handling below.
			    selfCalls.addElement(cNode);
			    continue;
			}
			// abstract and native methods have no body to analyse
			if (met_info.isAbstract() || met_info.isNative()) {
			    fromThisClass = false;
			}
			// virtual methods are analysed only when called on this
			else if (!met_info.isStatic() && !met_info.isFinal() &&
			    !met_info.isPrivate()) {
			    // optimization for virtual functions
			    fromThisClass = !hasStore0&&cmpCmd1Node(MelnoVia.dataSource(cmdNode),25,0);
			    if(fromThisClass) { wasVirtCall = true; }
			}

			if(fromThisClass) {
			    // call dataflow analysis
			    if(met_cfg.globalWrite == null) {
				BCOOut.printDL("CALL computeDefAndUse on ",met_cfg.nodeBegin());
				RalvoTec df_new = new RalvoTec(met_cfg);
				df_new.computeDefAndUse();
				BCOOut.printDL("RET  computeDefAndUse on ",met_cfg.nodeBegin());
			    }
		    
			    // add globalWrites to this and def
			    if(met_cfg.ralvotec && met_cfg.noExternalCalls) {
				int loc_ind;
				for(int j=0; j<met_cfg.globalWrite.size(); j++) {
				    int ind = met_cfg.globalWrite.getInt(j);
				    cfGraph.globalWrite.chackedAdd(ind);
				    loc_ind=cpIndex[ind];
				    if(loc_ind >= 0) { cNode.def.set(loc_ind); } // add global to def 
				}
			    } else { fromThisClass = false; }
			}
		    }


		    if(!fromThisClass) {
			cfGraph.noExternalCalls = false;
			cNode.hasExternalCalls = true;
		    }

		    // Uses always grow by all globals; defs do too unless the callee was analysable and
		    // the block is a condition block.
		    if(!fromThisClass || !cNode.isCondCode) {
			cNode.def.or(bsAllGlobals);
		    }
		    cNode.use.or(bsAllGlobals);
		} else {
		    int[] nodeReads = null;
		    if(cmdNode instanceof Cmd1Node) {
			nodeReads = reads((Cmd1Node)cmdNode);
		    }
		    if(nodeReads != null) {
			// A read counts as a use only if the block has not already defined it, e.g. for "x =
			// 1; y = x" x goes into def but not into use.
			if (!cNode.def.get(nodeReads[0]))
			    cNode.use.set(nodeReads[0]);
			if ((nodeReads.length > 1) && !cNode.def.get(nodeReads[1]))
			    cNode.use.set(nodeReads[1]);
		    }
		    int[] nodeWrites = writes(cmdNode);
		    if(nodeWrites != null) {
			int varind;
			for(int j=0; j<nodeWrites.length; j++) {
			    varind = nodeWrites[j];
			    cNode.def.set(varind);
			    if(varind < nGlobalObjects) { // global object
				cfGraph.globalWrite.chackedAdd(enIndex[varind]);
			    }
			    // Writing variable nGlobalObjects invalidates any earlier virtual-call assumption:
			    // the method restarts with hasStore0 true and returns, so the restarted run
			    // produces the final sets; with no such call yet, hasStore0 makes later virtual
			    // calls count as external.
			    if(varind == nGlobalObjects) {
				if(wasVirtCall) {
				    computeDefAndUse(true);
				    return;
				} else { hasStore0 = true; }
			    }
			}
			if(nodeWrites.length > 1) {
			    // A node writing two variables clears both from booleanVar.
			    cfGraph.booleanVar.clear(nodeWrites[0]);
			    cfGraph.booleanVar.clear(nodeWrites[1]);
			} else {
			    varind = nodeWrites[0];
			    // A single write keeps a variable boolean only if its source is an integer
			    // constant 0 or 1, or an integer QMNode whose two values are each 0 or 1; e.g. x =
			    // 2 clears x.
			    if((varind >= nGlobalObjects) && 
			       cfGraph.booleanVar.get(varind)) {
				boolean isbool = false;
				Node src = MelnoVia.dataSource(cmdNode);
				if(src instanceof ConstNode) {
				    ConstNode constNode = (ConstNode)src;
				    if(constNode.Type == ConstNode.IntegerType) {
					int constVal = constNode.value.intValue();
					if((constVal == 0) || (constVal == 1)){
					    isbool = true;
					}
				    }
				} else if(src instanceof QMNode) {
				    QMNode iQMark = (QMNode)src;
				    if(Opcode.isQMark(iQMark.opcode)&&
				       (iQMark.Type == QMNode.IntegerType)) {
					int constVal0 = iQMark.add_opcode1.intValue();
					int constVal1 = iQMark.add_opcode2.intValue();
					if(((constVal0==0)||(constVal0==1))&&
					   ((constVal1==0)||(constVal1==1))){
					    isbool = true;
					}
				    }
				}
				if(!isbool) {
				    cfGraph.booleanVar.clear(varind);
				}
			    }
			}
		    }
		}
	    }
	    
	}

	// Each self-call block defines every global this method writes, including those gathered from
	// other callees.
	for(int i=0; i<selfCalls.size(); i++) {
	    CNode cNode = (CNode)selfCalls.elementAt(i);
	    for(int j=0; j<cfGraph.globalWrite.size(); j++) {
		int ind = cfGraph.globalWrite.getInt(j);
		int loc_ind=cpIndex[ind];
		if(loc_ind >= 0) { cNode.def.set(loc_ind); } // add global to def 
	    }
	}
	
	// Set last, so a callee whose run is still in progress is treated as not analysable.
	cfGraph.ralvotec = true;
    }


    /**
     * Backward liveness: out is the union of the successors' in sets and in = use ∪ (out − def),
     * repeated until a pass changes no block's in.
     */
    public final void computeLiveVar() {
	
	// calculate def/use sets
	computeDefAndUse(); 

	// calculate IN/OUT sets
        for(int i = 0; i < cfgNodes.length; i++) {
            CNode cNode = cfgNodes[i];
            cNode.in = newBitSet(cNode.in,nObjects);
            cNode.out = newBitSet(cNode.out,nObjects);
	}
	boolean change = true;
	BitSet oldIn = new BitSet(nObjects);
	int nIterations = 0;
	while(change) {
	    nIterations++;
	    change = false;
	    for(int i = 0; i < cfgNodes.length; i++) {
		CNode bb = cfgNodes[i];
		oldIn.copy(bb.in);
		Vector bbSuccessors = bb.getAllSuccessors();
		// A block with no successors has in = use.
		if (bbSuccessors.size() == 0) {
		    bb.in.copy(bb.use);
		}
		else {
		    CNode sBB;
		    // A non-CNode first successor raises ClassCastException; the block then adds only its
		    // use set, and if other successors exist that entry is dropped and the rest are used.
		    try {
			sBB = (CNode)bbSuccessors.elementAt(0);
		    } catch(ClassCastException e) {
			bb.in.or(bb.use);
			if (!bb.in.equals(oldIn)) { change = true; }
			if(bbSuccessors.size() <= 1) { continue; }
			bbSuccessors.removeElementAt(0);
			sBB = (CNode)bbSuccessors.elementAt(0);
		    }
		    // compute out
		    bb.out.copy(sBB.in); 
		    for(int j = 1; j < bbSuccessors.size(); j++) {
			sBB = (CNode)bbSuccessors.elementAt(j);
			bb.out.or(sBB.in); 
		    }
		    // compute in
		    bb.in.copy(bb.out); 
		    bb.in.sub(bb.def);
		    bb.in.or(bb.use);
		    // compute in for expression blocks
		    for(int j = 0; j < bbSuccessors.size(); j++) {
			sBB = (CNode)bbSuccessors.elementAt(j);
			for(DuplexList list = sBB.InPrev; list != sBB;
			    list = list.InPrev) {
			    Edge ed = (Edge)list;
			    if(ed.hasFormat(ConstCGraph.ExceptionControlEdge) && 
			       (ed.getFrom() == bb)) {
				bb.in.or(sBB.in);
			    }
			}
		    }
		}
		if (!bb.in.equals(oldIn)) { change = true; }
	    }
	}
	if(Debug.isOptionSet(Debug.PrintLiveVarInfo)) {
	    BCOOut.println("Live variable information computed at " +
			    nIterations + " iterations");
	    printIntegerVector("GlobalWrites: ", cfGraph.globalWrite);
	    if (cfGraph.noExternalCalls) {
		BCOOut.println("ExternalCalls: no");
	    } else {
		BCOOut.println("ExternalCalls: yes");
	    }

	    for(int i = 0; i < cfgNodes.length; i++) {
		CNode cNode = cfgNodes[i];
		BCOOut.println("Block: " + cNode.toString(ConstGraph.ConstLabel));
		printBitSet("  use:",cNode.use);
		printBitSet("  def:",cNode.def);
		printBitSet("  in: ",cNode.in);
		printBitSet("  out:",cNode.out);
	    }
	}
    }

    /**
     * Forward reaching definitions per block: for each variable a BitSetVector records which
     * blocks' definitions reach. Returns the number of passes, or 0 for a graph with no blocks.
     */
    public final int computeReachDef() {  
        int nBB = cfgNodes.length;
    
        if (nBB == 0) { return 0; }	
    
	computeDefAndUse();
      
        for (int i = 0; i < nBB; i++) {
            CNode cNode = cfgNodes[i];
            BitSet bbDefInfo = cNode.def;
            cNode.a_in = new BitSetVector(nObjects, nBB);
            cNode.a_out = new BitSetVector(nObjects, nBB);
            cNode.a_gen = new BitSetVector(nObjects, nBB);
            cNode.a_kill = new BitSetVector(nObjects, nBB);

            // If block i defines variable j, gen holds (j, i) and kill holds every other block for
            // j; e.g. with 3 blocks and block 1 defining x, gen x = {1} and kill x = {0, 2}.
            for (int j = 0; j < nObjects; j++) {
                if (bbDefInfo.get(j)) {
                    cNode.a_kill.set(j);
                    cNode.a_kill.clear(j, i);
                    cNode.a_gen.set(j, i);
                }
            }
        }
    
        boolean[] change = new boolean[1];
        BitSetVector old_a_in = new BitSetVector(nObjects, nBB);
        BitSetVector old_a_out = new BitSetVector(nObjects, nBB);
        int nIterations = 0;
	// Shared across all blocks: only the first block found with no CNode predecessor gets out =
	// gen, and that happens once.
	boolean bFBB = false;
    
        change[0] = true;
        while (change[0]) {
            change[0] = false;
            nIterations++;
            for (int i = 0; i < nBB; i++) {
                CNode bb = cfgNodes[i];
                old_a_in.copy(bb.a_in);
                old_a_out.copy(bb.a_out);

                Vector bbPredecessors = bb.getAllPredecessors();
		// A block with no predecessors keeps empty in and out sets.
		if(bbPredecessors.size() == 0) {
		} else {
		    CNode pBB;
		    try {
			pBB = (CNode)bbPredecessors.elementAt(0);
		    } catch(ClassCastException e) {
			    // Begin may stand more than once, once for each handler entry.
			    int k = 1;
			    while (k < bbPredecessors.size() && !(bbPredecessors.elementAt(k) instanceof CNode)) k++;
			    if(k == bbPredecessors.size()) {
				if (!bFBB) {
				    bb.a_out.copy(bb.a_gen); 
				    bFBB = true;
				    change[0] = true;
				} 
				continue;
			    } else {
				pBB = (CNode)bbPredecessors.elementAt(k);
			    }
		    }
		    // in is the union of the CNode predecessors' out sets; out = (in − kill) ∪ gen.
		    bb.a_in.copy(pBB.a_out); 
		    for(int k = 1; k < bbPredecessors.size(); k++) {
			// Begin may stand after the first predecessor; it adds no definitions.
			if (!(bbPredecessors.elementAt(k) instanceof CNode)) continue;
			pBB = (CNode)bbPredecessors.elementAt(k);
			bb.a_in.or(pBB.a_out); 
		    }
		    bb.a_out.copy(bb.a_in); 
		    bb.a_out.sub(bb.a_kill); 
		    bb.a_out.or(bb.a_gen); 
		}
		// The loop ends after a pass in which no block's in or out set changed.
		if (!old_a_in.equals(bb.a_in) || !old_a_out.equals(bb.a_out)) {
		    change[0] = true;
		}
            }
        }
        if (Debug.isOptionSet(Debug.PrintReachDefInfo)) {
            // This replaces any other debug flags with PrintReachDefInfo only.
            Debug.flags = Debug.PrintReachDefInfo;
            Debug.println("Reaching definitions information (" +  
			  nIterations + " iterations were used) :");
            Debug.indent();
            for (int i = 0; i < cfgNodes.length; i++) {
                CNode cNode = cfgNodes[i];
                Debug.println("Block: " + cNode.toString(ConstGraph.ConstLabel));
                Debug.indent();
                Debug.println("a_in:");
		Debug.indent();
		for (int j = 0; j < nObjects; j++) {
		    Debug.println("Object " + j + ": " + cNode.a_in.get(j));
		}
                Debug.unIndent();
                Debug.println("a_gen:");
		Debug.indent();
                for (int j = 0; j < nObjects; j++) {
                    Debug.println("Object " + j + ": " + cNode.a_gen.get(j));
		}
                Debug.unIndent();
                Debug.println("a_kill:");
		Debug.indent();
		for (int j = 0; j < nObjects; j++) {
                    Debug.println("Object " + j + ": " + cNode.a_kill.get(j));
		}
                Debug.unIndent();
                Debug.println("a_out:");
		Debug.indent();
		for (int j = 0; j < nObjects; j++) {
		    Debug.println("Object " + j + ": " + cNode.a_out.get(j));
		}
		Debug.unIndent();
		Debug.println();
                Debug.unIndent();
            }
            Debug.unIndent();
        }
      
	// Only a_in and a_out are kept for later use; gen and kill are dropped to free their memory.
	for (int i = 0; i < nBB; i++) {
	    CNode cNode = cfgNodes[i];
	    cNode.a_gen = null;
	    cNode.a_kill = null;
	}
	System.gc();
	return nIterations;
    }
}
