// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: one class read from a class-file stream.
package com.sun.javawand.classfile;

import com.sun.javawand.Options;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassFile extends ClassFileBase
{
  int access;
  ConstantPool cp;
  int superClass;
  int[] interfaces;
  Vector fields = new Vector();
  Vector methods = new Vector();
  InnerClassesAttr innerClasses;
  /** classes of the same collection, by name, once linked */
  Hashtable linked = new Hashtable();

  /**
   * Reads one class from the stream's current position and leaves the stream open.
   */
  ClassFile(Options opts, InputStream is) throws IOException
  {
    super(null);
    DataInputStream in = new DataInputStream(is);
    if (in.readInt() != 0xCAFEBABE)
      throw new IOException("not a class file");
    in.readUnsignedShort();
    in.readUnsignedShort();
    cp = new ConstantPool(in);
    access = in.readUnsignedShort();
    name = cp.getClassName(in.readUnsignedShort());
    superClass = in.readUnsignedShort();
    interfaces = new int[in.readUnsignedShort()];
    for (int i = 0; i < interfaces.length; i++)
      interfaces[i] = in.readUnsignedShort();
    for (int n = in.readUnsignedShort(); n > 0; n--)
    {
      Field f = new Field(this, null, null);
      f.read(in);
      fields.addElement(f);
    }
    for (int n = in.readUnsignedShort(); n > 0; n--)
    {
      Method m = new Method(this, null, null);
      m.read(in);
      methods.addElement(m);
    }
    for (int n = in.readUnsignedShort(); n > 0; n--)
    {
      String attr = cp.getUtf8(in.readUnsignedShort());
      int length = in.readInt();
      if (attr.equals("InnerClasses"))
        innerClasses = new InnerClassesAttr(in, this);
      else
        in.skipNBytes(length);
    }
  }

  /** the class named by a CONSTANT_Class index: linked if it is known, null for index 0 */
  ClassFileBase classRef(int index)
  {
    if (index == 0)
      return null;
    String className = cp.getClassName(index);
    ClassFileBase cf = (ClassFileBase)linked.get(className);
    return cf != null ? cf : new ClassFileBase(className);
  }

  public ConstantPool getConstantPool()
  {
    return cp;
  }

  public Enumeration getMethods()
  {
    return methods.elements();
  }

  /** the method declared here with that name and descriptor (any, if null), or null */
  public Method getMethod(String name, String descriptor)
  {
    for (Enumeration e = methods.elements(); e.hasMoreElements();)
    {
      Method m = (Method)e.nextElement();
      if (m.name.equals(name) && (descriptor == null || m.descriptor.equals(descriptor)))
        return m;
    }
    return null;
  }

  public Enumeration getFields()
  {
    return fields.elements();
  }

  public Enumeration getInterfaces()
  {
    Vector v = new Vector();
    for (int i = 0; i < interfaces.length; i++)
      v.addElement(classRef(interfaces[i]));
    return v.elements();
  }

  /** null for java/lang/Object */
  public ClassFileBase getSuperClass()
  {
    return classRef(superClass);
  }

  public InnerClassesAttr getInnerClassAttr()
  {
    return innerClasses;
  }
}
