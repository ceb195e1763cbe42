package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Catchtable {
Vector entries = new Vector();


//Add an additional entry to catch table
public void addEntry(CatchEntry c_b)
{
	entries.addElement(c_b);
}

//Add an additional entry to catch table
public  void addEntry(Label start, Label end, Label handler, CP t)
{
	addEntry ( new CatchEntry(start, end, handler, t) );
}


//
// Resolve all catch entries, see its method
//
void resolve(ClassEnv e)
{
	for	(Enumeration en = entries.elements(); en.hasMoreElements();) {
        CatchEntry ce = (CatchEntry)en.nextElement();
			ce.resolve(e);
	}
}


//
// Total catch table length
//
int size()
{
  // Each exception_table entry is four u2 fields, 8 bytes. The leading u2 entry count is not
  // included.
  return 8 * entries.size();
}

//
// Write catch table in class file 
//
void write(ClassEnv e,CodeAttr ce,DataOutputStream out)
	 throws IOException, jasError
{
	out.writeShort(entries.size());
	for	(Enumeration en = entries.elements(); en.hasMoreElements();) {
        CatchEntry entry = (CatchEntry)en.nextElement();
			entry.write(e,ce,out);
	}
}

//
// This methos is called only on optimization stage to reduce catch_table length
//

final void Optimize(ClassEnv e, CodeAttr ce, Hashtable pcs) {
	// pcs maps label ids to resolved pcs. Every start, end and handler label must be present, or
	// unboxing throws.
	int size = entries.size();
	
	// First step in optimisation is to merge adjacent catch entries with the same handler
	for (int i = 0; i<size; i++) {
		CatchEntry entr = (CatchEntry) entries.elementAt(i);
		int end_pc =  ((Integer)pcs.get(entr.end_pc.id)).intValue(); // get real end point
		int start_pc =  ((Integer)pcs.get(entr.start_pc.id)).intValue(); // get real start point
		int handler_pc =  ((Integer)pcs.get(entr.handler_pc.id)).intValue(); // gte real handler entry
		String type = entr.catch_cpe == null ? null : entr.catch_cpe.uniq;
		for (int j=i+1; j<size; j++) {
			CatchEntry	entr2 = (CatchEntry) entries.elementAt(j);
			int end_pc2 =  ((Integer)pcs.get(entr2.end_pc.id)).intValue(); // get real end point
			int start_pc2 =  ((Integer)pcs.get(entr2.start_pc.id)).intValue(); // get real start point
			int handler_pc2 =  ((Integer)pcs.get(entr2.handler_pc.id)).intValue(); // gte real handler entry
			String type2 = entr2.catch_cpe == null ? null : entr2.catch_cpe.uniq;
			// Entries merge only when their handler pc and catch type are the same and one range
			// ends exactly where the other begins.
			if (handler_pc == handler_pc2 && (type == null ? type2 == null : type.equals(type2))){
				if (end_pc == start_pc2) {
					entr.end_pc = entr2.end_pc;
					entries.removeElementAt(j);
					// Restart from the first entry, since the widened range may now touch entries
					// that were already passed. The loop's i++ makes i 0.
					i = -1;
					size--;
					break;
				} else if (end_pc2 == start_pc) {
					entr.start_pc = entr2.start_pc;
					entries.removeElementAt(j);
					i=-1;
					size--;
					break;
				}
			}
		}
	}

	// Second step is to sort catch table by range length, then by handler
	for (int i = 0; i < size; i++) {
	int index = i;
		CatchEntry	entry = (CatchEntry) entries.elementAt(i);
		int range = ((Integer)pcs.get(entry.end_pc.id)).intValue() -
			    ((Integer)pcs.get(entry.start_pc.id)).intValue();	
		int handler = ((Integer)pcs.get(entry.handler_pc.id)).intValue();
		for (int j = i+1; j < size; j++) {
			entry = (CatchEntry) entries.elementAt(j);
			int range2 = ((Integer)pcs.get(entry.end_pc.id)).intValue() -
				     ((Integer)pcs.get(entry.start_pc.id)).intValue();	
			int handler2 = ((Integer)pcs.get(entry.handler_pc.id)).intValue();
			if (range2 < range || range2 == range && handler2 < handler) {
				range = range2;
				handler = handler2;
				index = j;
			}
		}
		if (index != i) {
		Object	o = entries.elementAt(i);
			entries.setElementAt(entries.elementAt(index), i);
			entries.setElementAt(o, index);
		}
	}


}
		
	
}
