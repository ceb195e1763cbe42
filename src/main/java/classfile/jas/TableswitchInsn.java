/*
 * Switch instruction over a contiguous range from low to high, padded so that its operands start
 * on a four-byte boundary counted from the start of the code.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class TableswitchInsn extends Insn
{
public TableswitchInsn(int low, int high, Label dflt, Label jmp[])
{
	opc = 170;
	operand = new TableswitchOperand(low, high, dflt, jmp);
}

// The operands start at a multiple of 4 counted from the start of the code
int size(ClassEnv e, CodeAttr ce, int pc)
{
	// Example: pc 0 needs 3 pad bytes, so with 3 targets the size is 1 + 3 + 12 + 12 = 28.
	return 1 + (3 - (pc & 3)) + 12 + 4 * ((TableswitchOperand)operand).jmp.length;
}

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out)
	throws IOException, jasError
{
TableswitchOperand op = (TableswitchOperand)operand;
	out.writeByte(opc);
	for (int i = 3 - (pc & 3); i > 0; i--) out.writeByte(0);
	out.writeInt(ce.getPc(op.dflt) - pc);
	out.writeInt(op.low);
	out.writeInt(op.high);
	// One offset is written per jmp entry, relative to this instruction's pc; nothing checks
	// jmp.length against high - low + 1.
	for (int i = 0; i < op.jmp.length; i++)
		out.writeInt(ce.getPc(op.jmp[i]) - pc);
}
}
