/*
 * Long constant pool entry, keyed by an interned string of its value and written as its tag byte
 * followed by the eight-byte big-endian long.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class LongCP extends CP implements RuntimeConstants
{
long val;

public LongCP(long x)
{
	uniq = ("\0Long " + x).intern();
	val = x;
}
void resolve(ClassEnv e) {}
public String toString() { return "LongCP: " + val; }

void write(ClassEnv e, DataOutputStream out) throws IOException
{
	out.writeByte(CONSTANT_Long);
	out.writeLong(val);
}
}
