/*
 * Class constant-pool entry whose name lives in a separate AsciiCP entry; resolve adds that entry
 * to the pool so write can emit its index.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class ClassCP extends CP implements RuntimeConstants
{
AsciiCP name;

public ClassCP(String name)
{
	uniq = ("\0Class " + name).intern();
	this.name = new AsciiCP(name);
}
void resolve(ClassEnv e) { e.addCPItem(name); }
public String toString() { return "ClassCP: " + name.uniq; }

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeByte(CONSTANT_Class);
	out.writeShort(e.getCPIndex(name));
}
}
