// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: what a method and a field share.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Member
{
  int access;
  String name;
  String descriptor;
  ClassFile owner;

  Member(ClassFile owner, String name, String descriptor)
  {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  /** Reads access, name, descriptor and the attributes of a field_info or method_info. */
  void read(DataInputStream in) throws IOException
  {
    ConstantPool cp = owner.getConstantPool();
    access = in.readUnsignedShort();
    name = cp.getUtf8(in.readUnsignedShort());
    descriptor = cp.getUtf8(in.readUnsignedShort());
    for (int n = in.readUnsignedShort(); n > 0; n--)
    {
      String attr = cp.getUtf8(in.readUnsignedShort());
      int length = in.readInt();
      if (!readAttribute(attr, in))
        in.skipNBytes(length);
    }
  }

  /** reads the attribute if the member knows it, else returns false */
  abstract boolean readAttribute(String attr, DataInputStream in) throws IOException;

  public String getName()
  {
    return name;
  }

  public String getDescriptor()
  {
    return descriptor;
  }

  /** stack words of a field type: 2 for long and double, else 1 */
  public static int getSize(char type)
  {
    return (type == 'J' || type == 'D') ? 2 : 1;
  }
}
