/*
 * Switch instruction over separate match values, padded with zeros so that its operands start on a
 * four-byte boundary counted from the start of the code.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class LookupswitchInsn extends Insn
{
public LookupswitchInsn(Label dflt, int match[], Label jmp[])
{
	opc = 171;
	operand = new LookupswitchOperand(dflt, match, jmp);
}

// The operands start at a multiple of 4 counted from the start of the code
int size(ClassEnv e, CodeAttr ce, int pc)
{
	// Example: pc 5 needs 2 pad bytes, so with 2 pairs the size is 1 + 2 + 8 + 16 = 27.
	return 1 + (3 - (pc & 3)) + 8 + 8 * ((LookupswitchOperand)operand).jmp.length;
}

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out)
	throws IOException, jasError
{
LookupswitchOperand op = (LookupswitchOperand)operand;
	out.writeByte(opc);
	for (int i = 3 - (pc & 3); i > 0; i--) out.writeByte(0);
	// Offsets are relative to this instruction's own pc; match needs at least jmp.length entries,
	// and pairs are written in array order.
	out.writeInt(ce.getPc(op.dflt) - pc);
	out.writeInt(op.jmp.length);
	for (int i = 0; i < op.jmp.length; i++) {
		out.writeInt(op.match[i]);
		out.writeInt(ce.getPc(op.jmp[i]) - pc);
	}
}
}
