// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: a CONSTANT_NameAndType entry.
package com.sun.javawand.classfile;

class CPNameAndType extends CPItem
{
  int nameIndex;
  int descriptorIndex;

  CPNameAndType(int nameIndex, int descriptorIndex)
  {
    super(12);
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;
  }
}
