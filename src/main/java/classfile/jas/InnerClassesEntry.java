/*
 * One InnerClasses record: resolve pools only the references present, and write emits four
 * two-byte fields in a fixed order.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class InnerClassesEntry
{
CP inner, outer, name; // outer and name may be null
int access;

public InnerClassesEntry(CP inner, CP outer, CP name, int access)
{
	this.inner = inner;
	this.outer = outer;
	this.name = name;
	this.access = access;
}

void resolve(ClassEnv e)
{
	e.addCPItem(inner);
	if (outer != null) e.addCPItem(outer);
	if (name != null) e.addCPItem(name);
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(e.getCPIndex(inner));
	// A missing outer class or name is written as index 0, matching resolve, which skips pooling
	// it.
	out.writeShort(outer == null ? 0 : e.getCPIndex(outer));
	out.writeShort(name == null ? 0 : e.getCPIndex(name));
	out.writeShort(access);
}
}
