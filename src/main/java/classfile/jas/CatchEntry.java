package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// One exception table entry; its labels are found in the code by id
//

class CatchEntry
{
Label start_pc, end_pc, handler_pc;
CP catch_cpe; // null catches everything

CatchEntry(Label start, Label end, Label handler, CP cat)
{
	start_pc = start;
	end_pc = end;
	handler_pc = handler;
	catch_cpe = cat;
}

void resolve(ClassEnv e)
{
	if (catch_cpe != null) e.addCPItem(catch_cpe);
}

void write(ClassEnv e, CodeAttr ce, DataOutputStream out) throws IOException, jasError
{
	out.writeShort(ce.getPc(start_pc));
	out.writeShort(ce.getPc(end_pc));
	out.writeShort(ce.getPc(handler_pc));
	out.writeShort(catch_cpe == null ? 0 : e.getCPIndex(catch_cpe));
}
}
