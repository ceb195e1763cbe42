/*
 * Models a numeric constant node in the data-flow graph and emits the shortest instruction that
 * pushes it. The constructors set value and Type together. sizeWriteToStack reads Type, while
 * genCode, loadFor, storeFor and toString test the runtime class of value, so the two must agree.
 * genCode uses an instruction with no operand for a few small values, an inline operand when the
 * value fits, and a constant-pool entry otherwise.
 */
package MelnoVia;

import classfile.jas.CodeAttr;
import classfile.jas.DoubleCP;
import classfile.jas.FloatCP;
import classfile.jas.Insn;
import classfile.jas.IntegerCP;
import classfile.jas.LongCP;
import classfile.jas.jasError;

import com.sun.javawand.classfile.ClassFile;

public class ConstNode extends DFNode implements ConstMelnoVia
{
  public final int getDestType() { return StackDestType; }

  /**
   * Int and float constants take one stack slot and long and double take two. A Type of 0, left by
   * the Number constructor for other classes, gives 0.
   */
  public int sizeWriteToStack()
  {
    switch(Type)
    {
      case IntegerType:
      case FloatType:  return 1;
      case LongType:
      case DoubleType: return 2;
      default:         return 0;
    }
  }
  public Number value;
  /**
   * Holds one of the four codes below, or 0 when the Number constructor got some other subclass.
   */
  public int Type;
  public static final int    IntegerType=1,
                             FloatType=  2,
                             LongType=   3,
                             DoubleType= 4;

  private static Float  FloatZero=  Float.valueOf("0.0f"); 
  private static Double DoubleZero= Double.valueOf("0.0d"); 

  ConstNode(int value)
  {
    this.value= new Integer(value);
    this.Type=  IntegerType;
  }   
  ConstNode(long value)
  {
    this.value= new  Long(value);
    this.Type=   LongType;
  }   
  ConstNode(float value)
  {
    this.value= new Float(value);
    this.Type=   FloatType;
  }   
  ConstNode(double value)
  {
    this.value= new Double(value);
    this.Type=   DoubleType;
  }   
  /**
   * For any other Number subclass, such as Short, Type stays 0, and genCode then throws "Unknown
   * type of constant".
   */
  ConstNode(Number value)
  {
    this.value= value;
    if(value instanceof Integer)
      this.Type= IntegerType;
    else if(value instanceof Long)
      this.Type= LongType;
    else if(value instanceof Float)
      this.Type= FloatType;
    else if(value instanceof Double)
      this.Type= DoubleType;
  }   

  /**
   * With ConstLabel, an Integer 5 prints as "(int)5". Any other mode, or an unmatched class, falls
   * through to DFNode.toString.
   */
  public String toString(int how)
  { 
    switch(how)
    {
      case ConstLabel: 
      {
        if( value instanceof Integer )
          return "(int)"    + value.toString();
        else
          if( value instanceof Long )
            return "(long)"   + value.toString();
          else
            if( value instanceof Float )
              return "(float)"  + value.toString();
            else
              if( value instanceof Double )
                return "(double)" + value.toString();
      }
    }
    return super.toString(how);
  }
  /**
   * Takes a DFNode, so it overloads equals(Object) and does not override it. Number.equals also
   * checks the class, so an int 1 and a long 1 are not equal.
   */
  public final boolean equals(DFNode node)
  {
    if( node instanceof ConstNode )
      return value.equals(((ConstNode)node).value);
    return false;
  }

  public final void genCode( CodeAttr code, ClassFile cf )
  {
    try
    {
      if( value instanceof Integer )
      {
        int value= ((Integer)this.value).intValue();
        // Example: 3 gets its own operand-free opcode 6, 100 uses opcode 16 with 100 inline, 1000
        // uses 17, and 70000 goes through an IntegerCP entry with 18.
        switch(value)
        {
          case -1: code.addInsn(new Insn(2)); break;
          case 0:  code.addInsn(new Insn(3));  break;
          case 1:  code.addInsn(new Insn(4));  break;
          case 2:  code.addInsn(new Insn(5));  break;
          case 3:  code.addInsn(new Insn(6));  break;
          case 4:  code.addInsn(new Insn(7));  break;
          case 5:  code.addInsn(new Insn(8));  break;
          default: if( -128 <= value && value <= 127 )
                     code.addInsn(new Insn(16,              value));
                   else
                     if( -32768 <= value && value <= 32767 )
                       code.addInsn(new Insn(17,            value));
                     else
                       code.addInsn(new Insn(18, new IntegerCP(value)));
        }
      }
      else
        if( value instanceof Float )
        {
          float value= ((Float)this.value).floatValue();
          // compareTo, unlike ==, ranks -0.0f below 0.0f. So -0.0f skips the zero shortcut and
          // keeps its sign through a FloatCP entry.
          if( ((Float)this.value).compareTo(FloatZero) == 0 )
            code.addInsn(new Insn(11));
          else
            if( value == 1.0F )
              code.addInsn(new Insn(12));
            else
              if( value == 2.0F )
                code.addInsn(new Insn(13));
              else
                code.addInsn(new Insn(18, new FloatCP(value)));
        }
        else
          if( value instanceof Double )
          {
            double value= ((Double)this.value).doubleValue();
            // Same sign rule as for floats: only +0.0 takes opcode 14, and -0.0 goes to the
            // DoubleCP entry.
            if( ((Double)this.value).compareTo(DoubleZero) == 0 )
              code.addInsn(new Insn(14));
            else
              if( value == 1.0 )
                code.addInsn(new Insn(15));
              else
                code.addInsn(new Insn(20, new DoubleCP(value)));
          }
          else
            if( value instanceof Long )
            {
              // Only 0 and 1 have shortcuts. For example, 2 becomes a LongCP entry emitted with
              // opcode 20, the same opcode the double branch uses.
              long value= ((Long)this.value).longValue();
              if( value == 0 )
                code.addInsn(new Insn(9));
              else
                if( value == 1 )
                  code.addInsn(new Insn(10));
                else
                  code.addInsn(new Insn(20, new LongCP(value)));
            }
            else
              throw new RuntimeException("Unknown type of constant");

    }
    catch( jasError ex )
    {
      // The checked jasError is rethrown unchecked, so genCode keeps the signature declared in
      // DFNode.
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Returns a fixed opcode number for each value class. Any other class ends the process with exit
   * status 1, and the return after it only satisfies the int result type.
   */
  public int loadFor() 
  { 
    if(value instanceof Integer)
      return 21;
    else
    {  
      if(value instanceof Long)
        return 22;
      else
      {
        if(value instanceof Float)
          return 23;
        else
        {
          if(value instanceof Double)
            return 24;
          else
          {
             System. exit(1);
             return 0;
          }
        }
      }
    }
  }
  /**
   * Mirrors loadFor with the store opcodes and the same exit on an unknown class.
   */
  public int storeFor() 
  { 
    if(value instanceof Integer)
      return 54;
    else
    {  
      if(value instanceof Long)
        return 55;
      else
      {  
        if(value instanceof Float)
          return 56;
        else
        {
          if(value instanceof Double)
            return 57;
          else
          {
             System. exit(1);
             return 0;
          }
        }
      }
    }
  }
}
