/*
 * Gathers everything for one class file (header, constant pool, class references, interfaces,
 * fields, methods, extra attributes) and writes it in class file order. Each add or set call
 * registers the constant pool entries it needs through addCPItem, which keys entries by their
 * unique string. write must follow all additions: it builds cpe_index while writing the pool, and
 * getCPIndex fails before that. The pool of a given existing ClassFile is merged in, its non-UTF-8
 * entries first in their original relative order.
 */
package classfile.jas;

import Optimizations.BCOOut;

import bco.BCO;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Trash;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

// ClassEnv should be created firstly become it is not clear how
// the code will be seen from outside. It is described here as a main
// constructor of the class file

public class ClassEnv implements RuntimeConstants 
{
int magic;
short version_lo;
short version_hi;

CP  this_class;
CP  super_class;
short class_access;

/**
 * Maps each entry's unique string to the entry; a later entry with the same string is dropped.
 */
Hashtable cpe; 			//CPE is temporary and is created by constructor
/**
 * Maps unique string to assigned pool index; null until WriteConstantPool runs.
 */
Hashtable cpe_index;	//Will be generated in method "write"
Vector interfaces;
Vector vars;
Vector methods;
InnerClassesAttr innerClasses;
SourceAttr source;

Vector generic;

boolean print_all = false;

public ClassEnv(){
magic = 0xCAFEBABE;
version_lo = 3;
version_hi = 45;
cpe = new Hashtable();
cpe_index = null;
interfaces = new Vector();
vars = new Vector();
methods = new Vector();
generic = new Vector();
}

public void setClass(CP name)
{
	this_class = name;
	addCPItem(name);
}

public void setSuperClass(CP name)
{
	super_class = name;
	// A null super class is allowed; write then emits index 0 for it.
	if (name != null) addCPItem(name);
}

public void setClassAccess(short access)
{
	class_access = access;
}

public void addInterface(CP ifc) 
{
	addCPItem(ifc);
	interfaces.addElement(ifc);	
}

public void addInterface(CP[] ilist)
{
int i;
	for (i = 0;i <ilist.length; i++) {
		interfaces.addElement(ilist[i]);
		addCPItem(ilist[i]);
	}
}

public void addField(Var v)
{
	vars.addElement(v);
	v.resolve(this);
}


/**
 * Pops every element of st and insertion-sorts it by unique string into cp from start; returns the
 * next free slot. Example: start 1, stack with A on top of B: A goes to 1, B compares greater and
 * goes to 2, returns 3.
 */
private int sortFromStack(Stack st, CP[] cp, int start){
int i, j, k, n;
CP	tmp;

	n = start+st.size();
	for (i = start; i < n; i++) {
			tmp = (CP)st.pop();
		for (j = start; j < i; j++) {
			if (cp[j].getUniq().compareTo(tmp.getUniq()) >= 0) break;
		}
		for (k = i-1; k >= j; k--)
			cp[k+1] = cp[k];
		cp[j] = tmp;
	}
	return i;
}

// Sort entries for long/double
private int sortDoubleFromStack(Stack st, CP[] cp, int start){
int i, j, k, n;
CP	tmp;

	// Each long or double occupies two slots, so positions step by 2 and the slot after each entry
	// is not written.
	n = start+2*st.size();
	for (i = start; i < n; i += 2) {
			tmp = (CP)st.pop();
		for (j = start; j < i; j += 2) {
			if (cp[j].getUniq().compareTo(tmp.getUniq()) >= 0) break;
		}
		for (k = i-2; k >= j; k -= 2)
			cp[k+2] = cp[k];
		cp[j] = tmp;
	}
	return i;
}


/**
 * Same insertion sort, ordered by MethFieldCP.compareTo instead of the unique string.
 */
private int sortMethFromStack(Stack st, CP[] cp, int start){
int i, j, k, n;
MethFieldCP	tmp;

	n = start+st.size();
	for (i = start; i < n;  i++) {
			tmp = (MethFieldCP)st.pop();
		for (j = start; j < i; j++) {
			if (((MethFieldCP)cp[j]).compareTo(tmp) >= 0) break;
		}
		for (k = i - 1; k >= j; k--)
			cp[k+1] = cp[k];
		cp[j] = tmp;
	}
	return i;
}

// Put constant pool in classfile:
// 1) Non-Utf8 items of the original classfile, in their original order
// 2) All remaining items
private final void WriteConstantPool(DataOutputStream out,ClassFile cf)
		throws IOException, jasError
{
int	cp_size, curidx, i;
Object	tmp;
Enumeration e;
Vector	old_CP, old_Utf8, new_CP;

	cpe_index = new Hashtable();
// Find out how many elements we already have in original classfile
	cp_size = Trash.getConstantPoolLength(cf);
	old_CP = new Vector();
	old_Utf8 = new Vector();
	new_CP = new Vector();
	int	old_CP_size = 0, old_Utf8_size = 0;
	
// Process old constant pool. E.g. scan it and create all seen items
	for (i = 1; i < cp_size; i++) {
		tmp = getJasCP(i,cf);
		 // A long or double occupies two slots in the old pool, so the index after it is skipped.
		 if (tmp instanceof DoubleCP ||tmp instanceof LongCP) i++;
		
		if (tmp instanceof AsciiCP) { old_Utf8.addElement(tmp); old_Utf8_size++;}
		else {old_CP.addElement(tmp); old_CP_size++;}
		// Old entries also go into cpe; addCPItem ignores any string already present.
		addCPItem((CP)tmp);
	}

	// Index 0 is not used in a constant pool, so numbering starts at 1.
	curidx = 1;

// Assign indexes to the old non-Utf8 entries first
	for (i = 0; i<old_CP_size; i++) {
		tmp = old_CP.elementAt(i);
		cpe_index.put(((CP)tmp).getUniq(), new Integer(curidx));
		new_CP.addElement(tmp);
		// A long or double takes the next index as well.
		if (tmp instanceof DoubleCP || tmp instanceof LongCP) curidx++;
		curidx++;
	}
// Now process new constant pool
	for (e=cpe.elements(); e.hasMoreElements();) {
		tmp = e.nextElement();
	// Entries already indexed, the old non-UTF-8 ones, are skipped. Old UTF-8 entries and all new
	// ones are numbered in the Hashtable's enumeration order.
	Integer	ind = 	(Integer)cpe_index.get(((CP)tmp).getUniq());
		if (ind != null) continue;
		cpe_index.put(((CP)tmp).getUniq(), new Integer(curidx));
		new_CP.addElement(tmp);
		if (tmp instanceof DoubleCP ||tmp instanceof LongCP) curidx++;
		curidx++;
	}

	// The count is one more than the highest index used. Example: two single entries at 1 and 2
	// and a long at 3 to 4 leave curidx at 5.
	out.writeShort((short) curidx);
	if (print_all) {
	BCOOut.println("Constant pool has " +(curidx)+" elements");
	for (e = new_CP.elements(); e.hasMoreElements();) {
			tmp = e.nextElement();
			((CP)tmp).write(this,out);
		BCOOut.println(((CP)tmp).getUniq());
		}
	} else {
		for (e = new_CP.elements(); e.hasMoreElements();) {
			tmp = e.nextElement();
			((CP)tmp).write(this,out);
		}
	}
}

//GenerateLineTableAttributes()
//Generate LineNumber table for each method

public final void GenerateLineTableAttributes(int step){
	for (Enumeration e = methods.elements(); e.hasMoreElements();) {
	Method meth = (Method) e.nextElement();
	CodeAttr code = meth.code;
		// Methods whose code is null are skipped.
		if (code != null) code.GenerateLineTableAttribute(this,step);
	}
}



public void write(DataOutputStream out, ClassFile cf)
	 throws IOException,jasError
{

short spr_class;
print_all = BCO.cfOptions.options.debug.PCF;


out.writeInt(magic);
out.writeShort(version_lo);
out.writeShort(version_hi);
if (print_all) {
BCOOut.println(Integer.toHexString(magic));
BCOOut.println("Java compiler version "+version_hi +"."+ version_lo);
}
//Generate line number tables if requested
int step =  BCO.cfOptions.options.debug.line_table_step;
// This runs before WriteConstantPool, so any entry it registers still gets an index.
if ( step > 0) GenerateLineTableAttributes(step);
else BCOOut.println("No debug information!!!");
// Builds cpe_index; it must precede every getCPIndex call below.
WriteConstantPool(out,cf);

out.writeShort(class_access);
out.writeShort(getCPIndex(this_class));
spr_class = (super_class == null) ? 0 : getCPIndex(super_class);
out.writeShort(spr_class);


out.writeShort(interfaces.size());
if (print_all) {
BCOOut.println("Class access 0x"+Integer.toHexString(class_access));
BCOOut.println("This class cp_ref "+this_class);
BCOOut.println("Super class cp_ref "+super_class);
BCOOut.println("Class has "+interfaces.size()+" interfaces:");
}
for (Enumeration e = interfaces.elements(); e.hasMoreElements();) {
CP c = (CP)e.nextElement();
	out.writeShort(getCPIndex(c));
	if (print_all) BCOOut.println(c.getUniq());
}


out.writeShort(vars.size());
if (print_all) BCOOut.println("Class has "+vars.size()+" fields:");
for (Enumeration e = vars.elements(); e.hasMoreElements();) {
	Var v = (Var)e.nextElement();
		v.write(this,out);
}


out.writeShort(methods.size());
if (print_all) BCOOut.println("Class has "+methods.size()+" methods:");
for (Enumeration e = methods.elements(); e.hasMoreElements();) {
	Method m = (Method)e.nextElement();
		m.write(this,out);
}


// Counts the inner classes attribute, when set, plus each generic attribute.
short numExtra = 0;

if (innerClasses != null) numExtra++;
numExtra += generic.size();
out.writeShort(numExtra);

if (innerClasses != null) innerClasses.write(this,out);
for (Enumeration gen = generic.elements() ; gen.hasMoreElements() ;) {
    GenericAttr gattr = (GenericAttr)gen.nextElement();
    gattr.write(this, out);
}

out.flush();
}


//
// Add new constant pool item: 
//
public void addCPItem(CP cp)
{
String		uniq;
CP	 	intern;

	uniq = cp.getUniq();
	// The first entry for a string wins and later ones are neither stored nor resolved; getCPIndex
	// looks up by string, so they still map to the stored entry's index.
	if ((intern = (CP)cpe.get(uniq)) != null) {
		return;
	} else {
		cpe.put(uniq, cp);
		// Resolved after insertion, so entries it registers in turn find this one already present.
		cp.resolve(this);
	}
}


public void addMethod(short acc, String name, String sig, CodeAttr code, 
	ExceptAttr ex)
{
Method x =new Method(acc, new AsciiCP(name), new AsciiCP(sig), code, ex);

	x.resolve(this);
	methods.addElement(x);
}

public void setInnerClasses(InnerClassesAttr innerClasses) {
	this.innerClasses = innerClasses;
	innerClasses.resolve(this);
}
public void setSource(SourceAttr source) {
	this.source = source;
}

public void setSource(String source) {
	this.source = new SourceAttr(source);
}

public void addGenericAttr(GenericAttr g) {
    generic.addElement(g);
    g.resolve(this);
}

public void addMethod(Method m)
{
	m.resolve(this);
	methods.addElement(m);
}

short getCPIndex(CP cp) throws jasError
{
Integer idx;

	// Indexes exist only once write has built the constant pool.
	if (cpe_index == null)
	    throw new jasError("Internal error: CPE index has not been generated");
	idx = (Integer)cpe_index.get(cp.getUniq());
		if (idx == null) 
			throw new jasError("Item "+cp+" not in the class");
		// Cast to short to match the two-byte index in the class file.
		return (short)idx.intValue();
}


/**
 * Converts the entry at cp_index of an existing class's pool into the matching entry type, copying
 * its value or referenced names; an unknown tag raises jasError.
 */
private CP getJasCP(int cp_index, ClassFile cf) 
	throws jasError
{
ConstantPool cp = cf.getConstantPool();

	switch ( Trash.getItem(cp, cp_index).getTag() ) {
    	case CONSTANT_Utf8:
    	return new AsciiCP(Trash.getUtf8Bytes(cp,cp_index));
    	case CONSTANT_Integer:
    	return new IntegerCP(((Integer)cp.getConstantValue(cp_index)).intValue());
    	case CONSTANT_Float:
    	return new FloatCP(((Float)cp.getConstantValue(cp_index)).floatValue());
    	case CONSTANT_Long:
    	return new LongCP(((Long)cp.getConstantValue(cp_index)).longValue());
    	case CONSTANT_Double:
    	return new DoubleCP(((Double)cp.getConstantValue(cp_index)).doubleValue());
    	case CONSTANT_Class:
    	return new ClassCP(cp.getClassName(cp_index));
    	case CONSTANT_String:
    	return new StringCP((String)cp.getConstantValue(cp_index));
    	case CONSTANT_Fieldref:
    	return new FieldCP(cp.getRefClass(cp_index),
        cp.getRefName(cp_index),
        cp.getRefDescriptor(cp_index));
    	case CONSTANT_Methodref:
    	return new MethodCP( cp.getRefClass(cp_index),
        cp.getRefName(cp_index),
        cp.getRefDescriptor(cp_index));
    	case CONSTANT_InterfaceMethodref:
    	return new InterfaceCP( cp.getRefClass(cp_index),
        cp.getRefName(cp_index),
        cp.getRefDescriptor(cp_index));
    	case CONSTANT_NameAndType:
    	return new NameTypeCP( Trash.getNatName(cp,cp_index),
        Trash.getNatDescriptor(cp,cp_index));
	}
	
	throw new jasError("Unknown constant pool target:"+
				Trash.getItem(cp, cp_index).getTag());
}

}
