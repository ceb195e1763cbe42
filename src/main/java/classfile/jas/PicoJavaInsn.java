package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// picoJava extended instruction: 0xff followed by the low byte of its 0xffXX code
//

public class PicoJavaInsn extends Insn
{
public PicoJavaInsn(int opc) { this.opc = opc; }

int size(ClassEnv e, CodeAttr ce) { return 2; }

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out) throws IOException
{
	out.writeByte(0xff);
	out.writeByte(opc & 0xff);
}
}
