// Stand-in for the class-file reader library (com.sun.javawand), outside code that no registry
// serves: the constant pool of a class file, read from the stream.
package com.sun.javawand.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantPool
{
  /** constant_pool_count slots; slot 0 and the slot after a Long or Double stay null */
  CPItem[] items;

  ConstantPool(DataInputStream in) throws IOException
  {
    items = new CPItem[in.readUnsignedShort()];
    for (int i = 1; i < items.length; i++)
    {
      int tag = in.readUnsignedByte();
      CPItem item;
      switch (tag)
      {
        case 1: item = new CPUtf8(in.readUTF()); break;
        case 12: item = new CPNameAndType(in.readUnsignedShort(), in.readUnsignedShort()); break;
        case 3: item = new CPItem(tag); item.value = new Integer(in.readInt()); break;
        case 4: item = new CPItem(tag); item.value = new Float(in.readFloat()); break;
        case 5: item = new CPItem(tag); item.value = new Long(in.readLong()); break;
        case 6: item = new CPItem(tag); item.value = new Double(in.readDouble()); break;
        case 7: case 8: case 16: case 19: case 20:
          item = new CPItem(tag); item.index1 = in.readUnsignedShort(); break;
        case 9: case 10: case 11: case 17: case 18:
          item = new CPItem(tag);
          item.index1 = in.readUnsignedShort();
          item.index2 = in.readUnsignedShort();
          break;
        case 15:
          item = new CPItem(tag);
          item.index1 = in.readUnsignedByte();
          item.index2 = in.readUnsignedShort();
          break;
        default:
          throw new IOException("bad constant pool tag " + tag + " at " + i);
      }
      items[i] = item;
      if (tag == 5 || tag == 6)
        i++;
    }
  }

  String getUtf8(int index)
  {
    return ((CPUtf8)items[index]).bytes;
  }

  /** Integer, Float, Long, Double or the text of a String; null for other tags */
  public Object getConstantValue(int index)
  {
    CPItem item = items[index];
    return item.tag == 8 ? getUtf8(item.index1) : item.value;
  }

  public String getClassName(int index)
  {
    return getUtf8(items[index].index1);
  }

  public String getRefClass(int index)
  {
    return getClassName(items[index].index1);
  }

  public String getRefName(int index)
  {
    return getUtf8(((CPNameAndType)items[items[index].index2]).nameIndex);
  }

  public String getRefDescriptor(int index)
  {
    return getUtf8(((CPNameAndType)items[items[index].index2]).descriptorIndex);
  }
}
