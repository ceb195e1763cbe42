/*
 * Emits a two-way conditional expression. The node's opcode is mapped by Opcode.qm2if to a
 * conditional jump. When the jump is taken, the code at label1 pushes add_opcode2. Otherwise
 * add_opcode1 is pushed and a goto skips to label2. Both operands must share one class, which also
 * fixes Type and the stack size.
 */
package MelnoVia;

import Opcode.Opcode;

import classfile.jas.CodeAttr;
import classfile.jas.Insn;
import classfile.jas.Label;
import classfile.jas.jasError;

import com.sun.javawand.classfile.ClassFile;

public class QMNode extends CmdNode implements ConstMelnoVia
{
    public Number add_opcode1, add_opcode2;
    public int Type;
    public static final int   IntegerType=1,
                              FloatType=  2,
                              LongType=   3,
                              DoubleType= 4;

    /**
     * A counter shared by every QMNode, so label names stay distinct across nodes.
     */
    private static int label=0;
    /**
     * Each call bumps the counter first, so the first two calls give LocalLabel_1 and
     * LocalLabel_2.
     */
    private static final String getNewLabel() {
        ++label;
        return  new String("LocalLabel_" + label);
    }

    /**
     * The instruction order matters: jump, fall-through value, goto, label1, taken value, label2.
     * Both paths push one value and then meet at label2.
     */
    public final void genCode (CodeAttr code, ClassFile cf)
    {
        ConstNode c1= new ConstNode(add_opcode1);
        ConstNode c2= new ConstNode(add_opcode2);
        Label label1= new Label(getNewLabel(),null);
        Label label2= new Label(getNewLabel(),null);

        int opcode= Opcode.qm2if(this.opcode);

    try {

        code.addInsn(new Insn(opcode,label1));

        c1.genCode( code, cf );
        // 167 is goto
        code.addInsn(new Insn(167,label2));

        code.addInsn(label1);
        c2.genCode( code, cf );
        code.addInsn(label2);
     }
     catch( jasError ex )
     {
       throw new RuntimeException( ex.toString() );
     }

    }
    public final int getDestType()
    {
        return StackDestType;
    }

    /**
     * Uses the same slot rule as ConstNode: one slot for int and float, two for long and double.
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

    /**
     * The ConstLabel form appends both operand values to the command label.
     */
    public String toString(int how)
    {
        switch(how)
        {
            case ConstLabel:
                return super.toString(how)
                       + " " + add_opcode1
                       + " " + add_opcode2;
            default: return super.toString(how);
        }
    }

    QMNode(int opcode, Number add_opcode1, Number add_opcode2 )
    {
        super(opcode);
        this.add_opcode1= add_opcode1;
        this.add_opcode2= add_opcode2;

        // Operands of different classes are rejected, so both branches push the same kind of
        // value. For example, Integer 1 with Long 1 throws here.
        if (add_opcode1.getClass() != add_opcode2.getClass())
        {
           throw new RuntimeException
            ("\n" + "add_opcode1.getClass() != add_opcode2.getClass()" + "\n"
            + "add_opcode1 = " + add_opcode1 + "\n"
            + "add_opcode2 = " + add_opcode2 + "\n"
            );

        }

        // Type is taken from the first operand and stays 0 for other Number classes.
        if( add_opcode1 instanceof Integer )
          this.Type= IntegerType;
        else if( add_opcode1 instanceof  Float )
          this.Type= FloatType;
        else if( add_opcode1 instanceof  Long )
          this.Type= LongType;
        else if( add_opcode1 instanceof  Double )
          this.Type= DoubleType;
    }



}
