/*
 * resolve pools the attribute name and every added entry; write emits their indexes in the order
 * they were added.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

//
// Exceptions attribute: the classes a method declares to throw
//

public class ExceptAttr
{
static CP attr = new AsciiCP("Exceptions");
Vector cps = new Vector();

public ExceptAttr() {}

public void addException(CP cp) { cps.addElement(cp); }

void resolve(ClassEnv e)
{
	e.addCPItem(attr);
	for (Enumeration en = cps.elements(); en.hasMoreElements();)
		e.addCPItem((CP)en.nextElement());
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(e.getCPIndex(attr));
	// Body length is a two-byte count plus one two-byte index per entry, so three entries give 2 +
	// 6 = 8.
	out.writeInt(2 + 2 * cps.size());
	out.writeShort(cps.size());
	for (Enumeration en = cps.elements(); en.hasMoreElements();)
		out.writeShort(e.getCPIndex((CP)en.nextElement()));
}
}
