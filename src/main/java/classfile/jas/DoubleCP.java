package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class DoubleCP extends CP implements RuntimeConstants
{
double val;

// The key holds the bit pattern, so that distinct values never merge
public DoubleCP(double x)
{
	uniq = ("\0Double " + Double.doubleToLongBits(x)).intern();
	val = x;
}
void resolve(ClassEnv e) {}
public String toString() { return "DoubleCP: " + val; }

void write(ClassEnv e, DataOutputStream out) throws IOException
{
	out.writeByte(CONSTANT_Double);
	out.writeDouble(val);
}
}
