/*
 * iinc instruction; size and write both choose the short or the wide encoding through isWide.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class IincInsn extends Insn
{
int var, incr;

public IincInsn(int var, int incr)
{
	opc = 132;
	this.var = var;
	this.incr = incr;
}

// The wide form holds locals past 255 and increments outside a signed byte
private boolean isWide() { return var > 255 || incr < -128 || incr > 127; }

/**
 * 3 bytes normally; the wide form adds its prefix and widens both operands, so var 300 gives 1 + 1
 * + 2 + 2 = 6.
 */
int size(ClassEnv e, CodeAttr ce) { return isWide() ? 6 : 3; }

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out) throws IOException
{
	if (isWide()) {
		out.writeByte(196); // wide
		out.writeByte(opc);
		out.writeShort(var);
		out.writeShort(incr);
	} else {
		out.writeByte(opc);
		out.writeByte(var);
		out.writeByte(incr);
	}
}
}
