// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a method's Code attribute.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class CodeAttr
{
  int maxStack;
  int maxLocals;
  /** read once; callers write pseudo-instructions into it and read them back */
  byte[] code;
  Vector exceptionTable = new Vector();

  CodeAttr(DataInputStream in, ClassFile owner) throws IOException
  {
    maxStack = in.readUnsignedShort();
    maxLocals = in.readUnsignedShort();
    code = new byte[in.readInt()];
    in.readFully(code);
    for (int n = in.readUnsignedShort(); n > 0; n--)
      exceptionTable.addElement(new ExceptionTableEntry(owner, in.readUnsignedShort(),
        in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()));
    // the Code attribute's own attributes (line numbers, local names...) are not kept
    for (int n = in.readUnsignedShort(); n > 0; n--)
    {
      in.readUnsignedShort();
      in.skipNBytes(in.readInt());
    }
  }

  public byte[] getCode()
  {
    return code;
  }

  public int getMaxLocals()
  {
    return maxLocals;
  }

  /** ExceptionTableEntry items in class-file order */
  public Vector getExceptionTable()
  {
    return exceptionTable;
  }

  public static class ExceptionTableEntry
  {
    ClassFile owner;
    int startPC, endPC, handlerPC, catchType;

    ExceptionTableEntry(ClassFile owner, int startPC, int endPC, int handlerPC, int catchType)
    {
      this.owner = owner;
      this.startPC = startPC;
      this.endPC = endPC;
      this.handlerPC = handlerPC;
      this.catchType = catchType;
    }

    public int getStartPC() { return startPC; }
    /** exclusive */
    public int getEndPC() { return endPC; }
    public int getHandlerPC() { return handlerPC; }

    /** the caught class, null for a catch-all */
    public ClassFileBase getCatchType()
    {
      return owner.classRef(catchType);
    }
  }
}
