/*
 * Name-and-type pool entry built from a member name and a descriptor. It owns two AsciiCP entries,
 * registers both in resolve, and writes its tag followed by their two pool indices.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

class NameTypeCP extends CP implements RuntimeConstants
{
AsciiCP name, sig;

NameTypeCP(String name, String sig)
{
	uniq = ("\0NameType " + name + " " + sig).intern();
	this.name = new AsciiCP(name);
	this.sig = new AsciiCP(sig);
}
void resolve(ClassEnv e)
{
	e.addCPItem(name);
	e.addCPItem(sig);
}
public String toString() { return "NameTypeCP: " + name.uniq + " " + sig.uniq; }

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeByte(CONSTANT_NameAndType);
	out.writeShort(e.getCPIndex(name));
	out.writeShort(e.getCPIndex(sig));
}
}
