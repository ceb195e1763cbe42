/*
 * Fieldref pool entry; passes the Fieldref tag, class, name and signature to MethFieldCP.
 */
package classfile.jas;

public class FieldCP extends MethFieldCP
{
public FieldCP(String clazz, String name, String sig)
{ super(CONSTANT_Fieldref, "Fieldref", clazz, name, sig); }
}
