/*
 * resolve pools the attribute name and lets each entry pool its own references; write emits the
 * name index, length and count, then each entry.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

//
// InnerClasses attribute of the class
//

public class InnerClassesAttr
{
static CP attr = new AsciiCP("InnerClasses");
Vector entries = new Vector();

public InnerClassesAttr() {}

public void addEntry(InnerClassesEntry entry) { entries.addElement(entry); }

void resolve(ClassEnv e)
{
	e.addCPItem(attr);
	for (Enumeration en = entries.elements(); en.hasMoreElements();)
		((InnerClassesEntry)en.nextElement()).resolve(e);
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(e.getCPIndex(attr));
	// Each entry writes four shorts, 8 bytes, so two entries give a body of 2 + 16 = 18.
	out.writeInt(2 + 8 * entries.size());
	out.writeShort(entries.size());
	for (Enumeration en = entries.elements(); en.hasMoreElements();)
		((InnerClassesEntry)en.nextElement()).write(e, out);
}
}
