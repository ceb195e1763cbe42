/*
 * UTF-8 constant pool entry keyed by its own interned text; it refers to no other entries, so
 * resolve adds nothing and write emits tag then string.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

public class AsciiCP extends CP implements RuntimeConstants {

public AsciiCP(String  c){ uniq = c.intern(); }
void resolve(ClassEnv e){}
public String toString(){return "AsciiCP: "+uniq;}


// implementation of CPE inteface
void write(ClassEnv e,DataOutputStream out)
    throws IOException
{
	out.writeByte(CONSTANT_Utf8);
	out.writeUTF(uniq);
}


}
