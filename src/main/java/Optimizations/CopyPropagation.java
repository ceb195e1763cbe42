/*
 * Removes local-variable stores and loads along each CNode's global-memory chain. A walk over the
 * chain counts the loads that follow each store. When a store's value is never loaded, the store
 * is deleted; when exactly one load follows, the stored value is wired straight into that load's
 * consumers. Before such a rewrite, a recursive search colors the data subgraph feeding the store,
 * checks that nothing between the store and the load writes a variable that subgraph reads, and
 * moves the subgraph's chain nodes down to the load. The subgraph color and read set are filled by
 * findDataSubGraph and read afterwards by testSourceVar and moveGMNodes, so that order is
 * required.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.Cmd2Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.QMNode;
import MelnoVia.ConstMelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.IntegerVector;

import bco.BCO;

import com.sun.javawand.classfile.Method;

import options.Options;

//============================================================
public class CopyPropagation extends GlobalOptimizations
{
//------------------------------------------------------------
	protected int [] nLoads;
	/**
	 * Indexed by add_opcode1 + nGlobalObjects: lastStore keeps the latest store seen for each
	 * variable and lastLoad the latest load, while nLoads counts loads since that store, with -1
	 * meaning no store has been seen yet.
	 */
	protected Cmd1Node [] lastStore;
	protected Cmd1Node [] lastLoad;

	/**
	 * All three arrays have nObjects entries, so every variable index, plus one for the second
	 * word of a two-word value, must stay below nObjects.
	 */
	public CopyPropagation(CGraph cfGraph) {
		super(cfGraph);

		nLoads    = new int[nObjects];
		lastStore = new Cmd1Node[nObjects];
		lastLoad  = new Cmd1Node[nObjects];
	}

/*============================================================
   int var1 = rt...;
   int var2 = var1;
   int var3 = var2 + 3;
   --------------------------------------------------
   int var1 = rt...;
   int var3 = var1 + 3;
   ============================================================*/
//------------------------------------------------------------
	public static final int numberDataOutEdges(Node node) {
		int c = 0;

		// Out-edges form a circular list whose head is the node itself, so the walk ends when
		// OutPrev comes back to node; only data edges are counted.
		for (DuplexList ed = node.OutPrev; ed != node; ed = ed.OutPrev) {
			Edge edge = (Edge)ed;
			if (MelnoVia.isDataEdge(edge)) {
				c++;
			}
		}

		return c;
	}
//------------------------------------------------------------

	protected int sg_color = 0;
	/**
	 * Marks of the current data subgraph: its color and the variable indices its commands read,
	 * both reset by findDataSubGraph.
	 */
	protected IntegerVector sg_use = new IntegerVector();

//------------------------------------------------------------
	public final boolean testOutEdges(Node nd, boolean newBase) {
		// Decides by its out-edges whether a source node may join the subgraph. An edge of format
		// 1 or 2 leading outside the subgraph rejects the node, unless newBase is false and the
		// node is a local load. Formats 8 and 16 reject only when newBase is true, format 64 is
		// ignored, and any other format rejects.
		for (DuplexList ed = nd.OutPrev; ed != nd; ed = ed.OutPrev) {
			Edge edge = (Edge)ed;
			switch (edge.getFormat()) {
			case 1:
			case 2:
				if (edge.getTo().color != sg_color) {
					if (newBase || !(nd instanceof Cmd1Node) || !(Opcode.isLocalLoad(((Cmd1Node)nd).opcode))) {
						BCOOut.printDL("01_findDataSubGraph: __out edge is found: ", edge);
						return false;
					}
				}
				break;

			// Format 8 falls through into the format 16 test, so both formats give the same
			// result.
			case 8:
				if (newBase) {
					BCOOut.printDL("01_findDataSubGraph: out StackEdge and another CNode: ", edge);
					return false;
				}
			case 16:
				if (newBase) {
					BCOOut.printDL("01_findDataSubGraph: out OrderEdge and another CNode: ", edge);
					return false;
				}
				break;

			case 64:
				break;

			default:
				BCOOut.printDL("01_findDataSubGraph: unsupported out edge: ", edge);
				return false;
			}
		}

		return true;
	}
