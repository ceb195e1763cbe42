/*
 * Five-byte instruction: the opcode, the method's two-byte pool index, the argument count byte and
 * a zero byte, which matches what size returns.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class InvokeinterfaceInsn extends Insn
{
int nargs;

public InvokeinterfaceInsn(CP method, int nargs)
{
	opc = 185;
	operand = method;
	this.nargs = nargs;
}

int size(ClassEnv e, CodeAttr ce) { return 5; }

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out)
	throws IOException, jasError
{
	out.writeByte(opc);
	out.writeShort(e.getCPIndex((CP)operand));
	// writeByte keeps only the low eight bits of nargs.
	out.writeByte(nargs);
	out.writeByte(0);
}
}
