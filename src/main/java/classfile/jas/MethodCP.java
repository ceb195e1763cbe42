/*
 * Method reference entry, defined by MethFieldCP with the Methodref tag and kind.
 */
package classfile.jas;

public class MethodCP extends MethFieldCP
{
public MethodCP(String clazz, String name, String sig)
{ super(CONSTANT_Methodref, "Methodref", clazz, name, sig); }
}
