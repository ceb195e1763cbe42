// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: the classes read together, linked to each other by name.
package com.sun.javawand.classfile;

import com.sun.javawand.Options;

import java.util.Enumeration;
import java.util.Hashtable;

class ClassFileCollection
{
  Hashtable classes = new Hashtable();

  void add(String path, ClassFile cf)
  {
    classes.put(cf.getName(), cf);
  }

  /** lets every class of the collection answer its references to the others with the class itself */
  void shortCrossClass(Options opts)
  {
    for (Enumeration e = classes.elements(); e.hasMoreElements();)
      ((ClassFile)e.nextElement()).linked.putAll(classes);
  }
}