//------------------------------------------------------------
	private int ident = 0;

	public final boolean dataSubGraph(Node nd, boolean newBase) {
		// ident only indents the debug output.
		ident += 2;

		// The node is colored before its inputs are visited, so a node reached by two paths is
		// searched only once.
		nd.color = sg_color;
		BCOOut.printDL(ident, nd);

		if (nd instanceof CmdNode) {
			CmdNode cmdNode = (CmdNode)nd;
			int opcode = cmdNode.opcode;

			Method info = cfGraph.getMethodInfo();
			Options opt = BCO.cfOptions.getMethodOptions(info);
			// The RTsafe option chooses which of the two exception tests rules a command out.
			if (opt.RTsafe) {
				if (Opcode.CanRaiseException(opcode)) {
					BCOOut.printDL("01_findDataSubGraph: unsupported cmd: ", cmdNode);
					return false;
				}
			}
			else if (Opcode.canRaiseException(opcode)) {
				BCOOut.printDL("01_findDataSubGraph: unsupported cmd: ", cmdNode);
				return false;
			}

			if (Opcode.isWRorRD(opcode) && newBase) {
				BCOOut.printDL("01_findDataSubGraph: RD/WR and another CNode ", cmdNode);
				return false;
			}

			if (cmdNode instanceof Cmd1Node) {
				// Indices read by the command are added to sg_use, and a second index too when
				// reads returns two, so testSourceVar can look for later writes to them.
				int reads[] = reads((Cmd1Node)cmdNode);
				BCOOut.printDL("reads "+reads+"  in ", cmdNode);
				if(reads != null) {
					sg_use.add(reads[0]);
					if(reads.length > 1) {
						sg_use.add(reads[1]);
					}
				}
			}

			for (DuplexList ed = nd.InPrev; ed != nd; ed = ed.InPrev) {
				Edge edge = (Edge)ed;

				// Chain, special and stack edges are skipped, and any other in-edge that is not a
				// data edge stops the search.
				if (MelnoVia.isGMEdge(edge) || MelnoVia.isSpecialEdge(edge) ||
				    MelnoVia.isStackEdge(edge))
				{
					continue;
				}

				if (!MelnoVia.isDataEdge(edge)) {
					BCOOut.printDL("01_findDataSubGraph: unsupported in edge: ", edge);
					return false;
				}

				Node node = edge.getFrom();
				// An uncolored source must pass testOutEdges before it is colored and searched in
				// turn; sources that are already colored are skipped.
				if (node.color != sg_color) {
					if (!testOutEdges(node, newBase)) return false;
					if (!dataSubGraph(node, newBase)) return false;
				}
			}

			ident -= 2;
			return true;

		}
		else if ((nd instanceof ConstNode) || (nd == base_begin)) {
			ident -= 2;
			return true;
		}

		BCOOut.printDL("01_findDataSubGraph: unsupported nd type: ", nd);
		return false;
	}

//------------------------------------------------------------
	protected boolean findDataSubGraph(Node topNode, boolean newBase) {
		BCOOut.debug("01_findDataSubGraph starting...");

		ident = 0;

		// A fresh color and an empty sg_use keep marks from an earlier search out of this one.
		sg_color = base.getFreeColor();
		sg_use.removeAllElements();

		if (!dataSubGraph(topNode, newBase)) {
			BCOOut.debug("01_findDataSubGraph failed");
			return false;
		}

		return true;
	}

