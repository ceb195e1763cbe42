/*
 * Rewrites loads of a local variable so they read another local that holds the same value.
 * processCNode first runs findDupl over base_begin..base_end. That pass redirects loads inside the
 * range and leaves in dupl1 the copies still valid at its end. propagateVar then pushes each such
 * copy into later blocks. findVarUse walks successors to collect the blocks that read the copy and
 * the other predecessors of each block it enters; loads are rewritten only if all those
 * predecessors were reached in the same walk. Every rewrite sets result.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.MelnoVia;
import MelnoVia.ConstMelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import java.util.Vector;

public class VariablePropagation extends GlobalOptimizations {
	public boolean result = false;
	/**
	 * dupl1[v] is the object v was copied from; -1 means none.
	 */
	protected int[] dupl1;

	/**
	 * findVarUse fills both lists: checkNodes gets predecessors that must also be reached, and
	 * varUses gets blocks that read the copy. propagateVar empties them before each walk.
	 */
	Vector checkNodes = new Vector(); Vector varUses = new Vector();
	
	public VariablePropagation(CGraph cfg) {
		super(cfg);
		dupl1 = new int[nObjects];
	}

	public static boolean isControlEdge(Edge edge){
		return edge.hasFormat(ConstMelnoVia.SingleDataEdge) || edge.hasFormat(ConstMelnoVia.DoubleDataEdge);
	}
	
	/**
	 * Walks depth-first from srcCNode, painting nodes with color; a node already painted returns
	 * true without being walked again. A successor is entered only if var_ind is in its in set.
	 * The walk goes no further past a successor that defines var_ind or src_ind, since there the
	 * two locals may no longer match.
	 */
	public boolean findVarUse(CNode srcCNode, int var_ind, int src_ind, int color) {
		if (srcCNode.color == color) {
			return true;
		}
		srcCNode.color = color;

		boolean res = false;
		for (DuplexList ed = srcCNode.OutPrev; ed != srcCNode; ed = ed.OutPrev) {
			Edge edge = (Edge)ed;
			
			if (isControlEdge(edge)) {
				Node node = edge.getTo();
				if (node instanceof CNode) {
					CNode cNode = (CNode)node;
					
					if (cNode.in.get(var_ind)) {
						// These are the other ways into the entered block; propagateVar gives up
						// unless each of them was also painted.
						for (DuplexList ed2 = cNode.InPrev; ed2 != cNode; ed2 = ed2.InPrev) {
							if (ed2 != ed) {
								Edge edge2 = (Edge)ed2;
								if (isControlEdge(edge2)) {
									checkNodes.addElement(edge2.getFrom());
								}
							}
						}
						
						if (cNode.use.get(var_ind)) {
							varUses.addElement(cNode);
							res = true;
						}
						if (cNode.def.get(var_ind)) {
							continue;
						}
						if (cNode.def.get(src_ind)) {
							continue;
						}
						res |= findVarUse(cNode,var_ind,src_ind,color);
					}
				}
			}
		}
		return res;
	}
	
	public void propagateVar(Node node1, Node node2, int var_ind, int src_ind) {
		for (Node nd = MelnoVia.nextGMNode(node1);nd != node2; nd = MelnoVia.nextGMNode(nd)) {
			if (localLoadInd(nd) == var_ind) {
				((Cmd1Node)nd).add_opcode1 = src_ind - nGlobalObjects;
				result = true;
				BCOOut.printDL_("propagateVar for ", nd);
				BCOOut.printDL("in ", node1);
				OptimizationInfo.addOpt(64);
			}
			int st_ind = localStoreInd(nd);
			// This test runs after the load test; a store to either local ends the stretch where
			// both hold the same value.
			if (st_ind == var_ind || st_ind == src_ind) {
				break;
			}
		}
	}

	
	public void propagateVar(CNode srcCNode, int var_ind, int src_ind) {
		checkNodes.removeAllElements();
		varUses.removeAllElements();
	
		int color = cfGraph.getFreeColor();

		if (!findVarUse(srcCNode,var_ind, src_ind, color)) {
			return;
		}
		// An unpainted predecessor is a path into a block on the walk that does not pass through
		// srcCNode's copy, so nothing is rewritten for this pair.
		for (int i = 0;i < checkNodes.size(); i++) {
			Node node = (Node) checkNodes.elementAt(i);
			if (node.color != color) {
				return;
			}
		}

		for (int i = 0;i < varUses.size(); i++) {
			CNode cNode = (CNode) varUses.elementAt(i);
			MelnoVia dfg = cNode.melnovia;
			propagateVar(dfg.nodeBegin(), dfg.nodeEnd(), var_ind, src_ind);
		}
	}
	
	protected int localStoreInd(Node node) {
		if (!(node instanceof Cmd1Node)) {
			return -1;
		}
		Cmd1Node op = (Cmd1Node)node;
		if (!Opcode.isLocalStore(op.opcode)) {
			return -1;
		}
		// Locals are numbered after the globals: with nGlobalObjects at 10, slot 2 is index 12,
		// and callers write index minus 10 back into add_opcode1.
		return op.add_opcode1 + nGlobalObjects;
	}
	
    protected int localLoadInd(Node node) {
		if (!(node instanceof Cmd1Node)) {
			return -1;
		}
		Cmd1Node op = (Cmd1Node)node;
		if (!Opcode.isLocalLoad(op.opcode)) {
			return -1;
		}
		return op.add_opcode1 + nGlobalObjects;
	}
	
    // True if store2 is reached from store1 before last, with no other store to the same local in between.
    private boolean checkBefore(Node store1, Node store2, Node last) {
    	if (!Opcode.isLocalStore(((CmdNode)store1).opcode)) {
			return false;
		}

    	int var = ((Cmd1Node)store1).add_opcode1;
    	while (true) {
		    store1 = MelnoVia.nextGMNode(store1);
		    if (store1 == store2) {
		    	return true;
		    } else if (store1 == last) {
		    	return false;
		    } else if (Opcode.isLocalStore(((CmdNode)store1).opcode) && var == ((Cmd1Node)store1).add_opcode1) {
		    	return false;
		    }
    	}
    }
    
    /**
     * Loads are redirected during the walk itself, so each load sees the copies known at its own
     * position.
     */
    protected void findDupl() {
		for (int i = 0; i < nObjects; i++) {
			dupl1[i] = -1;
		}

		for (Node nd = MelnoVia.nextGMNode(base_begin);nd != base_end; nd = MelnoVia.nextGMNode(nd)) {
			int var_ind = localLoadInd(nd);
			if (var_ind >= 0) {
				if (dupl1[var_ind] >= 0) {
					((Cmd1Node)nd).add_opcode1 = dupl1[var_ind] - nGlobalObjects;
					result = true;
					BCOOut.printDL_("local propagateVar for ", nd);
					BCOOut.printDL("in ", base_begin);
					OptimizationInfo.addOpt(64);
				}
			} else {
				var_ind = localStoreInd(nd);
				if (var_ind >= 0) {
					dupl1[var_ind] = -1;
					// Every copy of this local loses its source, not only the last one.
					for (int i = 0; i < nObjects; i++) {
						if (dupl1[i] == var_ind) {
							dupl1[i] = -1;
						}
					}
					// If the stored value comes from a load of another local, this local becomes
					// its copy. Otherwise, dataTarget may give for that source an earlier local
					// store with no store to its local in between; then both locals took the same
					// value and this one is recorded as its copy.
					Node src = MelnoVia.dataSource(nd);

                    int var2_ind = localLoadInd(src);
                    if (var2_ind < 0) {
						Node trg = MelnoVia.dataTarget(src);
						if (trg != nd && checkBefore(trg, nd, base_end)) {
							var2_ind = localStoreInd(trg);
						}
                	}

					if (var2_ind >= 0) {
						dupl1[var_ind] = var2_ind;
					}
				}
			}
		}
	}
	
	protected void processCNode(CNode cNode) {
        findDupl();
        for (int i = 0; i < nObjects; i++) {
            if (dupl1[i] >= 0) {
            	propagateVar(cNode, i, dupl1[i]);
            }
        }
	}
}
