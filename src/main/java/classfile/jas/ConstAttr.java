/*
 * resolve pools the attribute name and value; write then emits the name index, body length 2, and
 * the value's two-byte index.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// ConstantValue attribute of a field
//

public class ConstAttr
{
static CP attr = new AsciiCP("ConstantValue");
CP value;

public ConstAttr(CP value) { this.value = value; }

void resolve(ClassEnv e)
{
	e.addCPItem(attr);
	e.addCPItem(value);
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(e.getCPIndex(attr));
	out.writeInt(2);
	out.writeShort(e.getCPIndex(value));
}
}
