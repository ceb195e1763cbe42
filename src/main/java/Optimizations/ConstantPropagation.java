/*
 * Replaces loads of local variables and static fields with constant nodes when an earlier store on
 * the same memory chain wrote a known value, first within one block graph and then across a
 * control graph of blocks. runLocal and runStatic walk a block's memory chain and share one slot
 * encoding: null means no store seen, the array itself means unknown, nullMarker means an opcode-1
 * value, and a Number is the constant. runMelnoVia repeats folding and both walks on one block
 * until a round replaces nothing. runCGraph does the same across blocks, filling per-node
 * gen/in/out arrays, letting PropagateAction merge them, then rerunning the walks seeded with each
 * block's incoming values.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.Action;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.Trash;

public class ConstantPropagation implements ConstMelnoVia, ConstCGraph {
	/**
	 * Folding count of the most recent runMelnoVia call only; that method zeroes it on entry, and
	 * runBasicBlocks reads it right after each call.
	 */
	private static int folded;
	/**
	 * Scratch slots shared by runMelnoVia, grown but never shrunk. Each pass clears only the prefix
	 * it uses, so stale entries beyond it are never read.
	 */
	private static Object[] constants = new Object[256];
	/**
	 * Empty array used only for its identity, so it cannot be mistaken for a Number or for the
	 * array-itself unknown sentinel.
	 */
	private static int[] nullMarker = new int[0];
	/**
	 * One shared instance reused by every forEachNode sweep in runCGraph; its state is driven
	 * through PropagateAction's static setLength, reset and changed.
	 */
	private static Action propagator = new PropagateAction();

	/**
	 * In place replacement of local variable loads with constants
	 */
	private static final int runLocal(MelnoVia base, Object[] locals) {
		int result = 0;
		Node graphEnd = base.nodeEnd();
		Node node = base.nodeBegin();
		Node next;

		// Start at the first node after begin on the memory chain; node trails next so the chain
		// can be re-read from node after next is deleted.
		next = node.getOutEdge(GlobalMemoryEdge).getTo();
		while (next != graphEnd) {
			int opcode = ((CmdNode)next).opcode;

			if (Opcode.isLocalVarLoad(opcode)) {
				int index = ((Cmd1Node)next).add_opcode1;
				Object value = locals[index];

				// Only a Number or nullMarker triggers replacement; null (no store yet) and the
				// array itself (unknown) keep the load.
				if (value != null && value != locals) {
					// The load is spliced out of the memory chain first, so its predecessor now
					// points at its successor and the re-read below skips the deleted node.
					base.reconnectFrom(next.getOutEdge(GlobalMemoryEdge), next.getInEdge(GlobalMemoryEdge).getFrom());
					Node newConst;
					if (value == nullMarker) {
						newConst = base.newCmd(1);
					} else {
						newConst = base.newConst((Number)value);
					}
					// The first out edge of the new node is dropped, then each user edge of the
					// load is moved onto it until the load's out list points back to the load
					// itself.
					base.disconnect((Edge)newConst.OutNext);
					while (next.OutNext != next) {
						base.reconnectFrom((Edge)next.OutNext, newConst);
					}
					base.deleteNode(next);
					++result;
				} else {
					// Without a replacement node advances; after one, node stays put so the next
					// read follows the spliced edge.
					node = next;
				}
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			} else if (Opcode.isLocalVarStore(opcode)) {
				node = next;
				int index = ((Cmd1Node)node).add_opcode1;
				// The stored value comes from the first in edge; any other operand marks the slot
				// unknown, e.g. storing an add result sets locals[index] = locals.
				Node operand = ((Edge)node.InPrev).getFrom();
				if (operand instanceof ConstNode) {
					locals[index] = ((ConstNode)operand).value;
				} else if (((CmdNode)operand).opcode == 1) {
					locals[index] = nullMarker;
				} else {
					locals[index] = locals;
				}
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			} else {
				node = next;
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			}
		}
		return result;
	}

	/**
	 * In place replacement of static loads with constants
	 */
	private static final int runStatic(MelnoVia base, Object[] statics) {
		int result = 0;
		Node graphEnd = base.nodeEnd();
		Node node = base.nodeBegin();
		Node next;

		next = node.getOutEdge(GlobalMemoryEdge).getTo();
		while (next != graphEnd) {
			int opcode = ((CmdNode)next).opcode;

			if (Opcode.isStaticLoad(opcode)) {
				int index = ((Cmd1Node)next).add_opcode1;
				Object value = statics[index];

				if (value != null && value != statics) {
					base.reconnectFrom(next.getOutEdge(GlobalMemoryEdge), next.getInEdge(GlobalMemoryEdge).getFrom());
					Node newConst;
					if (value == nullMarker) {
						newConst = base.newCmd(1);
					} else {
						newConst = base.newConst((Number)value);
					}
					base.disconnect((Edge)newConst.OutNext);
					while (next.OutNext != next) {
						base.reconnectFrom((Edge)next.OutNext, newConst);
					}
					base.deleteNode(next);
					++result;
				} else {
					node = next;
				}
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			} else if (Opcode.isStaticStore(opcode)) {
				node = next;
				int index = ((Cmd1Node)node).add_opcode1;
				Node operand = ((Edge)node.InPrev).getFrom();
				if (operand instanceof ConstNode) {
					statics[index] = ((ConstNode)operand).value;
				} else if (((CmdNode)operand).opcode == 1) {
					statics[index] = nullMarker;
				} else {
					statics[index] = statics;
				}
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			} else if (Opcode.isCall(opcode)) {
				node = next;
				// A method call makes every static value unknown
				int size = statics.length;
				// Every slot is overwritten, not just those seen, so after a call no static load
				// in this block is replaced until a new store to that slot.
				for (int i = 0; i < size; ++i) {
					statics[i] = statics;
				}
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			} else {
				node = next;
				next = node.getOutEdge(GlobalMemoryEdge).getTo();
			}
		}
		return result;
	}

	/**
	 * 只在BB内进行全局常数传播
	 * @param cf ClassFile对象。用于获取常量池的长度。
	 * @param cgraph CGraph对象。
	 * @param cnode 当前基本块所对应的CNode对象。
	 * @return 若在此基本块中有常数传播的应用，则返回优化次数。
	 */
	public static final int runMelnoVia(ClassFile cf, CGraph cgraph, CNode cnode) {
		int counter = 0, oldCounter;
		folded = 0;
		int constPoolSize = Trash.getConstantPoolLength(cf); // 常量池大小
		int localsSize = cgraph.sizeLocal(); // 本地变量大小
		// constants is indexed by local slot in runLocal and by constant pool index in runStatic,
		// so it must cover the larger; e.g. 40 pool entries and 5 locals need 40 slots.
		int max = Math.max(constPoolSize, localsSize);
		
		// 根据 Max 重新实例化 constants
		if (max > constants.length) { 	
			constants = new Object[max];
		}
		
		MelnoVia base = cnode.melnovia;
		// Folding can expose new constant stores and replacements can enable more folding, so
		// rounds repeat until one replaces no load; folding counts alone do not keep the loop
		// going.
		while (true) {
			folded += ConstantFolding.runMelnoVia(cgraph, cnode);
			
			oldCounter = counter;

			// Only the used prefix is reset, so every slot the walk can read starts as no store
			// seen.
			for (int i=0; i<localsSize; ++i) {
				constants[i] = null;
			}
			counter += runLocal(base, constants);
			for (int i=0; i<constPoolSize; ++i) {
				constants[i] = null;
			}
			counter += runStatic(base, constants);

			if (counter == oldCounter) {
				break;
			}
		}
		return counter;
	}
	
	
	
	/**
	 * 只在BB内进行全局常数传播. 对基本块
	 * 返回：
	 * (1) 如果ConstantPropagation对基本块没有任何优化，返回false。
	 * (2) 如果有优化返回true。
	 */
	public static final boolean runBasicBlocks(ClassFile cf, CGraph base) {
		int count1=0, count2=0;
		
		Node graphBegin = base.nodeBegin(); //CGraph的开始节点
		Node graphEnd = base.nodeEnd();	  //CGraph的结束节点
		DuplexList nextNode = graphBegin;
		Node node;
		
		//对每个节点进行常数传播。
		while((nextNode = nextNode.OutNext) != graphBegin) {
			// Blocks are reached through begin's out-edge list; the end node has no block graph
			// and is skipped.
			node = ((Edge)nextNode).getTo();
			if(node != graphEnd) {		
				count1 += runMelnoVia(cf, base, (CNode)node);
				// folded is reset by each runMelnoVia call, so it must be summed right after that
				// call.
				count2 += folded;
			}
		}
		//如果有优化之处，就返回true.
		return count1!=0 || count2!=0;
	}
	
	
	
	/**
	 * Constant propagation across the whole control graph; returns true if any load was replaced
	 * or ConstantFolding.runCGraph reported a change in any round. A graph without a
	 * FailControlEdge out of begin is left untouched and returns false.
	 */
	public static final boolean runCGraph(ClassFile cf, CGraph base) {
		int counter = 0, oldCounter;
		boolean cp = false;
		System.gc();
		Node node;
		Node graphBegin = base.nodeBegin();
		Node graphEnd = base.nodeEnd();
		Edge firstEdge = graphBegin.getOutEdge(FailControlEdge);
		if (firstEdge != null) {
			Node first = firstEdge.getTo();

			int constPoolSize = Trash.getConstantPoolLength(cf);
			int localsSize = base.sizeLocal();
			int length = Math.max(constPoolSize, localsSize);

			// Initialize the temporary Objects

			DuplexList nextNode = graphBegin;
			while ((nextNode = nextNode.OutNext) != graphBegin) { // 把所有点的临时数据都初始化
				node = ((Edge)nextNode).getTo();
				if (node != graphEnd) {
					CNode cnode = (CNode)node;
					// Each block gets its own arrays of the larger size because the locals and
					// statics passes reuse them in turn.
					cnode.cp_genkill = new Object[length];
					cnode.cp_in = new Object[length];
					cnode.cp_out = new Object[length];
				}
			}

			while (true) { // 即迭代不动点的思想
				cp = ConstantFolding.runCGraph(base) || cp;

				oldCounter = counter;

				nextNode = graphBegin;
				while ((nextNode = nextNode.OutNext) != graphBegin) { // 第一遍全局常数传播
					node = ((Edge)nextNode).getTo();
					if (node == graphEnd) {
						continue;
					}
					CNode cnode = (CNode)node;
					Object[] cp_genkill = cnode.cp_genkill;
					Object[] cp_in = cnode.cp_in;
					Object[] cp_out = cnode.cp_out;

					for (int i=0; i<localsSize; ++i) {
						cp_genkill[i] = null;
					}
					counter += runLocal(cnode.melnovia, cp_genkill);
					for (int i=0; i<localsSize; ++i) {
						cp_in[i] = null;
						Object value = cp_genkill[i];
						// A slot made unknown in the block, or never stored in the entry block
						// where nothing is known on entry, exports the sentinel cp_out; otherwise
						// the block's last value is exported, including null for not written.
						if (value != cp_genkill && !(cnode == first && value == null)) {
							cp_out[i] = value;
						} else {
							cp_out[i] = cp_out;
						}
					}
				}

				// PropagateAction sweeps all nodes over the first localsSize slots and repeats
				// until a sweep reports no change.
				PropagateAction.setLength(localsSize);
				do { // 第二次全局常数传播
					PropagateAction.reset();
					base.forEachNode(propagator);
				} while (PropagateAction.changed());

				nextNode = graphBegin;
				while ((nextNode = nextNode.OutNext) != graphBegin) {
					node = ((Edge)nextNode).getTo();
					// Only nodes whose in list is not empty and that have a SpecialEdge in edge
					// are rerun, now seeded with cp_in so loads before any store in the block can
					// take incoming constants.
					if (node != graphEnd && node != node.InPrev && node.getInEdge(SpecialEdge) != null) {
						CNode cnode = (CNode)node;
						counter += runLocal(cnode.melnovia, cnode.cp_in);
					}
				}

				nextNode = graphBegin;
				while ((nextNode = nextNode.OutNext) != graphBegin) {
					node = ((Edge)nextNode).getTo();
					if (node == graphEnd) {
						continue;
					}
					CNode cnode = (CNode)node;
					Object[] cp_genkill = cnode.cp_genkill;
					Object[] cp_in = cnode.cp_in;
					Object[] cp_out = cnode.cp_out;

					for (int i=0; i<constPoolSize; ++i) {
						cp_genkill[i] = null;
					}
					counter += runStatic(cnode.melnovia, cp_genkill);
					for (int i=0; i<constPoolSize; ++i) {
						cp_in[i] = null;
						Object value = cp_genkill[i];
						if (value != cp_genkill && !(cnode == first && value == null)) {
							cp_out[i] = value;
						} else {
							cp_out[i] = cp_out;
						}
					}
				}

				PropagateAction.setLength(constPoolSize);
				do {
					PropagateAction.reset();
					base.forEachNode(propagator);	
				} while (PropagateAction.changed());

				nextNode = graphBegin;
				while ((nextNode = nextNode.OutNext) != graphBegin) {
					node = ((Edge)nextNode).getTo();
					if (node != graphEnd && node != node.InPrev && node.getInEdge(SpecialEdge) != null) {
						CNode cnode = (CNode)node;
						counter += runStatic(cnode.melnovia, cnode.cp_in);
					}
				}

				// The whole round of folding, local and static passes repeats until it replaces no
				// load.
				if (counter == oldCounter) {
					break;
				}
			}

			// The per-node arrays are released after the loop so they do not outlive this pass.
			nextNode = graphBegin;
			while ((nextNode = nextNode.OutNext) != graphBegin) {
				node = ((Edge)nextNode).getTo();
				if (node == graphEnd) {
					continue;
				}
				CNode cnode = (CNode)node;
				cnode.cp_genkill = null;
				cnode.cp_in = null;
				cnode.cp_out = null;
			}
		}
		return counter!=0 || cp;
	}
}
