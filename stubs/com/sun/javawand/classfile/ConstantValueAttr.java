// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a field's ConstantValue attribute.
package com.sun.javawand.classfile;

public class ConstantValueAttr
{
  Object value;

  ConstantValueAttr(Object value)
  {
    this.value = value;
  }

  /** Integer, Float, Long, Double or String */
  public Object getConstantValue()
  {
    return value;
  }
}
