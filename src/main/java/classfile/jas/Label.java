package classfile.jas;

import CGraph.CNode;

import java.io.DataOutputStream;

//
// A named position in the code. Labels are matched by id, never by object: a branch target
// is usually another Label object with the same id as the one placed in the code.
//

public class Label extends Insn
{
String id;
CNode cnode;

public Label(String id, CNode cnode)
{
	opc = -1; // no real opcode
	this.id = id;
	this.cnode = cnode;
}


int size(ClassEnv e, CodeAttr ce) { return 0; }

void write(ClassEnv e, CodeAttr ce, int pc, DataOutputStream out) {}
}
