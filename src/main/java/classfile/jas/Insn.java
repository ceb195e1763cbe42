package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// One instruction of a method's code. The operand is null, an Integer (immediate value or
// local index), a CP entry, or one of the Label/switch operands.
//

public class Insn
{
int opc;
Object operand;

Insn() {}

public Insn(int opc) throws jasError
{ this.opc = opc; }

public Insn(int opc, int val)
{ this.opc = opc; operand = new Integer(val); }

public Insn(int opc, Label target) throws jasError
{ this.opc = opc; operand = new LabelOperand(target); }

public Insn(int opc, CP cp)
{ this.opc = opc; operand = cp; }

int getOpcode() { return opc; }

void resolve(ClassEnv e)
{
	if (operand instanceof CP) e.addCPItem((CP)operand);
}

// ldc and ldc_w both become ldc when the pool index fits in one byte, ldc_w otherwise
private boolean isLdc(ClassEnv e) throws jasError
{
	return (opc == 18 || opc == 19) && (e.getCPIndex((CP)operand) & 0xffff) <= 255;
}

// Local variable instructions and ret take the wide form past local 255
private boolean isWide()
{
	return !(opc == 16 || opc == 17 || opc == 188) && ((Integer)operand).intValue() > 255;
}

//
// Byte length of the encoded instruction, wherever it stands
//
int size(ClassEnv e, CodeAttr ce) throws jasError
{
	if (operand == null) return 1;
	if (operand instanceof LabelOperand) return (opc == 200 || opc == 201) ? 5 : 3;
	if (operand instanceof CP) return isLdc(e) ? 2 : 3;
	if (opc == 17) return 3; // sipush
	return isWide() ? 4 : 2;
}

//
// Byte length at code offset pc; only switches depend on it
//
int size(ClassEnv e, CodeAttr ce, int pc) throws jasError
{
	return size(e, ce);
}

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out)
	throws IOException, jasError
{
	if (operand == null) {
		out.writeByte(opc);
	} else if (operand instanceof LabelOperand) {
		out.writeByte(opc);
		int offset = ce.getPc(((LabelOperand)operand).target) - pc;
		if (opc == 200 || opc == 201) out.writeInt(offset);
		else out.writeShort(offset);
	} else if (operand instanceof CP) {
		int idx = e.getCPIndex((CP)operand) & 0xffff;
		if (opc == 18 || opc == 19) {
			if (isLdc(e)) { out.writeByte(18); out.writeByte(idx); }
			else { out.writeByte(19); out.writeShort(idx); }
		} else {
			out.writeByte(opc);
			out.writeShort(idx);
		}
	} else {
		int val = ((Integer)operand).intValue();
		if (opc == 17) {
			out.writeByte(opc);
			out.writeShort(val);
		} else if (isWide()) {
			out.writeByte(196); // wide
			out.writeByte(opc);
			out.writeShort(val);
		} else {
			out.writeByte(opc);
			out.writeByte(val);
		}
	}
}
}
