/*
 * Static helpers that read package-level fields of the classfile classes, such as constant pool
 * entries and access flags, for code in other packages. Input class files are read one at a time
 * through one static stream: setClassFile opens it, readClassFile is called until it returns null,
 * and closeClassFile closes it. A .jar.old or .zip.old input is read as a zip, and its non-class
 * entries are copied straight to the output zip.
 */
package com.sun.javawand.classfile;

import com.sun.javawand.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * class that use classfile classes
 */
public class Trash extends Options
{
  public static int getConstantPoolLength(ClassFile cf)
  {
    return cf.getConstantPool().items.length;
  }

  public static CPItem getItem(ConstantPool cp, int index)
  {
    return cp.items[index];
  }

  /**
   * The entry at index must be a CPUtf8; any other kind makes the cast throw ClassCastException.
   */
  public static String getUtf8Bytes(ConstantPool cp, int index)
  {
    return (((CPUtf8)cp.items[index]).bytes);
  }

  /**
   * index must name a CPNameAndType, whose name index is then resolved as UTF-8.
   */
  public static String getNatName(ConstantPool cp, int index)
  {
    return (getUtf8Bytes(cp,
      ((CPNameAndType)cp.items[index]).nameIndex));
  }

  public static String getNatDescriptor(ConstantPool cp, int index)
  {
    return (getUtf8Bytes(cp,
      ((CPNameAndType)cp.items[index]).descriptorIndex));
  }

  public static int getAccess(ClassFile cf)
  {
    return cf.access;
  }
  public static int getAccess(Member member)
  {
    return member.access;
  }

  public static int getAccess(InnerClassesAttr.ClassesEntry entry)
  {
    return entry.innerClassAccessFlags;
  }

  private static InputStream is;

  /**
   * open the input class file (or archive)
   * @param src input file
   * @throws IOException File not found
   */
  public static void setClassFile(File src) throws IOException
  {
    String filename = src.getName();
    // Only these two suffixes select zip reading: lib.jar.old is unzipped, while lib.jar is read
    // as one plain file.
    if (filename.endsWith(".jar.old") || filename.endsWith(".zip.old"))
      is = new ZipInputStream(new FileInputStream(src));
    else
      is = new FileInputStream(src);
  }

  /**
   *  read current class file
   * @throws IOException File not found
   */
  public static ClassFile readClassFile(OutputStream os) throws IOException
  {
    ClassFile cf;
    if (is instanceof FileInputStream)
    {
      // On a plain file, null is returned once available() reports no bytes left.
      if (is.available()==0)
        return null;
    }
    else
    {
      ZipInputStream zis = (ZipInputStream)is;
      // For zip input, os must be a ZipOutputStream.
      ZipOutputStream zos = (ZipOutputStream)os;
      while (true)
      {
        ZipEntry entry = zis.getNextEntry();
        if (entry==null)
        {
          return null;
        }
        ZipEntry oentry = new ZipEntry(entry.getName());
        oentry.setExtra(entry.getExtra());
        zos.putNextEntry(oentry);
        // Directories and non-class entries are copied byte for byte and closed. The loop stops at
        // the first .class entry, whose output entry is left open.
        if (entry.isDirectory() || !entry.getName().endsWith(".class"))
        {
          byte[] buf = new byte[1024];
          int n;
          while ((n = zis.read(buf, 0, buf.length)) != -1)
            zos.write(buf, 0, n);
          zos.closeEntry();
        } else break;
      }
    }
    // Each class gets its own collection, filed under an empty name, before cross-linking.
    ClassFileCollection collection = new ClassFileCollection();
    Trash trash = new Trash();
    cf = new ClassFile(trash, is);
    collection.add("", cf);
    // link this class with all accessible classes
    collection.shortCrossClass(trash);
    if (is instanceof ZipInputStream)
      ((ZipInputStream)is).closeEntry();
    return cf;
  }
  /**
   * close File Stream
   */
  public static void closeClassFile() throws IOException
  {
    is.close();
  }

  /**
   * Fixed settings for the Options base; usage prints nothing.
   */
  Trash()
  {
    super(false, false, false, null, false, ".", false, false);
  }
  protected void usage(OutputStream out) throws IOException {}
}
