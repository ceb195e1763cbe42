/*
 * write emits the name index, the byte count of data, then data itself unchanged.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// Any named class attribute with raw contents
//

class GenericAttr
{
CP attr;
byte data[];

void resolve(ClassEnv e) { e.addCPItem(attr); }

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(e.getCPIndex(attr));
	out.writeInt(data.length);
	out.write(data);
}
}
