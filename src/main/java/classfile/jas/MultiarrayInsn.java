/*
 * Four-byte instruction: the opcode, the class's two-byte pool index and one byte of dimensions,
 * of which writeByte keeps the low eight bits.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class MultiarrayInsn extends Insn
{
int dims;

public MultiarrayInsn(CP cls, int dims)
{
	opc = 197;
	operand = cls;
	this.dims = dims;
}

int size(ClassEnv e, CodeAttr ce) { return 4; }

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out)
	throws IOException, jasError
{
	out.writeByte(opc);
	out.writeShort(e.getCPIndex((CP)operand));
	out.writeByte(dims);
}
}
