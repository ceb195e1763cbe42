package classfile.jas;

/**
 * Constant pool tags of the class file format.
 */
public interface RuntimeConstants
{
	int CONSTANT_Utf8 = 1;
	int CONSTANT_Integer = 3;
	int CONSTANT_Float = 4;
	int CONSTANT_Long = 5;
	int CONSTANT_Double = 6;
	int CONSTANT_Class = 7;
	int CONSTANT_String = 8;
	int CONSTANT_Fieldref = 9;
	int CONSTANT_Methodref = 10;
	int CONSTANT_InterfaceMethodref = 11;
	int CONSTANT_NameAndType = 12;
}
