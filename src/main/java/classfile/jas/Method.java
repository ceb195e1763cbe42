/*
 * One method's class-file record. resolve registers its name, its descriptor and any code or
 * exceptions attribute with the ClassEnv. write then emits the access flags, the two pool indices,
 * the attribute count and each attribute that is present.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// One method of the class
//

class Method
{
short acc;
CP name, sig;
CodeAttr code;     // null for abstract and native methods
ExceptAttr excepts;

Method(short acc, CP name, CP sig, CodeAttr code, ExceptAttr excepts)
{
	this.acc = acc;
	this.name = name;
	this.sig = sig;
	this.code = code;
	this.excepts = excepts;
}

void resolve(ClassEnv e)
{
	e.addCPItem(name);
	e.addCPItem(sig);
	if (code != null) code.resolve(e);
	if (excepts != null) excepts.resolve(e);
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(acc);
	out.writeShort(e.getCPIndex(name));
	out.writeShort(e.getCPIndex(sig));
	// The count is 0, 1 or 2, one for each non-null attribute, matching the writes below.
	out.writeShort((code != null ? 1 : 0) + (excepts != null ? 1 : 0));
	if (code != null) code.write(e, out);
	if (excepts != null) excepts.write(e, out);
}
}
