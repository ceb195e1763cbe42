// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a reference to a class by its internal name.
package com.sun.javawand.classfile;

public class ClassFileBase
{
  String name;

  ClassFileBase(String name)
  {
    this.name = name;
  }

  /** the class name in internal form, with '/' */
  public String getName()
  {
    return name;
  }
}
