package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.CmdNode;
import MelnoVia.CmdnNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.QMNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

public class ConstantFolding implements ConstMelnoVia, ConstCGraph {
/**
 * computeUnary, computeBinary and computeQuestionMark leave their result in one of these fields,
 * and the returned type code says which field holds it. All of this state is shared by every call,
 * so calls must not overlap.
 */
private static int i_value;
private static long l_value;
private static float f_value;
private static double d_value;

private static MelnoVia melnovia;
private static int folded;


private static final int getIntValue(Number value) 
{ 
	int result = 0;

	if ( value instanceof Integer ) {
		result = value.intValue();

	} else if ( value instanceof Float ) {
		// A Float read as int yields its raw IEEE bits, not a rounded value, so 1.0f reads as
		// 1065353216. A Long or Double throws, since a two-slot value must not be read as one
		// slot.
		result = Float.floatToIntBits(value.floatValue());

	} else {
		throw new OptimizerException("Double size constant is treated " +
		    "as single size.");
	}

	return result;
}


private static final float getFloatValue(Number value) 
{ 
	float result = 0;

	if ( value instanceof Float ) {
		result = value.floatValue();

	} else if ( value instanceof Integer ) {
		// An Integer read as float is reinterpreted bit for bit, so this helper and getIntValue
		// round-trip exactly.
		result = Float.intBitsToFloat(value.intValue());

	} else {
		throw new OptimizerException("Double size constant is treated " +
		    "as single size.");
	}

	return result;
}


/**
 * Same rule for two-slot values: a Double read as long gives its raw bits, and a single-size
 * constant throws.
 */
private static final long getLongValue(Number value) 
{ 
	long result = 0;

	if ( value instanceof Long ) {
		result = value.longValue();

	} else if ( value instanceof Double ) {
		result = Double.doubleToLongBits(value.doubleValue());

	} else {
		throw new OptimizerException("Single size constant is treated " +
		    "as double size.");
	}

	return result;
}


private static final double getDoubleValue(Number value) 
{ 
	double result = 0;

	if ( value instanceof Double ) {
		result = value.doubleValue();

	} else if ( value instanceof Long ) {
		result = Double.longBitsToDouble(value.longValue());

	} else {
		throw new OptimizerException("Single size constant is treated " +
		    "as double size.");
	}

	return result;
}


//	Result types: 1 = int, 2 = float, 3 = long, 4 = double.
private static final int computeUnary(Number op1, int opcode) 
{
	int type;

	switch ( opcode ) {
	//	Arithmetical unary operators.

		case 116:
			i_value = -getIntValue(op1);
			type = 1;
			break;

		case 117:
			l_value = -getLongValue(op1);
			type = 3;
			break;

		case 118:
			f_value = -getFloatValue(op1);
			type = 2;
			break;

		case 119:
			d_value = -getDoubleValue(op1);
			type = 4;
			break;

	//	Type conversions.

		case 145:
			i_value = (int)(byte)getIntValue(op1);
			type = 1;
			break;

		case 146:
			i_value = (int)(char)getIntValue(op1);
			type = 1;
			break;

		case 147:
			i_value = (int)(short)getIntValue(op1);
			type = 1;
			break;

		case 133:
			l_value = (long)getIntValue(op1);
			type = 3;
			break;

		case 134:
			f_value = (float)getIntValue(op1);
			type = 2;
			break;

		case 135:
			d_value = (double)getIntValue(op1);
			type = 4;
			break;

		case 136:
			i_value = (int)getLongValue(op1);
			type = 1;
			break;

		case 137:
			f_value = (float)getLongValue(op1);
			type = 2;
			break;

		case 138:
			d_value = (double)getLongValue(op1);
			type = 4;
			break;

		case 139:
			i_value = (int)getFloatValue(op1);
			type = 1;
			break;

		case 140:
			l_value = (long)getFloatValue(op1);
			type = 3;
			break;

		case 141:
			d_value = (double)getFloatValue(op1);
			type = 4;
			break;

		case 142:
			i_value = (int)getDoubleValue(op1);
			type = 1;
			break;

		case 143:
			l_value = (long)getDoubleValue(op1);
			type = 3;
			break;

		case 144:
			f_value = (float)getDoubleValue(op1);
			type = 2;
			break;

	//	Pseudo operations for long processing.

		case 16776964:
			// Yields the high 32 bits, while 16776965 yields the low 32. For 0x0000000500000007
			// this gives 5 here and 7 there.
			i_value = (int)(getLongValue(op1) >>> 32);
			type = 1;
			break;

		case 16776965:
			i_value = (int)getLongValue(op1);
			type = 1;
			break;

	//	Throw exception on unknown opcodes.

		default:
			throw new OptimizerException(
			    "Unknown unary arithmetic opcode: " + opcode + ".");
	}

	return type;
}


private static final int computeBinary(Number op1, Number op2, int opcode) 
{	
	int type;

	switch ( opcode ) {
	//	Arithmetical binary operators.

		case 96:
			i_value = getIntValue(op1) + getIntValue(op2);
			type = 1;
			break;
			
		case 97:
			l_value = getLongValue(op1) + getLongValue(op2);
			type = 3;
			break;
			
		case 98:
			f_value = getFloatValue(op1) + getFloatValue(op2);
			type = 2;
			break;
			
		case 99:
			d_value = getDoubleValue(op1) + getDoubleValue(op2);
			type = 4;
			break;

		case 100:
			i_value = getIntValue(op1) - getIntValue(op2);
			type = 1;
			break;
			
		case 101:
			l_value = getLongValue(op1) - getLongValue(op2);
			type = 3;
			break;
			
		case 102:
			f_value = getFloatValue(op1) - getFloatValue(op2);
			type = 2;
			break;
			
		case 103:
			d_value = getDoubleValue(op1) - getDoubleValue(op2);
			type = 4;
			break;

		case 104:
			i_value = getIntValue(op1) * getIntValue(op2);
			type = 1;
			break;
			
		case 105:
			l_value = getLongValue(op1) * getLongValue(op2);
			type = 3;
			break;
			
		case 106:
			f_value = getFloatValue(op1) * getFloatValue(op2);
			type = 2;
			break;
			
		case 107:
			d_value = getDoubleValue(op1) * getDoubleValue(op2);
			type = 4;
			break;

		case 108:
			// Integer and long / and % by zero throw ArithmeticException, which resolveConst
			// catches so the command stays unfolded. Float and double division never throw and
			// fold to Infinity or NaN.
			i_value = getIntValue(op1) / getIntValue(op2);
			type = 1;
			break;
			
		case 109:
			l_value = getLongValue(op1) / getLongValue(op2);
			type = 3;
			break;
			
		case 110:
			f_value = getFloatValue(op1) / getFloatValue(op2);
			type = 2;
			break;
			
		case 111:
			d_value = getDoubleValue(op1) / getDoubleValue(op2);
			type = 4;
			break;

		case 112:
			i_value = getIntValue(op1) % getIntValue(op2);
			type = 1;
			break;
			
		case 113:
			l_value = getLongValue(op1) % getLongValue(op2);
			type = 3;
			break;
			
		case 114:
			f_value = getFloatValue(op1) % getFloatValue(op2);
			type = 2;
			break;
			
		case 115:
			d_value = getDoubleValue(op1) % getDoubleValue(op2);
			type = 4;
			break;

	//	Shift arithmetical operators.

		case 120:
			// Java masks the shift count to its low 5 bits for int and 6 bits for long, so 1 << 33
			// folds to 2.
			i_value = getIntValue(op1) << getIntValue(op2);
			type = 1;
			break;
			
		case 121:
			l_value = getLongValue(op1) << getIntValue(op2);
			type = 3;
			break;
			
		case 122:
			i_value = getIntValue(op1) >> getIntValue(op2);
			type = 1;
			break;
			
		case 123:
			l_value = getLongValue(op1) >> getIntValue(op2);
			type = 3;
			break;
			
		case 124:
			i_value = getIntValue(op1) >>> getIntValue(op2);
			type = 1;
			break;
			
		case 125:
			l_value = getLongValue(op1) >>> getIntValue(op2);
			type = 3;
			break;

	//	Bitwise arithmetical operators.

		case 126:
			i_value = getIntValue(op1) & getIntValue(op2);
			type = 1;
			break;
			
		case 127:
			l_value = getLongValue(op1) & getLongValue(op2);
			type = 3;
			break;
			
		case 128:
			i_value = getIntValue(op1) | getIntValue(op2);
			type = 1;
			break;
			
		case 129:
			l_value = getLongValue(op1) | getLongValue(op2);
			type = 3;
			break;
			
		case 130:
			i_value = getIntValue(op1) ^ getIntValue(op2);
			type = 1;
			break;
			
		case 131:
			l_value = getLongValue(op1) ^ getLongValue(op2);
			type = 3;
			break;

	//	Pseudo operations for long processing.

		case 16776966:
			// Builds a long from a low word (op1) and a high word (op2). With op1 = 7 and op2 = 5
			// the result is 0x0000000500000007. The low word is taken unsigned.
			l_value =  ((long)getIntValue(op1) & 0xFFFFFFFFL)+
			          ((long)getIntValue(op2)<<32);
			type = 3;
			break;

	//	Comparison operators with some outputs.

		case 148:
			long l_val1 = getLongValue(op1);
			long l_val2 = getLongValue(op2);

			if ( l_val1 > l_val2 ) { i_value =  1; }
			else if ( l_val1 < l_val2 ) { i_value = -1; }
			else { i_value = 0; }

			type = 1;
		
			break;
		
		case 149:
			float f_val1 = getFloatValue(op1);
			float f_val2 = getFloatValue(op2);

			// A NaN operand yields -1 here and 1 in the 150 variant; the two cases differ only
			// there. The same holds for 151 and 152.
			if ( Float.isNaN(f_val1) || Float.isNaN(f_val2) ) {
				i_value = -1;
			}
			else if ( f_val1 > f_val2 ) { i_value =  1; }
			else if ( f_val1 < f_val2 ) { i_value = -1; }
			else { i_value = 0; }

			type = 1;
		
			break;

		case 150:
			f_val1 = getFloatValue(op1);
			f_val2 = getFloatValue(op2);

			if ( Float.isNaN(f_val1) || Float.isNaN(f_val2) ) {
				i_value = 1;
			}
			else if ( f_val1 > f_val2 ) { i_value =  1; }
			else if ( f_val1 < f_val2 ) { i_value = -1; }
			else { i_value = 0; }

			type = 1;
		
			break;
		
		case 151:
			double d_val1 = getDoubleValue(op1);
			double d_val2 = getDoubleValue(op2);

			if ( Double.isNaN(d_val1) || Double.isNaN(d_val2) ) {
				i_value = -1;
			}
			else if ( d_val1 > d_val2 ) { i_value =  1; }
			else if ( d_val1 < d_val2 ) { i_value = -1; }
			else { i_value = 0; }

			type = 1;
		
			break;

		case 152:
			d_val1 = getDoubleValue(op1);
			d_val2 = getDoubleValue(op2);

			if ( Double.isNaN(d_val1) || Double.isNaN(d_val2) ) {
				i_value = 1;
			}
			else if ( d_val1 > d_val2 ) { i_value =  1; }
			else if ( d_val1 < d_val2 ) { i_value = -1; }
			else { i_value = 0; }

			type = 1;
		
			break;

	//	Throw exception on unknown opcodes.
	
		default:
			throw new OptimizerException(
			    "Unknown binary arithmetic opcode: " + opcode + ".");
	}

	return type;
}


private static final boolean computeUnaryBranch(Number op1, int opcode)
{
	switch ( opcode ) {
	//	Unary branch operators.

		case 153:
			return (getIntValue(op1) == 0);

		case 154:
			return (getIntValue(op1) != 0);

		case 155:
			return (getIntValue(op1) < 0);

		case 156:
			return (getIntValue(op1) >= 0);

		case 157:
			return (getIntValue(op1) > 0);

		case 158:
			return (getIntValue(op1) <= 0);

	//	Throw exception on unknown opcodes.
	
		default:
			throw new OptimizerException(
			    "Unknown unary branch opcode: " + opcode + ".");
	}
}


private static final boolean computeBinaryBranch(Number op1, Number op2,
                                                 int opcode)
{
	switch ( opcode ) {
	//	Binary branch operators.

		case 159:
			return (getIntValue(op1) == getIntValue(op2));

		case 160:
			return (getIntValue(op1) != getIntValue(op2));

		case 161:
			return (getIntValue(op1) < getIntValue(op2));

		case 162:
			return (getIntValue(op1) >= getIntValue(op2));

		case 163:
			return (getIntValue(op1) > getIntValue(op2));

		case 164:
			return (getIntValue(op1) <= getIntValue(op2));

	//	Throw exception on unknown opcodes.
	
		default:
			throw new OptimizerException(
			    "Unknown binary branch opcode: " + opcode + ".");
	}
}


private static final int computeQuestionMark(Number op1, QMNode qMark)
{
	Number value;

	switch ( qMark.opcode ) {

		case 16776967:
			// A true condition picks add_opcode2 and a false one picks add_opcode1.
			value = (getIntValue(op1) == 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		case 16776968:
			value = (getIntValue(op1) != 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		case 16776969:
			value = (getIntValue(op1) < 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		case 16776970:
			value = (getIntValue(op1) >= 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		case 16776971:
			value = (getIntValue(op1) > 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		case 16776972:
			value = (getIntValue(op1) <= 0) ?
			  qMark.add_opcode2 : qMark.add_opcode1;
			break;

		default:
			throw new OptimizerException(
			        "Unknown question mark opcode: " + 
			        qMark.opcode + ".");
	}

	switch ( qMark.Type ) {
		case 1:
			i_value = value.intValue();
			break;

		case 2:
			f_value = value.floatValue();
			break;

		case 3:
			l_value = value.longValue();
			break;

		case 4:
			d_value = value.doubleValue();
			break;
	}

	return qMark.Type;
}


private static final void removeConst(Edge edge)
{
	Node const_node = edge.getFrom();

	melnovia.disconnect(edge);

	// An empty out-list points back to the node itself; a constant with no other consumer is
	// deleted.
	if ( const_node == const_node.OutNext ) {
		melnovia.deleteNode(const_node);
	}
}


/**
 * Folds each foldable command fed by this constant whose operands are all constant. The command is
 * replaced by a constant, and its consumers are moved over.
 */
private static final void resolveConst(ConstNode const_node)
{
	CmdNode cmd_node;
	int new_type;
	boolean const2const = false;
	final ConstNode first_const = const_node;

	DuplexList outList = const_node;

	while ( (outList = outList.OutNext) != const_node ) {
		Edge out_edge = (Edge)outList;

		//	only edges of format 1 or 2 are followed
		if ( !out_edge.hasFormat(SingleDataEdge) &&
		     !out_edge.hasFormat(DoubleDataEdge) ) {

			continue;
		}

		cmd_node = (CmdNode)out_edge.getTo();

		/* Skip all non-foldable opcodes. */

		int opcode = cmd_node.opcode;

		if ( !Opcode.isFoldable(opcode) ) {

			continue;
		}

		if ( Opcode.isBinary(opcode) ) {

			/*
			 * Fold only if the other operand is a CONST node too.
			 */

			DuplexList inList = cmd_node.InPrev;

			// The code treats the edge at the command's InPrev as the first operand. If that edge
			// is this constant's own edge, the other operand sits one step earlier and this
			// constant becomes op1. Exactly two inputs are assumed.
			boolean invert = (inList == outList);
			if ( invert ) { inList = inList.InPrev; }

			Edge in_edge = (Edge)inList;
			Node node = in_edge.getFrom();

			if ( !(node instanceof ConstNode) ) {

				continue;
			}

			/*
			 * The operation may fail with the given args
			 * (e.g. division by zero).
			 *
			 * If not, delete appropriate edge(in_edge) and make
			 * edge from const point to the next cmd. 
			 */

			try {
				if ( invert ) {
					new_type = computeBinary(
					    const_node.value,
					    ((ConstNode)node).value, opcode);
				} else {
					new_type = computeBinary(
					    ((ConstNode)node).value,
					    const_node.value, opcode);
				}
			} catch ( ArithmeticException e ) {
				/* Do not fold such things. */

				continue;
			}

			// The other constant's edge is removed only after the computation succeeds, so a
			// failed fold leaves the graph unchanged.
			removeConst(in_edge);

		} else if ( Opcode.isQMark(opcode) ) {
			new_type = computeQuestionMark(
			    const_node.value, (QMNode)cmd_node);

		} else {
			new_type = computeUnary(const_node.value, opcode);
		}

		// After this disconnect, a constant with no remaining uses becomes the result in place. A
		// constant still used elsewhere keeps its value, and a fresh constant is made instead.
		melnovia.disconnect(out_edge);

		/*
		 * check if we have constant node free to reconnect 
		 * if not create one constant node 
		 */

		if ( const_node != const_node.OutPrev ) {
			switch ( new_type ) {
				case 1:
					const_node = (ConstNode)
					    melnovia.newConst(i_value);
					break;

				case 2:
					const_node = (ConstNode)
					    melnovia.newConst(f_value);
					break;

				case 3:
					const_node = (ConstNode)
					    melnovia.newConst(l_value);
					break;

				case 4:
					const_node = (ConstNode)
					    melnovia.newConst(d_value);
					break;
			}
			// The fresh constant's first out-edge is dropped, so it feeds only the folded
			// command's consumers.
			melnovia.disconnect((Edge)const_node.OutNext);
 
		} else {
			/*
			 * We will reuse this node, but we have
			 * to set its type.
			 */
			const2const = true;
			// The reused node changes both its type code and its boxed value to the result's.
			const_node.Type = new_type;
 
			switch ( new_type ) {
				case 1:
					const_node.value =
					    new Integer(i_value);
					break;
				case 2:
					const_node.value =
					    new Float(f_value);
					break;
				case 3:
					const_node.value =
					    new Long(l_value);
					break;
				case 4:
					const_node.value =
					    new Double(d_value);
					break;
			}
		}
		
		// reconnectFrom moves the head edge off cmd_node. Looping until the out-list is empty
		// therefore hands every consumer to the constant.
		while ( cmd_node.OutNext != cmd_node ) {
			melnovia.reconnectFrom( 
			    (Edge)cmd_node.OutNext, const_node);
		}

		melnovia.deleteNode(cmd_node);

		folded++;

		// The result may itself feed a foldable command, so folding continues down the chain. For
		// example, (2 + 3) * 4 folds to 20 in two steps.
		resolveConst(const_node);

		// The recursive call has already handled the reused node's uses, and the walk position on
		// it is no longer valid, so stop here.
		if ( const2const ) { return; }

		// The walk goes on over the remaining uses of the constant it started from.
		const_node = first_const;
		outList = const_node;
	}
}


/**
 * Folds constant expressions inside the block, then folds the block's closing control command when
 * its inputs are known. Returns the number of folds.
 */
public static final int runMelnoVia(CGraph cgraph, CNode cnode)
{
	folded = 0;
	melnovia = cnode.melnovia;

	Node dfg_begin = melnovia.nodeBegin();
	Node dfg_end = melnovia.nodeEnd();

	DuplexList inList = dfg_begin;

	//	fold constants with other constants
	while ( (inList = inList.OutNext) != dfg_begin ) {
		Edge in_edge = (Edge)inList;
		Node node = in_edge.getTo();

		if ( !(node instanceof ConstNode) ) {

			continue;
		}

		/* node is CONST, resolve all constants. */

		ConstNode const_node = (ConstNode)node;
		resolveConst(const_node);
	}

	//	fold the control instruction at the end of the block
	CmdNode lastCmd = null;
	int opcode = 0;	
	inList = dfg_end;
	while ( (inList = inList.InPrev) != dfg_end ) {
		Edge inEdge = (Edge)inList;
		Node node = inEdge.getFrom();

		if ( !(node instanceof CmdNode) ) {

			continue;
		}

		//	test if there is any [cj]flow event at the end of this DF
		lastCmd = (CmdNode)node;
		opcode = lastCmd.opcode;

		if ( Opcode.Control(opcode) == 1 ) { break; }
	}

	//	no control instruction found, nothing to be done
	if ( inList == dfg_end ) { return folded; }
	if ( Opcode.isUnaryIf(opcode) ) {
		Edge tested_edge = (Edge)lastCmd.InPrev;
		Node tested_node = tested_edge.getFrom();

		if ( tested_node instanceof ConstNode ) {
			removeConst(tested_edge);

			if ( computeUnaryBranch(
			    ((ConstNode)tested_node).value, opcode) ) {

				// A condition that always holds becomes opcode 167, and the blocks reached only
				// through out-edge 2 are removed. A condition that never holds deletes the command
				// and prunes out-edge 1 instead.
				lastCmd.opcode = 167;

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks(
				    cgraph, cnode.getOutEdge(FailControlEdge));

			} else {
				melnovia.deleteNode(lastCmd);

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks(
				    cgraph, cnode.getOutEdge(JumpControlEdge));
			}

			folded++;
		}

	} else if ( Opcode.isBinaryIf(opcode) ) {

		Edge tested_edge1 = (Edge)lastCmd.InPrev;
		Node tested_node1 = tested_edge1.getFrom();

		Edge tested_edge2 = (Edge)tested_edge1.InPrev;
		Node tested_node2 = tested_edge2.getFrom();

		if ( tested_node1 instanceof ConstNode &&
		     tested_node2 instanceof ConstNode ) {

			/* Fold constants. */

			removeConst(tested_edge1);
			removeConst(tested_edge2);

			if ( computeBinaryBranch(
			    ((ConstNode)tested_node1).value,
			    ((ConstNode)tested_node2).value, opcode) ) {

				lastCmd.opcode = 167;

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks(
				    cgraph, cnode.getOutEdge(FailControlEdge));
			} else {
				melnovia.deleteNode(lastCmd);

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks(
				    cgraph, cnode.getOutEdge(JumpControlEdge));
			}

			folded++;

		} else if ( tested_node1 == tested_node2 &&
		            (opcode == 159 ||
		             opcode == 160) ) {

			/* Compare the same node with itself. */

			melnovia.disconnect(tested_edge1);
			melnovia.disconnect(tested_edge2);
			DeadCode.delete(cnode, tested_node1);

			// When a node is compared with itself, 159 always holds and 160 never does, whatever
			// the value. The node loses both uses and is passed to DeadCode.delete.
			if ( opcode == 159 ) {
				lastCmd.opcode = 167;

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks( 
				    cgraph, cnode.getOutEdge(FailControlEdge));
			} else {
				melnovia.deleteNode(lastCmd);

				/*
				 * Other out_edge is dead now, remove all 
				 * dead blocks if there is any
				 */

				DeadCode.removeDeadBlocks(
				    cgraph, cnode.getOutEdge(JumpControlEdge));
			}

			folded++;
		}

	} else if ( Opcode.isReferenceIf(opcode) ) {
		//	( ifnull, ifnonnull, if_acmpne, if_acmpeq )

		Edge tested_edge1 = (Edge)lastCmd.InPrev;
		Node tested_node1 = tested_edge1.getFrom();

		// The null constant is a command with opcode 1, not a ConstNode. Against it, 198 always
		// holds and 199 never does.
		if (opcode == 198 ||
		    opcode == 199) {

			/* Check if this has NULL for constant. */

			if ( tested_node1 instanceof CmdNode &&
			     ((CmdNode)tested_node1).opcode ==
			     1 ) {

				//	remove at first const
				removeConst(tested_edge1);

				if ( opcode == 198 ){
					lastCmd.opcode = 167;

					/*
					 * Other out_edge is dead now, remove
					 * all dead blocks if there is any
					 */

					DeadCode.removeDeadBlocks(
					    cgraph, cnode.getOutEdge(
					                    2));
				} else {
					//	remove from graph
					melnovia.deleteNode(lastCmd);

					/*
					 * Other out_edge is dead now, remove
					 * all dead blocks if there is any
					 */

					DeadCode.removeDeadBlocks(
					    cgraph, cnode.getOutEdge(
					                   1));
				}

				folded++;
			}

		} else {
  
			Edge tested_edge2 =(Edge)tested_edge1.InPrev;
			Node tested_node2 = tested_edge2.getFrom();

			// Two reference inputs are known equal when they are the same node or both are the
			// null command. Then 165 always holds, and any other opcode here never does.
			boolean testIsConst = (tested_node1 instanceof CmdNode)
			    && ((CmdNode)tested_node1).opcode ==
			    1;

			if ( tested_node1 == tested_node2 ||
			     (testIsConst &&
			     (tested_node2 instanceof CmdNode) &&
			     ((CmdNode)tested_node2).opcode ==
			     1) ) {

				/* Same node or both NULL constants. */

				if ( testIsConst ) {
					removeConst(tested_edge1);
					removeConst(tested_edge2);
				} else {
					melnovia.disconnect(tested_edge1);
					melnovia.disconnect(tested_edge2);

					DeadCode.delete(cnode, tested_node1);
				}

				if ( opcode == 165 ) {
					lastCmd.opcode = 167;

					/*
					 * Other out_edge is dead now, remove
					 * all dead blocks if there is any
					 */

					DeadCode.removeDeadBlocks(
					    cgraph, cnode.getOutEdge(
					    2));
				} else {
					//	remove from graph
					melnovia.deleteNode(lastCmd);

					/*
					 * Other out_edge is dead now, remove
					 * all dead blocks if there is any
					 */

					DeadCode.removeDeadBlocks(
					    cgraph, cnode.getOutEdge(
					                    1));
				}

				folded++;
			}
		}

	} else if ( opcode == 171 ||
	            opcode == 170 ) {
		//	switch
		Edge tested_edge1 = (Edge)lastCmd.InPrev;
		Node tested_node1 = tested_edge1.getFrom();

		if ( tested_node1 instanceof ConstNode ) {
			/* Fold constants. */

			removeConst(tested_edge1);

			int index = getIntValue(
			    ((ConstNode)tested_node1).value);
			int[] table = ((CmdnNode)lastCmd).add_opcode;
			int new_begin;

			// Table for 171: default at 0, pair count at 1, match/label pairs from 2. For {d, 2,
			// 5, L5, 9, L9}, sub_end is 6, index 9 picks L9 and index 4 picks d.
			if ( opcode != 170 ) {
				//	match/label pairs begin at index 2
				int sub_end = (table[1] << 1) + 2;

				//	default on index 0
				new_begin = table[0];

				for ( int i = 2; i < sub_end; i += 2 ) {
					if ( table[i] == index ) {
						new_begin = table[i+1];

						break;
					}
				}

			} else {
				// Table for 170: default at 0, bounds at 1 and 2, targets from 3. With min 10, max
				// 12 and index 11, the target is table[4].
				int min = table[1];
				int max = table[2];
				// 	check table index margins
				if ( index < min || index > max ) {
					//	default label on index 0
					new_begin = table[0];
				} else {
					//	caption begins at index 3
					new_begin = table[(index - min) + 3];
				}
			}

			/*
			 *	remove all cgraph out edges except those of
			 *	format 4 and the one to the chosen target
			 */

			DuplexList outList = cnode;

			// Advance only past a kept edge. removeDeadBlocks unlinks e, so the next edge is again
			// outList.OutNext.
			while ( outList.OutNext != cnode ) {

				Edge e = (Edge)outList.OutNext;

				if ( e.hasFormat(SpecialEdge) ||
				     ((CNode)e.getTo()).begin_pc == new_begin ){

					outList = e; 
				} else {

					DeadCode.removeDeadBlocks(cgraph, e);
				}
			}

			//	remove lastCmd and create new
			Node newNode = melnovia.newCmd(
			    167, new_begin);

			melnovia.disconnect(newNode.getInEdge(SpecialEdge));

			// All inputs of the switch move onto the new goto before the switch is deleted.
			while ( lastCmd.InPrev != lastCmd ) {
				melnovia.reconnectTo(
				    (Edge)lastCmd.InPrev, newNode);
			}

			melnovia.deleteNode(lastCmd);

			folded++;
		}
	}

	return folded;
}


/**
 * Folds every block except the end node, and reports whether anything changed anywhere.
 */
public static final boolean runCGraph(CGraph cgraph)
{
	int folded = 0;

	Node c_begin = cgraph.nodeBegin();
	Node c_end = cgraph.nodeEnd();
	DuplexList outList = c_begin;

	while ( (outList = outList.OutNext) != c_begin ) {
		Node node = ((Edge)outList).getTo();

		if ( node != c_end ) {
			folded += runMelnoVia(cgraph, (CNode)node);
		}
	}

	return (folded != 0);
}
}
