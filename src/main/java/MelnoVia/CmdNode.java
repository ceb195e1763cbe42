/*
 * Represents a single-opcode node in the dataflow graph. Its incoming edges form a ring threaded
 * through InPrev that ends back at the node itself. The operand lookups walk that ring, counting
 * either every edge or only data edges. Stack sizes and destinations come from Opcode's tables,
 * and genCode emits the instruction through jas.
 */
package MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import classfile.jas.CodeAttr;
import classfile.jas.Insn;
import classfile.jas.PicoJavaInsn;
import classfile.jas.jasError;

import com.sun.javawand.classfile.ClassFile;

import java.util.Vector;

public class CmdNode extends DFNode implements ConstMelnoVia { 
    public CmdNode(int p_opcode) {
	// The opcode is normalised through Opcode before it is stored.
	opcode=Opcode.opcode(p_opcode);
    }
    public int opcode;
    public int id;

    public int sizeWriteToStack() {
	  // A single-entry format of 1 or 2 gives the stack size in words. Entries 3 and 4 throw,
	  // other single values and an empty format give 0, and longer formats throw.
	  int [] outFormat=Opcode.OutFormat(opcode);
	  if (outFormat.length==1) 
	    switch(outFormat[0]) {
	    case 1:
	      return 1;
	    case 2:
	      return 2;
	    case 3:
	    case 4:
	      throw new MelnoViaException("Unknown outFormat for "+toString(ConstLabel));
	    default:
	      break;
	    }
	  else
	      if (outFormat.length!=0) 
		  throw new MelnoViaException("Unknown outFormat for "+toString(ConstLabel));
	  return 0;
    }

    public int deltaStack() {
	// Opcodes outside that set emit no code, so they change the stack by 0; for example, dup2 adds
	// 2.
	if (!Opcode.PJinstruction(opcode)) return 0;
	switch(opcode) {
	case 87: return -1; // pop
	case 88: return -2; // pop2
	case 89: return 1; // dup
	case 90: return 1; // dup_x1
	case 91: return 1; // dup_x2
	case 92: return 2; // dup2
	case 93: return 2; // dup2_x1
	case 94: return 2; // dup2_x2
	case 95: return 0; // swap
	default:
	    return super.deltaStack();
	}
    }

    public Node op(int number) {
	// Counts every incoming edge, not only data edges; returns null when the opcode takes no
	// inputs or the ring ends before edge number `number`.
	if (Opcode.InFormat(opcode).length<1) return null;
	DuplexList op=InPrev;
	for (int i=0;i<number;i++) {
	    if (op==this) return null;
	    op=op.InPrev;
	}
	if (op==this) return null;
	return ((Edge)op).getFrom();
    }
    public Node dataOp(int number) {
	int c=0;
	DuplexList op=InPrev;
	while (op!=this) {
	    Edge edge=(Edge)op;
	    // Only data edges are counted, so dataOp(0) is the source of the first data edge met along
	    // InPrev.
	    if (MelnoVia.isDataEdge(edge)) {
		if (c==number) return edge.getFrom();
		c++;
	    }
	    op=op.InPrev;
	}
	return null;
    }
    public int opNum(Node n) {
	int c=0;
	DuplexList op=InPrev;
	while (op!=this) {
	    Edge edge=(Edge)op;
	    if (MelnoVia.isDataEdge(edge)) {
		if (edge.getFrom()==n) return c;
		c++;
	    }
	    op=op.InPrev;
	}
	return -1;
    }

    public void genCode(CodeAttr code,ClassFile cf) {
      // Two internal opcodes are lowered here: one to pop, the other to swap then pop, which drops
      // the word under the top.
      if (opcode==16776965) try {
          code.addInsn(new Insn(87)); // pop
      } catch (jasError e) {
          throw new RuntimeException(e.toString());
      }
      else
      if (opcode==16776964) try {
          code.addInsn(new Insn(95)); // swap
          code.addInsn(new Insn(87)); // pop
      } catch (jasError e) {
          throw new RuntimeException(e.toString());
      }

      else
      if (!Opcode.PJinstruction(opcode)) return;
      else
      try {
	  if (Opcode.PJEinstruction(opcode)) 
	      code.addInsn(new PicoJavaInsn(opcode));
	  else 
	      code.addInsn(new Insn(opcode));
	} catch (jasError e) {
	  throw new RuntimeException(e.toString());
	}
    }

    public String toString(int how) {
	switch(how) {
	case 4:
	    return Opcode.Mnemonic(opcode);
	default:
	    return super.toString(how);
	}
    }

  public int getDestType() {
      return Opcode.getDestType(opcode);
  }

  public int getDestFormat() {
      // A store takes its width from the first incoming edge only, which must carry a single or
      // double data format.
      if ((Opcode.isLocalStore(opcode)||Opcode.isGlobalStore(opcode))&&
          (InPrev instanceof Edge)) {
	  Edge edge=(Edge)InPrev;
	  if (edge.hasFormat(DoubleDataEdge)) return DoubleDestFormat;
	  else if (edge.hasFormat(SingleDataEdge)) return SingleDestFormat;
	  else throw new RuntimeException("Unknown dest format for "+Opcode.Mnemonic(opcode));
      }
      return super.getDestFormat();
  }

  public Vector getAllSrcs() {
      Vector v=new Vector();
      for (DuplexList op=InPrev;op!=this;op=op.InPrev) {
	Edge edge=(Edge)op;
          // A source that feeds several data edges is added once per edge.
          if (edge.hasFormat(DoubleDataEdge)||edge.hasFormat(SingleDataEdge)) 
              v.addElement(edge.getFrom());
      }
      return v;
  }

  public int loadFor() {
      return Opcode.loadFor(opcode);
  }
  public int storeFor() {
      return Opcode.storeFor(opcode);
  }
}