//------------------------------------------------------------
	protected boolean testSourceVar(Node node1, Node node2) {
		// Walks the chain strictly between node1 and node2, stopping early on null. A call fails
		// if the subgraph reads any index below nGlobalObjects; any other command fails if it
		// writes a recorded index, and for a two-word write both words are checked. Example: with
		// sg_use holding nGlobalObjects+2, a store to that index between the two nodes returns
		// false.
		for (Node nd = MelnoVia.nextGMNode(node1); nd != node2; nd = MelnoVia.nextGMNode(nd)) {
			BCOOut.printDL("01_testSourceVar: ", nd);
			if (nd == null) break;
			if (nd instanceof CmdNode) {
				CmdNode cmd = (CmdNode)nd;
				if(cmd.isCall()) {
					for(int i=0;i<sg_use.size();i++) {
						if(sg_use.getInt(i) < nGlobalObjects) {
							BCOOut.printDL(new StringBuffer().append(
								"01_testSourceVar failed: source global var ").
								append(sg_use.get(i)).append(" using is found in ").toString(), cmd);
							return false;
						}
					}	
				}
				else {
					int nd_writes[] = writes(cmd);
					if(nd_writes != null) {
						boolean twoword = nd_writes.length > 1;
						for(int i=0;i<sg_use.size();i++) {
							int src_var = sg_use.getInt(i);
							if(src_var == nd_writes[0] || 
							   (twoword && src_var == nd_writes[1])) {
								BCOOut.printDL(new StringBuffer().append(
									"01_testSourceVar failed: source var_ind ").
									append(src_var).append(" using is found in ").toString(), cmd);
								return false;
							}
						}
					}
				}
			}
		}

		return true;
	}
//------------------------------------------------------------
	protected void moveGMNodes(Node topNode, Node nodeBefore) {
		// Walks back from topNode to base_begin. Each subgraph node with no data edge leaving the
		// subgraph is placed before nodeBefore, and nodeBefore then becomes that node, so the
		// moved nodes keep their original order just ahead of the load.
		for (Node nd = topNode; nd != base_begin;) {
			Node node = nd;
			// The predecessor is taken before the node is moved, because moving relinks the chain.
			nd = MelnoVia.prevGMNode(nd);
			if (nd == null) {
				BCOOut.error("moveGMNodes: no GM edges from ", node);
			}

			// Nodes outside the subgraph stay where they are.
			if (node.color != sg_color) continue;

			boolean flag = false;
			for (DuplexList ed = node.OutPrev; ed != node; ed = ed.OutPrev) {
				Edge edge = (Edge)ed;
				if (MelnoVia.isDataEdge(edge)) {
					if (edge.getTo().color != sg_color) {
						BCOOut.printDL("08_out_edge: ", edge);
						flag = true;
					}
				}
			}

			if (!flag) {
				BCOOut.printDL_("moving ", node);
				BCOOut.printDL("  before ", nodeBefore);
				base.replaceGMNodeBefore(node, nodeBefore);
				nodeBefore = node;
			}
		}
	}
//============================================================
	// Pattern optimization
	// ((DFG_value == 0)? 0: 1)
	//
	//     21 load
	//        |
	//     QMark 16776967
	//        |
	//     QMark 16776967
	//        |
	//     54 store
	//
	//============================================================
	static MelnoVia dfg_pattern = new MelnoVia();
	/**
	 * The pattern is a straight data chain; its -1 operands act as wildcards in findDFGPattern,
	 * and each QM node carries the values 0 and 1.
	 */
	static Node pat_load = dfg_pattern.newCmd(21,-1);
	static {
		Node qm1 = dfg_pattern.newQM(16776967,new Integer(0),new Integer(1));
		dfg_pattern.connect(pat_load,qm1,ConstMelnoVia.SingleDataEdge);

		Node qm2 = dfg_pattern.newQM(16776967,new Integer(0),new Integer(1));
		dfg_pattern.connect(qm1,qm2,ConstMelnoVia.SingleDataEdge);

		Node istore = dfg_pattern.newCmd(54,-1);
		dfg_pattern.connect(qm2,istore,ConstMelnoVia.SingleDataEdge);

	}
