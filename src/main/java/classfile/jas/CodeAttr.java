package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// Code attribute: the instruction list of a method, laid out and written once the constant
// pool is fixed
//

public class CodeAttr
{
static CP attr = new AsciiCP("Code");
static CP lineAttr = new AsciiCP("LineNumberTable");

Vector insns = new Vector();
Catchtable ctb;       // null when there is no catch table
short varSize, stackSize;
int lineStep;         // one LineNumberTable entry every lineStep instructions, 0 for none
Hashtable pcs;        // Label id -> Integer pc, made by write

public CodeAttr() {}

public void addInsn(Insn insn) { insns.addElement(insn); }

Vector getInstrs() { return insns; }

public void setCatchtable(Catchtable ctb) { this.ctb = ctb; }

public void setVarSize(short size) { varSize = size; }

public void setStackSize(short size) { stackSize = size; }

void GenerateLineTableAttribute(ClassEnv e, int step)
{
	lineStep = step;
	e.addCPItem(lineAttr);
}

void resolve(ClassEnv e)
{
	e.addCPItem(attr);
	for (Enumeration en = insns.elements(); en.hasMoreElements();)
		((Insn)en.nextElement()).resolve(e);
	if (ctb != null) ctb.resolve(e);
}

int getPc(Label l) throws jasError
{
Integer pc = (Integer)pcs.get(l.id);
	if (pc == null) throw new jasError("Label " + l.id + " not in the code");
	return pc.intValue();
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	// Sizes are final only now that pool indexes are known
	BranchWidener.widen(e, this);

	pcs = new Hashtable();
	Vector lines = new Vector(); // pcs of every lineStep-th instruction
	int pc = 0, n = 0;
	for (Enumeration en = insns.elements(); en.hasMoreElements();) {
	Insn insn = (Insn)en.nextElement();
		if (insn instanceof Label) {
			pcs.put(((Label)insn).id, new Integer(pc));
			continue;
		}
		if (lineStep > 0 && n++ % lineStep == 0) lines.addElement(new Integer(pc));
		pc += insn.size(e, this, pc);
	}
	int code_length = pc;
	// A block that left no code has an empty range, which the format does not allow.
	if (ctb != null)
		for (int i = ctb.entries.size() - 1; i >= 0; i--) {
		CatchEntry c = (CatchEntry)ctb.entries.elementAt(i);
			if (getPc(c.start_pc) == getPc(c.end_pc)) ctb.entries.removeElementAt(i);
		}
	int lineSize = (lineStep > 0) ? 8 + 4 * lines.size() : 0;

	out.writeShort(e.getCPIndex(attr));
	out.writeInt(12 + code_length + (ctb == null ? 0 : ctb.size()) + lineSize);
	out.writeShort(stackSize);
	out.writeShort(varSize);
	out.writeInt(code_length);
	pc = 0;
	for (Enumeration en = insns.elements(); en.hasMoreElements();) {
	Insn insn = (Insn)en.nextElement();
		insn.write(e, this, pc, out);
		pc += insn.size(e, this, pc);
	}
	if (ctb != null) ctb.write(e, this, out);
	else out.writeShort(0);

	if (lineStep == 0) {
		out.writeShort(0);
		return;
	}
	// Line numbers are the instructions' positions in the written code, from 1
	out.writeShort(1);
	out.writeShort(e.getCPIndex(lineAttr));
	out.writeInt(2 + 4 * lines.size());
	out.writeShort(lines.size());
	for (int i = 0; i < lines.size(); i++) {
		out.writeShort(((Integer)lines.elementAt(i)).intValue());
		out.writeShort(i * lineStep + 1);
	}
}
}
