// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a field_info.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public class Field extends Member
{
  ConstantValueAttr constantValue;

  public Field(ClassFile owner, String name, String descriptor)
  {
    super(owner, name, descriptor);
  }

  boolean readAttribute(String attr, DataInputStream in) throws IOException
  {
    if (!attr.equals("ConstantValue"))
      return false;
    constantValue = new ConstantValueAttr(owner.getConstantPool().getConstantValue(in.readUnsignedShort()));
    return true;
  }

  public ConstantValueAttr getConstantValueAttr()
  {
    return constantValue;
  }

  public int getSize()
  {
    return getSize(descriptor.charAt(0));
  }
}
