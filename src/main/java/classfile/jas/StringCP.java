/*
 * String constant entry: it holds an AsciiCP for the text, registers that entry in resolve, and
 * writes its tag with that entry's pool index.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class StringCP extends CP implements RuntimeConstants
{
AsciiCP val;

public StringCP(String val)
{
	uniq = ("\0String " + val).intern();
	this.val = new AsciiCP(val);
}
void resolve(ClassEnv e) { e.addCPItem(val); }
public String toString() { return "StringCP: " + val.uniq; }

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeByte(CONSTANT_String);
	out.writeShort(e.getCPIndex(val));
}
}
