/*
 * Represents a graph instruction with two operands and handles only iinc, multianewarray and
 * invokeinterface; the destination queries and genCode throw for any other opcode. add_opcode1 is
 * a local index for iinc and a constant-pool index for the other two.
 */
package MelnoVia;

import Opcode.Opcode;

import classfile.jas.ClassCP;
import classfile.jas.CodeAttr;
import classfile.jas.IincInsn;
import classfile.jas.InterfaceCP;
import classfile.jas.InvokeinterfaceInsn;
import classfile.jas.MultiarrayInsn;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;

public class Cmd2Node extends Cmd1Node implements ConstMelnoVia { 
    Cmd2Node(int p_opcode,int p_add_opcode1,int p_add_opcode2) {
    	super(p_opcode,p_add_opcode1);
    	add_opcode2 = p_add_opcode2;
    }

    public int add_opcode2;

    public final int getDestFormat() {
	switch(opcode) {
        case 132: // iinc
	case 197: // multianewarray
	    return SingleDestFormat;
	case 185: // invokeinterface
	    return super.getDestFormat();
	default:
	    throw new RuntimeException("Unknown opcode("+Opcode.Mnemonic(opcode)+") for Cmd2Node\n");
	}
    }

    /**
     * iinc writes its local, multianewarray leaves its array on the stack, and invokeinterface
     * uses the inherited lookup.
     */
    public final int getDestType() {
	switch(opcode) {
        case 132: // iinc
	    return LocalDestType;
	case 197: // multianewarray
	    return StackDestType;
	case 185: // invokeinterface
	    return super.getDestType();
	default:
	    throw new RuntimeException("Unknown opcode("+Opcode.Mnemonic(opcode)+") for Cmd2Node\n");
	}
    }

    public final int getDest() {
      switch(opcode) {
      case 132: // iinc
	  return add_opcode1;
      case 197: // multianewarray
      case 185: // invokeinterface
	return super.getDest();
      default:
	throw new RuntimeException("Unknown opcode("+Opcode.Mnemonic(opcode)+") for Cmd2Node\n");
      }
  }
    
    public final void genCode(CodeAttr code,ClassFile cf) {
	ConstantPool cp=cf.getConstantPool();
	switch(opcode) {
	case 185: { // invokeinterface
	  // The pool entry becomes an InterfaceCP, and add_opcode2 is passed as the instruction's
	  // count operand.
	  code.addInsn(new InvokeinterfaceInsn(new InterfaceCP(cp.getRefClass(add_opcode1),
							       cp.getRefName(add_opcode1),
							       cp.getRefDescriptor(add_opcode1)),add_opcode2));
	}break;
	case 197:{ // multianewarray
	  // add_opcode2 is the number of dimensions.
	  code.addInsn(new MultiarrayInsn(new ClassCP(cp.getClassName(add_opcode1)),add_opcode2));
	}break;
	case 132: {  // iinc
	  // add_opcode1 is the local slot and add_opcode2 the increment.
	  code.addInsn(new IincInsn(add_opcode1,add_opcode2));
	}break;
	default:
	  throw new RuntimeException("Unknown opcode("+Opcode.Mnemonic(opcode)+") for Cmd2Node\n");
	}
  }

    public String toString(int how) {
	switch(how) {
	case ConstLabel:
	    // Prints both operands, the first through Cmd1Node.
	    return super.toString(how)+" "+add_opcode2;
	default:
	    return super.toString(how);
	}
    }
}
