/*
 * Appends a conditional jump to a dataflow graph, comparing a value reached from local 0 with a
 * static field whose constant-pool index is in mvt_field. This static state is shared, so
 * mvt_field must hold a non-negative index before insertCondition runs; otherwise addMVTRef is
 * called and its RuntimeException propagates.
 */
package Optimizations;

import MelnoVia.Cmd1Node;
import MelnoVia.MelnoVia;
import MelnoVia.ConstMelnoVia;

import Graph.Node;

import Opcode.instructions;

import com.sun.javawand.classfile.ClassFile;

import java.io.IOException;

/******************************************/
public class ConditionalOptimizations implements instructions {

    /**
     * A negative value means unset, and insertCondition treats any value below zero as missing.
     */
    public static int mvt_field=-1;

    private static ClassFile cf;
    /*------------------------------------------------------------*/
    public static final void setClassFile(ClassFile classFile){
        cf=classFile;
    }
    /*------------------------------------------------------------*/
    /**
     * Adding the MVT reference is not supported: always throws.
     */
    public static final boolean addMVTRef() throws IOException {
        throw new RuntimeException();
    }
    /*------------------------------------------------------------*/
    /**
     * Inserts at the end of the graph a jump to label, taken when the
     * word loaded from local 0 differs from the MVT field.
     */
    public static void insertCondition(MelnoVia _melnovia,int label){
        if (mvt_field<0){
            try {
                addMVTRef();
            } catch (IOException exc){}
        }
        if (mvt_field<0) throw new RuntimeException("Can't access to MVT reference of class");
        BCOOut.printDL("Condition inserted to ",_melnovia.nodeBegin());
        Node dfnode8=_melnovia.nodeEnd();

        _melnovia.nodeBegin();

        // Operands of the comparison
        Node aload_0=_melnovia.newCmd(25,0);
        Node load_word=_melnovia.newCmd(65284,aload_0);
        Node _getstatic=_melnovia.newCmd(178,mvt_field);
        ((Cmd1Node)_getstatic).OutFormat=1;
        // Each operand goes before the end node, so they run in order: aload_0, then the load that
        // uses it, then the getstatic.
        _melnovia.insGMNodeBefore(aload_0,dfnode8);
        _melnovia.insGMNodeBefore(load_word,dfnode8);
        _melnovia.insGMNodeBefore(_getstatic,dfnode8);

        Node _if=_melnovia.newCmd(160,label);

        _melnovia.connect(load_word,_if,ConstMelnoVia.SingleDataEdge);
        _melnovia.connect(_getstatic,_if,ConstMelnoVia.SingleDataEdge);
        // The order edge ties the jump to the last global-memory node before the end, so it runs
        // after those memory effects.
        _melnovia.connect(dfnode8.prevNode(ConstMelnoVia.GlobalMemoryEdge),_if,ConstMelnoVia.OrderEdge);
        _melnovia.cleanEdges();
    }
    /***************************/
}