//------------------------------------------------------------
	public boolean isEqualNumbers(int type1,Number n1,int type2,Number n2) {
		// Type codes 1 to 4 compare as int, float, long and double; different codes are never
		// equal, and any other code throws. Float and double use ==, so NaN never matches and 0.0
		// matches -0.0.
		if(type1 != type2) return false;
		switch(type1) { 
		case 1:
			return n1.intValue() == n2.intValue();
		case 2:
			return n1.floatValue() == n2.floatValue();
		case 3:
			return n1.longValue() == n2.longValue();
		case 4:
			return n1.doubleValue() == n2.doubleValue();
		}
		throw new RuntimeException("CopyPropagation: unknown Number type");
	}
//------------------------------------------------------------
	protected Node findDFGPattern(Node node, Node pnode) {
		// Compares node with pattern node pnode, then recurses on the data target of each. The
		// result is the node paired with the last pattern node, or null on a mismatch or when the
		// checked chain ends first.
		BCOOut.printDL("findDFGPattern: entered ",node);
		BCOOut.printDL("findDFGPattern: pattern ",pnode);

		if(node == null) return null;

		if(pnode instanceof Cmd2Node) {
			// if(opcode2 == -1) => opcode2 is ignored
			if(!(node instanceof Cmd2Node)) return null;
			int opc = ((Cmd2Node)pnode).add_opcode2;
			if(opc != -1 && opc != ((Cmd2Node)node).add_opcode2) {
				return null;
			}
		}
		if(pnode instanceof Cmd1Node) {
			// if(opcode1 == -1) => opcode1 is ignored
			if(!(node instanceof Cmd1Node)) return null;
			int opc = ((Cmd1Node)pnode).add_opcode1;
			if(opc != -1 && opc != ((Cmd1Node)node).add_opcode1) {
				return null;
			}
		}
		if(pnode instanceof CmdNode) {
			// if(opcode == -1) => opcode is ignored
			if(!(node instanceof CmdNode)) return null;
			int opc = ((CmdNode)pnode).opcode;
			if(opc != -1 && opc != ((CmdNode)node).opcode) {
				return null;
			}
		}
		if(pnode instanceof ConstNode) {
			if(!(node instanceof ConstNode)) return null;
			ConstNode n1 = (ConstNode)pnode;
			ConstNode n2 = (ConstNode)node;
			if(!isEqualNumbers(n1.Type,n1.value,n2.Type,n2.value)) return null;
		}
		if(pnode instanceof QMNode) {
			if(!(node instanceof QMNode)) return null;
			QMNode n1 = (QMNode)pnode;
			QMNode n2 = (QMNode)node;
			// QM nodes are compared on both operand values, using the pattern node's Type.
			if(!isEqualNumbers(n1.Type,n1.add_opcode1,n2.Type,n2.add_opcode1)) return null;
			if(!isEqualNumbers(n1.Type,n1.add_opcode2,n2.Type,n2.add_opcode2)) return null;
		}

		Node next_pnode = MelnoVia.dataTarget(pnode);
		if(next_pnode == null) return node;
		Node next_node = MelnoVia.dataTarget(node);
		return findDFGPattern(next_node,next_pnode);
	}
//------------------------------------------------------------
	protected boolean checkQMark(Node node1) {
		// Requires booleanVar to be set and the pattern to match from the load that feeds node1.
		// The load must be of a variable marked in booleanVar, and the pattern's store must write
		// the same variable. Then node1, the QM node feeding the store and the store itself are
		// deleted, and the load is deleted too once nothing reads it.
		if(cfGraph.booleanVar == null) return false;
		
		Node load = MelnoVia.dataSource(node1);
		BCOOut.printDL("   ",node1);
		Node store = findDFGPattern(load,pat_load);
		if(store == null) return false;
		
		Cmd1Node loadCmd = (Cmd1Node)load;
		if(!cfGraph.booleanVar.get(loadCmd.add_opcode1+nGlobalObjects)) return false;
		if(loadCmd.add_opcode1 != ((Cmd1Node)store).add_opcode1) return false;
		base.deleteNode(node1);
		base.deleteNode(MelnoVia.dataSource(store));
		base.deleteNode(store);
		if(MelnoVia.dataTarget(load) == null) base.deleteNode(load);
		return true;
	}
