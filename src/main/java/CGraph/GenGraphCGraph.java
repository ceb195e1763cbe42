package CGraph;

import BBlock.BBlock;

import Utils.Action;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.Method;

import java.io.IOException;

/*************************************************************/
class GenGraphCGraph implements Action,ConstCGraph
 {
 byte[] code; ClassFile cf;
 /**
  * Only for methods with code, since createCGraph shows getCodeAttr() can be null.
  */
 GenGraphCGraph(ClassFile cf,Method mi) throws IOException
  {  code = mi.getCodeAttr().getCode();
     this.cf = cf;
  }
 /**
  * Builds each block's dataflow graph from the method bytecode and attaches it. This must run
  * before anything reads cnode.melnovia.
  */
 public final void doWith(Object obj)                      
 {
  CNode cnode = (CNode)obj;
  BBlock bblock = new BBlock(
                                "Begin "+cnode.toString(ConstLabel),
                                "End "  +cnode.toString(ConstLabel)
                           );
  bblock.genMelnoVia(code,cf,cnode);
  cnode.melnovia = bblock;
 }
}
