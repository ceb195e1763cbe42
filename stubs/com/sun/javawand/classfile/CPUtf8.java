// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a CONSTANT_Utf8 entry.
package com.sun.javawand.classfile;

class CPUtf8 extends CPItem
{
  /** the decoded text */
  String bytes;

  CPUtf8(String bytes)
  {
    super(1);
    this.bytes = bytes;
  }
}
