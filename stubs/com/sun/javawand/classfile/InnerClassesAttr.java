// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a class's InnerClasses attribute.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class InnerClassesAttr
{
  Vector classes = new Vector();

  InnerClassesAttr(DataInputStream in, ClassFile owner) throws IOException
  {
    for (int n = in.readUnsignedShort(); n > 0; n--)
      classes.addElement(new ClassesEntry(owner, in.readUnsignedShort(), in.readUnsignedShort(),
        in.readUnsignedShort(), in.readUnsignedShort()));
  }

  /** ClassesEntry items in attribute order */
  public Enumeration getClasses()
  {
    return classes.elements();
  }

  public static class ClassesEntry
  {
    ClassFile owner;
    int innerClass, outerClass, innerName;
    int innerClassAccessFlags;

    ClassesEntry(ClassFile owner, int innerClass, int outerClass, int innerName, int access)
    {
      this.owner = owner;
      this.innerClass = innerClass;
      this.outerClass = outerClass;
      this.innerName = innerName;
      this.innerClassAccessFlags = access;
    }

    public ClassFileBase getInnerClass()
    {
      return owner.classRef(innerClass);
    }

    /** null for a local or anonymous class */
    public ClassFileBase getOuterClass()
    {
      return owner.classRef(outerClass);
    }

    /** null for an anonymous class */
    public String getInnerName()
    {
      return innerName == 0 ? null : owner.getConstantPool().getUtf8(innerName);
    }
  }
}
