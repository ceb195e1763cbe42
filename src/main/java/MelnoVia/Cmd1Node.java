/*
 * Represents a graph instruction with one operand, add_opcode1, which is read as a constant-pool
 * index, a label number, a local index or an immediate, depending on the opcode. genCode resolves
 * pool entries through the ClassFile it is given and emits jas instructions. loadFor and storeFor
 * instead read descriptors from BCO.classFile. The stack-size, destination and text methods extend
 * the CmdNode versions with the operand.
 */
package MelnoVia;

import Opcode.Opcode;

import Utils.CodeUtils;

import bco.BCO;

import classfile.jas.ClassCP;
import classfile.jas.CodeAttr;
import classfile.jas.FieldCP;
import classfile.jas.Insn;
import classfile.jas.Label;
import classfile.jas.MethodCP;
import classfile.jas.PicoJavaInsn;
import classfile.jas.StringCP;
import classfile.jas.jasError;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;

public class Cmd1Node extends CmdNode implements ConstMelnoVia {
  public Cmd1Node(int p_opcode,int p_add_opcode1) {
    super(p_opcode);
    add_opcode1 = p_add_opcode1;
  }

  public int add_opcode1;
  public int OutFormat;
  public int sizeWriteToStack() {
    switch(opcode) {
    case 178: // getstatic
    case 180: // getfield
    case 182: // invokevirtual
    case 183: // invokespecial
    case 184: // invokestatic
    case 185: // invokeinterface
    case 214:
    case 215:
    case 216:
    case 217:
    case 218:
    case 219:
    case 226:
    case 227:
	// For these opcodes the pushed size comes from the OutFormat field, which stays 0 until
	// assigned, and not from the Opcode tables.
	return OutFormat;
    default:
	return super.sizeWriteToStack();
    }
  }
  public boolean inline = true;
  public int getDest() {
    // Uses the static dest type from Opcode, not the overridable getDestType; for a local or
    // global destination the operand itself is the destination, and for anything else the result
    // is NoDest (-1).
    switch(Opcode.getDestType(opcode)) {
    case LocalDestType:
    case DynamicGlobalDestType:
    case StaticGlobalDestType:
	return add_opcode1;
    default:
	return NoDest;
    }
  }

