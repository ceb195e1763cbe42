// Stand-in for the options base of the class-file reader library (com.sun.javawand), which is
// outside code that no registry serves. Written from its one caller, classfile.Trash.
package com.sun.javawand;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Settings handed to the reader. Trash passes fixed values and nothing reads them back.
 */
public abstract class Options
{
  protected Options(boolean b1, boolean b2, boolean b3, Object o4, boolean b5, String s6,
                    boolean b7, boolean b8)
  {
  }

  protected abstract void usage(OutputStream out) throws IOException;
}