//------------------------------------------------------------
	protected void delStoreAndLoad(Node cmdStore, Node cmdLoad) {
		// The value feeding the store takes the load's place: the store is deleted, the load is
		// unlinked from the chain, and the load's edges are moved onto topNode, so the load's
		// consumers read that value directly.
		Node topNode = MelnoVia.dataSource(cmdStore);
		BCOOut.printDL("topNode=",topNode);

		base.deleteNode(cmdStore);
		base.unconnectGMEdges(cmdLoad);

		base.reconnectOutEdges(cmdLoad, topNode);
		base.reconnectInEdges(cmdLoad, topNode);
		// After the rewrite, topNode is checked for the boolean QM pattern, which is folded when
		// found.
		if(checkQMark(topNode)) {
			OptimizationInfo.addOpt(60);
		}
	}
//------------------------------------------------------------
	public boolean propogateStoreToLoad(Node cmdStore, Node cmdLoad) {

		// When the load is the very next chain node, no command lies between the two, so no
		// subgraph check or move is needed.
		if (MelnoVia.nextGMNode(cmdStore) == cmdLoad) {
			OptimizationInfo.addOpt(58);
		}
		else {
			// Otherwise the subgraph feeding the store is found with newBase false and checked
			// against writes between the store and the load. Only then is it moved next to the
			// load, so a failed check returns before any node is moved or deleted.
			if (!findDataSubGraph(cmdStore, false)) return false;

			if (!testSourceVar(cmdStore, cmdLoad)) return false;

			moveGMNodes(cmdStore, cmdLoad);
		}

		delStoreAndLoad(cmdStore, cmdLoad);
		return true;
	}

//------------------------------------------------------------
	public final boolean isTwoWordGMCmd(int opcode) {
		// Sorts load and store opcodes into one-word and two-word kinds; an opcode in neither list
		// is reported as an error and treated as one word.
		switch (opcode) {
		case 21:
		case 23:
		case 25:
		case 54:
		case 56:
		case 58:
		case 16776974:
			return false;

		case 22:
		case 24:
		case 55:
		case 57:
			return true;

		default:
			BCOOut.error(new StringBuffer().append("copyPropagation: unknown load/store opcode: ").append(opcode).toString());
			return false;
		}
	}
//------------------------------------------------------------
	protected boolean analysePrevValue(int var_ind, boolean twoWordSize) {
		// Judges the previous store to var_ind just before a new store to it is recorded. With no
		// loads since, it is a dead store; with exactly one, its value may go straight to that
		// load. A count of -1 or above 1 returns false.
		Cmd1Node cmdStore = lastStore[var_ind];
		int n_loads = nLoads[var_ind];

		BCOOut.printDL("analysePrevValue: cmdStore=",cmdStore);

		if (twoWordSize) {
			// For a two-word value, both slots must hold the same store and the same load count.
			if (lastStore[var_ind+1] != cmdStore) return false;
			if (nLoads[var_ind+1] != n_loads) return false;
		}

		BCOOut.debug(new StringBuffer().append("n_loads=").append(n_loads).toString());

		if (n_loads == 0) {
			// Dead stores are removed only under the RS option, and the store's source node is
			// passed to DeadCode.delete as well.
			if(!BCO.m_options.RS) return false;
			BCOOut.printDL_("Redundand store: deleting ", cmdStore);
			BCOOut.printDL(" in ", baseCNode);
			MelnoVia melnovia = baseCNode.melnovia;
			Node source = MelnoVia.dataInEdge(cmdStore).getFrom();
			DeadCode.delNode(baseCNode, cmdStore);
			DeadCode.delete(baseCNode, source);
			OptimizationInfo.addOpt(53);
		}
		else if (n_loads == 1) {
			Cmd1Node cmdLoad = lastLoad[var_ind];
			
			// A last load with opcode 169 is never rewritten.
			if(cmdLoad.opcode == 169) return false;

			if (twoWordSize && lastLoad[var_ind+1] != cmdLoad) return false;

			if (propogateStoreToLoad(cmdStore, cmdLoad)) {
				BCOOut.printDL_("propagation of ", cmdStore);
				BCOOut.printDL("to ", cmdLoad);
				BCOOut.debug("returning true");
				return true;
			}
		}
		return false;
	}