  public void genCode(CodeAttr code,ClassFile cf) {
    try {
        // When Opcode.realOpcode maps the opcode and operand to a different opcode, that opcode is
        // emitted alone, with no operand, and the switch is skipped.
        int new_opcode=Opcode.realOpcode(opcode,add_opcode1);
        if (new_opcode!=opcode) {
            code.addInsn(new Insn(new_opcode));
            return;
        }
      switch(opcode) {
      case 18: // ldc
      case 19: { // ldc_w
	ConstantPool cp=cf.getConstantPool();
	// The pool entry must hold a String value, or the cast throws ClassCastException.
	code.addInsn(new Insn(opcode, 
		  new StringCP((String)cp.getConstantValue(add_opcode1))));
	}break;
      case 153: // conditional and unconditional branches
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
      case 167:
      case 168:
      case 198:
      case 199:
      case 200:
      case 201:
	code.addInsn(new Insn(opcode, new Label(CodeUtils.getLabel(add_opcode1),null)));
	break;
      case 187: // new
      case 189: // anewarray
      case 192: // checkcast
      case 193: { // instanceof
	ConstantPool cp=cf.getConstantPool();
	code.addInsn(new Insn(opcode, 
			      new ClassCP(cp.getClassName(add_opcode1))));
      }break;
      case 178: // getstatic
      case 179: // putstatic
      case 180: // getfield
      case 181: { // putfield
	ConstantPool cp=cf.getConstantPool();
	code.addInsn(new Insn(opcode, new FieldCP(cp.getRefClass(add_opcode1),
						  cp.getRefName(add_opcode1),
						  cp.getRefDescriptor(add_opcode1))));
      }break;
      case 182: // invokevirtual
      case 183: // invokespecial
      case 184:{ // invokestatic
	ConstantPool cp=cf.getConstantPool();
	code.addInsn(new Insn(opcode, new MethodCP(cp.getRefClass(add_opcode1),
						  cp.getRefName(add_opcode1),
						  cp.getRefDescriptor(add_opcode1))));
      }break;
      case 16776973: { // inline assembler
	// Loads local add_opcode1 twice, the first time offset by 4, and follows each load with the
	// same extended instruction; the next case emits the same pieces with the offset load second.
	code.addInsn(new Insn(25,add_opcode1)); // aload
	code.addInsn(new Insn(7)); // iconst_4
	code.addInsn(new Insn(96)); // iadd
	code.addInsn(new PicoJavaInsn(65284));
	code.addInsn(new Insn(25,add_opcode1)); // aload
	code.addInsn(new PicoJavaInsn(65284));
      }break;
      case 16776974: { // inline assembler
	code.addInsn(new Insn(25,add_opcode1)); // aload
	code.addInsn(new PicoJavaInsn(65316));
	code.addInsn(new Insn(25,add_opcode1)); // aload
	code.addInsn(new Insn(7)); // iconst_4
	code.addInsn(new Insn(96)); // iadd
	code.addInsn(new PicoJavaInsn(65316));
      }break;
      case 16776975: { // inline assembler: copying loop
	// Adds 6 to the top value, then puts a bound add_opcode1 above it underneath it with swap; for
	// example, top 100 and operand 8 leave 106 on top of 114.
	code.addInsn(new Insn(16, 6)); // bipush
	code.addInsn(new Insn(96)); // iadd
	code.addInsn(new Insn(89)); // dup
	code.addInsn(new Insn(16, add_opcode1)); // bipush
	code.addInsn(new Insn(96)); // iadd
	code.addInsn(new Insn(95)); // swap
	Label LAB=new Label(getLocalLabel(),null);
	code.addInsn(LAB);  // loop start
	code.addInsn(new Insn(89)); // dup
	code.addInsn(new Insn(3)); // iconst_0
	code.addInsn(new Insn(95)); // swap
	code.addInsn(new PicoJavaInsn(65316));
	code.addInsn(new Insn(7)); // iconst_4
	code.addInsn(new Insn(96)); // iadd
	// dup2 copies the top two words so that if_icmpgt can compare them and still leave the
	// originals. It jumps back while the deeper word is greater, and pop2 then drops the pair.
	code.addInsn(new Insn(92)); // dup2
	code.addInsn(new Insn(163,LAB)); // if_icmpgt
	code.addInsn(new Insn(88)); // pop2
      }break;
      default:
	code.addInsn(new Insn(opcode,add_opcode1));
      }
    } catch (jasError e) {
      // jasError is checked, so it is rethrown unchecked with only its message.
      throw new RuntimeException(e.toString());
    }
  }
  
  public String toString(int how) {
    switch(how) {
    case ConstLabel:
      return super.toString(how)+" "+add_opcode1;
    default:
      return super.toString(how);
    }
  }

  public int loadFor() {
    switch(opcode) {
    case 178: // getstatic
    case 180: // getfield
	return Opcode.loadFor(BCO.classFile.getConstantPool().getRefDescriptor(add_opcode1).charAt(0));
    case 182: // invokevirtual
    case 183: // invokespecial
    case 184: // invokestatic
    case 185: // invokeinterface
	String s;
	// A method's return type is the character after ')', for example 'D' in "(II)D". For a field
	// it is the descriptor's first character.
	return Opcode.loadFor((s=BCO.classFile.getConstantPool().getRefDescriptor(add_opcode1)).charAt(s.indexOf(')')+1));
    default:
	return Opcode.loadFor(opcode);
    }
  }
  public int storeFor() {
    switch(opcode) {
    case 178: // getstatic
    case 180: // getfield
	return Opcode.storeFor(BCO.classFile.getConstantPool().getRefDescriptor(add_opcode1).charAt(0));
    case 182: // invokevirtual
    case 183: // invokespecial
    case 184: // invokestatic
    case 185: // invokeinterface
	String s;
	return Opcode.storeFor((s=BCO.classFile.getConstantPool().getRefDescriptor(add_opcode1)).charAt(s.indexOf(')')+1));
    default:
	return Opcode.storeFor(opcode);
    }
  }

  static int LocalLabel=0;

  static final String getLocalLabel() { 
      // The static counter is shared by every node, so the names run LL_Cmd1_1, LL_Cmd1_2 and so
      // on, without repeats.
      return "LL_Cmd1_"+(++LocalLabel);
  }
}
