/*
 * Builds a comparison key for one command node: its opcode plus the kind (constant, local or
 * another expression) and id of up to two operands, read from the node's incoming edges or from
 * its add_opcode1 value. Two keys are equal when the opcode and both operands agree, or, for a
 * commutative opcode, when the operands agree in swapped order. ExpressionVector uses that
 * equality to give matching operations one shared node id.
 */
package RalvoTec;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

// Operation with the kinds and ids of its operands, used to find equal
// expressions.
public class Expression implements ConstGraph {
    /**
     * The kind codes start at 1, so 0 in op2_type marks an expression with no second operand.
     */
    public static final int CONSTANT		= 1;
    public static final int LOCAL		= 2;
    public static final int EXPRESSION		= 3;

    /**
     * The command node this key was built from; toString prints it and ExpressionVector reads and
     * copies its id.
     */
    public CmdNode parent;
  
    public int opcode;
    public int op1_type;
    /**
     * The meaning of an id depends on its type: a constant's value (or raw float/double bits), a
     * local's index, or the id of the command node that produces the operand.
     */
    public long op1_id;
    public int op2_type;
    public long op2_id;

    Expression(CmdNode cmd_node) {
	parent = cmd_node;
	opcode = cmd_node.opcode;
	// A static load has no data input, so its constant pool index alone, stored as a constant
	// operand, tells two such loads apart.
	if(Opcode.isStaticLoad(opcode)) {
	    op1_type = CONSTANT;
	    op1_id = ((Cmd1Node)cmd_node).add_opcode1; // CP index
	    op2_type = 0;
	    op2_id = 0;
	    return;
	}
	// The edge at InPrev supplies the first operand; for a binary opcode the edge before it
	// supplies the second.
	DuplexList iterator = cmd_node.InPrev;
	Node node = ((Edge)iterator).getFrom();
	op1_type = getOperandType(node);
	op1_id = getOperandId(node,op1_type);
	if(Opcode.isBinary(opcode)) {
	    node = ((Edge)iterator.InPrev).getFrom();
	    op2_type = getOperandType(node);
	    op2_id = getOperandId(node,op2_type);
	} else if(Opcode.isDynamicLoad(opcode)) {
	    // A dynamic load keeps its constant pool index as a second operand, so two loads match
	    // only when both the base and the index agree.
	    op2_type = CONSTANT;
	    op2_id = ((Cmd1Node)cmd_node).add_opcode1; // CP index
	} else {
	    op2_type = 0;
	    op2_id = 0;
	}
    }

    /**
     * Throws RalvoTecException for any command that is not foldable, a load or a local load.
     */
    private static final int getOperandType(Node node) {
	// Constants are tested first; any other node is cast to CmdNode, which throws
	// ClassCastException for a node that is neither.
	if(node instanceof ConstNode) { return CONSTANT; }
	int opcode = ((CmdNode)node).opcode;
	if(Opcode.isFoldable(opcode) || Opcode.isStaticLoad(opcode) ||
	   Opcode.isArrayLoad(opcode) || Opcode.isDynamicLoad(opcode)) {
	    return EXPRESSION;
	} else if(Opcode.isLocalLoad(opcode)) {
	    return LOCAL;
	}
	throw new RalvoTecException("Unknown operand type in the Expression object.");
    }

    private static final long getOperandId(Node node, int type) {
	switch(type) {
	case CONSTANT:
	    ConstNode constant = (ConstNode)node;
	    switch(constant.Type) {
	    case 1:
	    case 3:
		return constant.value.longValue();
	    case 2:
		// Float and double constants are compared by bit pattern, so 0.0 and -0.0 get different
		// ids, while floatToIntBits and doubleToLongBits map every NaN to one id.
		return Float.floatToIntBits(constant.value.floatValue());
	    case 4:
		return Double.doubleToLongBits(constant.value.
					      doubleValue());
	    default:
		throw
		    new RalvoTecException("Unknown constant type in the Expression object parameter.");
	    }
	case LOCAL:
	    return ((Cmd1Node)node).add_opcode1; // local id
	case EXPRESSION:
	    // Because ExpressionVector gives equal operations the same id, two expressions over equal
	    // subexpressions also compare equal.
	    return ((CmdNode)node).id;
	default:
	    throw new RalvoTecException("Unknown operand type in the Expression object.");
	}
    }

    /**
     * The swapped test lets a+b match b+a only when isCommutative holds; for a-b versus b-a only
     * the direct test applies, and it fails.
     */
    public boolean equals(Object obj) {
	Expression expr = (Expression)obj;
	return ((opcode == expr.opcode) &&
			 ((op1_type == expr.op1_type &&
			   op1_id == expr.op1_id &&
			   op2_type == expr.op2_type &&
			   op2_id == expr.op2_id)
			  ||
			  (Opcode.isCommutative(opcode) &&
			   op1_type == expr.op2_type &&
			   op1_id == expr.op2_id &&
			   op2_type == expr.op1_type &&
			   op2_id == expr.op1_id)));
    }

    /**
     * Each label is padded to ten characters so the operand lines printed by toString line up.
     */
    private static final String getType(int type) {
	switch(type) {
	case CONSTANT:
	    return (new String("CONSTANT  "));
	case LOCAL:
	    return (new String("LOCAL     "));
	case EXPRESSION:
	    return (new String("EXPRESSION"));
	default:
	    throw
		new RalvoTecException("Unknown operand type in the Expression object.");
	}
    }

    public String toString() {
	String res = new String("\noperation " + parent.toString(ConstLabel));
	int opcode = parent.opcode;
	// Static loads carry only a constant pool index, so only the operation line is printed.
	if(Opcode.isStaticLoad(opcode)) { return res; }
	if(Opcode.isBinary(opcode)) {
	    res += "\n1st operand: type " + getType(op1_type) +
		   " id " + op1_id + "\n" + "2nd operand: type " +
		   getType(op2_type) + " id " + op2_id;
	} else {
	    res += "\noperand: type " + getType(op1_type) +
		   " id " + op1_id;
	}
	return res;
    }
}
