package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class FloatCP extends CP implements RuntimeConstants
{
float val;

// The key holds the bit pattern, so that distinct values never merge
public FloatCP(float x)
{
	uniq = ("\0Float " + Float.floatToIntBits(x)).intern();
	val = x;
}
void resolve(ClassEnv e) {}
public String toString() { return "FloatCP: " + val; }

void write(ClassEnv e, DataOutputStream out) throws IOException
{
	out.writeByte(CONSTANT_Float);
	out.writeFloat(val);
}
}
