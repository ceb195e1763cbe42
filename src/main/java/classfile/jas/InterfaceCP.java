/*
 * Interface method reference entry; MethFieldCP supplies all of its behavior under this tag.
 */
package classfile.jas;

public class InterfaceCP extends MethFieldCP
{
public InterfaceCP(String clazz, String name, String sig)
{ super(CONSTANT_InterfaceMethodref, "InterfaceMethodref", clazz, name, sig); }
}
