// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a method's Exceptions attribute.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ExceptionsAttr
{
  ClassFile owner;
  int[] classes;

  ExceptionsAttr(DataInputStream in, ClassFile owner) throws IOException
  {
    this.owner = owner;
    classes = new int[in.readUnsignedShort()];
    for (int i = 0; i < classes.length; i++)
      classes[i] = in.readUnsignedShort();
  }

  /** one ClassFileBase per thrown class, in order */
  public Enumeration getExceptionTable()
  {
    Vector v = new Vector();
    for (int i = 0; i < classes.length; i++)
      v.addElement(owner.classRef(classes[i]));
    return v.elements();
  }
}
