package Optimizations;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

// represents a node in the interference graph of variables
final class VarNode
{
   int var;           // the variable in this VarNode
   boolean doubleUse; // true if the variable occurs with more than one size of
                      // value in it.
   Vector  neighbours; // VarNodes this variable interferes with

   VarNode(int the_var)
   {
      var        = the_var;
      doubleUse  = false;
      neighbours = new Vector();

   }

   /**
    * size is the index of the last neighbour, or -1 when there are none. Example outputs are "4:
    * 2,7" and "4: no neighbours".
    */
   public final String toString()
   {
       String res = new String(var+": ");
       int size  = neighbours.size() - 1;
       for(int i=0;i<size;i++)
       {
           res = res + ((VarNode)neighbours.elementAt(i)).var+",";
       }
       if(size >= 0)
           return res + ((VarNode)neighbours.elementAt(size)).var;
       else
           return res + "no neighbours";
   }

   private void saveVCGDetails(OutputStream out) throws IOException
   {
   }

   /**
    * Writes one node entry titled with the variable number. saveVCGDetails adds nothing to it.
    */
   final void saveVCG(OutputStream out) throws IOException
   {
      out.write("  node: {\n".getBytes());
      out.write("    title: \"".getBytes());
      out.write(Integer.toString(var).getBytes());
      out.write("\"\n".getBytes());

      saveVCGDetails(out);

      out.write("  }\n".getBytes());
   }
}
