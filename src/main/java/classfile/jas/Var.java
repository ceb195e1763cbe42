/*
 * One field record. resolve registers the name, the descriptor and any constant value attribute;
 * write emits the access flags and two pool indices, then an attribute count of 0 or 1 and the
 * attribute itself.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// One field of the class
//

public class Var
{
short var_acc;
CP name, sig;
ConstAttr const_attr; // null when the field has no constant value

public Var(short access, CP name, CP sig, ConstAttr value)
{
	var_acc = access;
	this.name = name;
	this.sig = sig;
	const_attr = value;
}

void resolve(ClassEnv e)
{
	e.addCPItem(name);
	e.addCPItem(sig);
	if (const_attr != null) const_attr.resolve(e);
}

void write(ClassEnv e, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(var_acc);
	out.writeShort(e.getCPIndex(name));
	out.writeShort(e.getCPIndex(sig));
	if (const_attr == null) out.writeShort(0);
	else {
		out.writeShort(1);
		const_attr.write(e, out);
	}
}
}
