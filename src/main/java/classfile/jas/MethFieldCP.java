/*
 * Shared base for member reference pool entries. The constructor builds the class entry and the
 * name-and-type entry, resolve registers both with the ClassEnv, and write emits the tag followed
 * by their two pool indices.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// Common part of field, method and interface method references
//

abstract class MethFieldCP extends CP implements RuntimeConstants
{
int tag;
ClassCP clazz;
NameTypeCP nametype;

MethFieldCP(int tag, String kind, String clazz, String name, String sig)
{
	// The leading NUL and the kind word keep keys of different entry kinds apart; toString strips
	// the NUL.
	uniq = ("\0" + kind + " " + clazz + " " + name + " " + sig).intern();
	this.tag = tag;
	this.clazz = new ClassCP(clazz);
	nametype = new NameTypeCP(name, sig);
}
void resolve(ClassEnv e)
{
	e.addCPItem(clazz);
	e.addCPItem(nametype);
}
public String toString() { return uniq.substring(1); }

int compareTo(MethFieldCP other) { return uniq.compareTo(other.uniq); }

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeByte(tag);
	out.writeShort(e.getCPIndex(clazz));
	out.writeShort(e.getCPIndex(nametype));
}
}
