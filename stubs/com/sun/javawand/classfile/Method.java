// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a method_info.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public class Method extends Member
{
  CodeAttr code;
  ExceptionsAttr exceptions;

  public Method(ClassFile owner, String name, String descriptor)
  {
    super(owner, name, descriptor);
  }

  boolean readAttribute(String attr, DataInputStream in) throws IOException
  {
    if (attr.equals("Code"))
      code = new CodeAttr(in, owner);
    else if (attr.equals("Exceptions"))
      exceptions = new ExceptionsAttr(in, owner);
    else
      return false;
    return true;
  }

  public CodeAttr getCodeAttr()
  {
    return code;
  }

  public ExceptionsAttr getExceptionsAttr()
  {
    return exceptions;
  }

  public String getFullName()
  {
    return (owner == null ? "" : owner.getName() + ".") + name + descriptor;
  }

  /** the stack words of each declared parameter, without the receiver */
  public int[] getParameterSizes()
  {
    int[] sizes = new int[descriptor.length()];
    int n = 0;
    for (int i = 1; descriptor.charAt(i) != ')'; i++)
    {
      char c = descriptor.charAt(i);
      sizes[n++] = getSize(c);
      while (c == '[')
        c = descriptor.charAt(++i);
      if (c == 'L')
        i = descriptor.indexOf(';', i);
    }
    int[] result = new int[n];
    System.arraycopy(sizes, 0, result, 0, n);
    return result;
  }

  /** 0 for void, 2 for long and double, else 1 */
  public int getReturnSize()
  {
    char c = descriptor.charAt(descriptor.indexOf(')') + 1);
    return c == 'V' ? 0 : getSize(c);
  }

  public boolean isAbstract() { return (access & 0x0400) != 0; }
  public boolean isFinal() { return (access & 0x0010) != 0; }
  public boolean isNative() { return (access & 0x0100) != 0; }
  public boolean isPrivate() { return (access & 0x0002) != 0; }
  public boolean isStatic() { return (access & 0x0008) != 0; }
  public boolean isSynchronized() { return (access & 0x0020) != 0; }
}
