/*
 * Integer constant pool entry, keyed by an interned string of its value and written as its tag
 * byte and a four-byte big-endian int.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class IntegerCP extends CP implements RuntimeConstants
{
int val;

public IntegerCP(int x)
{
	uniq = ("\0Integer " + x).intern();
	val = x;
}
void resolve(ClassEnv e) {}
public String toString() { return "IntegerCP: " + val; }

void write(ClassEnv e, DataOutputStream out) throws IOException
{
	out.writeByte(CONSTANT_Integer);
	out.writeInt(val);
}
}
