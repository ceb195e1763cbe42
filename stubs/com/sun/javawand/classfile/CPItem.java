// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: one constant pool entry.
package com.sun.javawand.classfile;

public class CPItem
{
  int tag;
  /** Class, String, MethodType: the Utf8 index; refs: the class index; MethodHandle: the kind */
  int index1;
  /** refs: the NameAndType index; MethodHandle: the reference index */
  int index2;
  /** Integer, Float, Long or Double */
  Object value;

  CPItem(int tag)
  {
    this.tag = tag;
  }

  public int getTag()
  {
    return tag;
  }
}