//============================================================

	protected void processCNode(CNode cNode) {
		// Every count starts at -1, so loads seen before a variable's first store are not counted.
		for (int i = 0; i < nObjects; i++) {
			nLoads[i] = -1;
		}

		boolean isLoad = false;
		int var_ind = 0;
		for (Node nd = base_begin.nextNode(ConstMelnoVia.GlobalMemoryEdge); nd != base_end;) {
			Node node = nd;
			// nd moves on before node is handled, because handling node may delete or move it.
			nd = MelnoVia.nextGMNode(nd);
			if (node == null) BCOOut.error("copyPropagation: GlobalMemory edge not found");

			if (!(node instanceof Cmd1Node)) continue;
			Cmd1Node op = (Cmd1Node)node;
			int opcode = op.opcode;

			boolean prev_isLoad = isLoad;
			isLoad = Opcode.isLocalLoad(opcode);
			boolean isStore = Opcode.isLocalStore(opcode);

			// Only local loads and stores are handled, and opcode 132 is skipped even then.
			if (!isLoad && !isStore || (opcode == 132)) continue;
			// Opcode 169 only counts as a load of its variable and becomes its last load, without
			// the check for a repeated load.
			if (opcode == 169) {
				var_ind = op.add_opcode1 + nGlobalObjects;
				if (nLoads[var_ind] >= 0) nLoads[var_ind] ++;
				lastLoad[var_ind] = op;
				continue;
			}

			int prev_var_ind = var_ind;
			var_ind = op.add_opcode1 + nGlobalObjects;
			boolean twoWordSize = isTwoWordGMCmd(op.opcode);

			if (isStore) {
				// The previous store is judged before this store replaces it in lastStore.
				if (analysePrevValue(var_ind, twoWordSize)) {
					OptimizationInfo.addOpt(54);
				}

				// A store with no data input gets count 3, which analysePrevValue never treats as
				// 0 or 1, so that store is never removed or propagated.
				if (MelnoVia.dataInEdge(op) == null) {
					nLoads[var_ind] = 3;
					continue;
				}
			}
			else if (prev_isLoad && prev_var_ind == var_ind) {
				base.unconnectGMEdges(op);
				base.reconnectOutEdges(op, lastLoad[var_ind]);
				base.deleteNode(op);
				continue;
			}

			if (isLoad) {
				if (nLoads[var_ind] >= 0) nLoads[var_ind] ++;
				lastLoad[var_ind] = op;
			}
			else {
				// A store restarts its variable's count at 0.
				nLoads[var_ind] = 0;
				lastStore[var_ind] = op;
			}

			// A two-word value updates the next slot as well, so analysePrevValue can check that
			// both halves agree.
			if (twoWordSize) {
				if (isLoad) {
					if (nLoads[var_ind+1] >= 0) nLoads[var_ind+1] ++;
					lastLoad[var_ind+1] = op;
				}
				else {
					nLoads[var_ind+1] = 0;
					lastStore[var_ind+1] = op;
				}
			}
		}
	}
//============================================================
}

//============================================================
