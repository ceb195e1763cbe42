/*
 * Represents one basic block as an inclusive pc range of the method code, together with its
 * dataflow graph (melnovia) and the sets of several analyses. Blocks sit in the graph's B-tree,
 * where overlapping ranges compare equal, so a search by pc finds the block holding it. The block
 * tracks stack depth on entry and checks it against the depth changes of its dataflow graph. It
 * generates code through that graph, retrying with stronger corrections, and can retarget its
 * final jump. melnovia must be built (GenGraphCGraph does this) before the stack, code and copy
 * methods run.
 */
package CGraph;

import BBlock.BBlock;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdnNode;
import MelnoVia.DFGenCodeException;
import MelnoVia.MelnoViaException;
import MelnoVia.MelnoVia;
import MelnoVia.StLdRequestException;

import Graph.DuplexList;
import Graph.Node;

import Optimizations.BCOOut;

import Utils.BTreeElem;
import Utils.BitSet;
import Utils.BitSetVector;
import Utils.CodeUtils;

import classfile.jas.CodeAttr;
import classfile.jas.Label;

import java.io.PrintWriter;

/*! CNode *******************************************************************/
/*! begin_pc and end_pc - positions of 1st and last command in Code[].     */

public class CNode extends Node implements BTreeElem,ConstCGraph
{

   /**
    * Both ends are inclusive; a block from 10 to 19 prints as "10-19".
    */
   public int begin_pc,end_pc;         

   /**
    * The largest stack depth recorded on entry; starts at 0.
    */
   private int DeltaStack = 0; 
/*********************************************************************/
/******************** DC Analysis ************************************/
/*********************************************************************/
   public MelnoVia melnovia;  // dataflow graph - basic block
   public boolean isLoopHead;
   public boolean isCondCode;
   public boolean hasExternalCalls;
   public BitSet in,out,def,use;  // live ranges analysis
   public BitSetVector a_in,a_out,a_gen,a_kill;  // available expression anal.
   public int expr_first,expr_last;
   public BitSet e_gen,e_kill,e_in,e_out;        // earliest placement
   public Object [] cp_in,cp_out,cp_genkill;   // constant propagation

   protected CNode(int begin,int end)
   {
    begin_pc = begin; end_pc = end;
   }

 /**
  * The copy takes a copy of melnovia, which must be set, and drops every analysis result, so
  * analyses must be rerun on it.
  */
 public Node copy()
 {
  CNode result = (CNode)super.copy();
  result.melnovia = (MelnoVia)melnovia.copy();
   result.in  = null; result.out = null;
   result.def = null; result.use = null;
   result.a_in = null; result.a_out = null;
   result.a_gen = null; result.a_kill= null;
   result.expr_first = 0; result.expr_last= 0;
   result.e_gen = null; result.e_kill = null;
   result.e_in  = null; result.e_out  = null;
   result.cp_in = null; result.cp_out = null; result.cp_genkill= null;
  return result;
 }

 public void  deltaStack(int newDelta)
 {
   // Keeps the largest depth seen: 2 and then 1 leaves 2. A negative depth is shown with the
   // dataflow graph and then rejected.
   if (newDelta > DeltaStack) DeltaStack = newDelta;
    else 
     if(newDelta < 0)
     {
       melnovia.view();
       throw new CGraphException(
             "\n\n\t\tOn INPUT of Basic Block ("+toString(ConstLabel)+")"+
              " delta of Stack = "+newDelta+"\n");
     }
 }

 public int deltaStack()
 {
  int result;
  // Exit depth is entry depth plus the block's net change: 2 + (-1) = 1. Anything below zero fails
  // with a dump of the block's code.
  if ((result = DeltaStack+melnovia.deltaStack()) <0)
  { melnovia.view();
    throw new CGraphException("\n\t\tOn OUTPUT of Basic Block ("+toString(ConstLabel)+")"+
          "\n\t\t\tOutput delta of Stack = "+result+"\n\t\t\tInput  delta of Stack = "+DeltaStack+"\n"+
                              melnovia.toString(ConstPrintCode)+"\n");
  }
  else return result;
 }

 /**
  * The block's own peak, shifted by its entry depth; CalculateStack keeps the largest over all
  * blocks.
  */
 public int maxDeltaStack()
  { return (DeltaStack + melnovia.maxDeltaStack());
  }

  public int compare(BTreeElem elem)
  {
   CNode node = (CNode)elem;
   // Overlapping ranges compare equal, so a one-pc probe matches the block that holds it. Block
   // 10-19 gives 0 against 15-15 and -1 against 25-25, since it lies wholly before it.
   if (begin_pc > node.end_pc || end_pc < node.begin_pc)
       return (begin_pc > node.begin_pc?1:-1);
   return 0;
  }

  /**
   * These give the rest of the package access to Node's edge replacement.
   */
  void replace_In(Node new_node) { replaceIn(new_node); }
  void replace_Out(Node new_node) { replaceOut(new_node); }

  public void genCodeArray(CGraph cgraph)
  { 
    try {
      boolean softDup = false;
      boolean hardDup = false;
      boolean reconnectMemory = false;
      // Duplicates are undone and memory is reconnected once before the first attempt.
      melnovia.undup();
      melnovia.reconnectMemory(); 
      reconnectMemory = true;
      // retry code generation, applying a stronger correction after each failure
      while (true) {
        try {
          ((BBlock)melnovia).genCodeArray();
          return;
        } catch (DFGenCodeException x) {
          if (!reconnectMemory) {
            BCOOut.println("ReGenCode("+toString(ConstLabel)+") :: recconectMemory !!!");
            reconnectMemory = true;
            melnovia.reconnectMemory(); 
          } else if (!softDup) {
            BCOOut.println("ReGenCode("+toString(ConstLabel)+") :: softDup !!!");
            softDup = true;
            melnovia.softDupOperations();
          } else if (!hardDup) {
            BCOOut.println("ReGenCode("+toString(ConstLabel)+") :: hardDup !!!");
            hardDup = true;
            melnovia.hardDupOperations(cgraph,this);
          } else if (x.node!=null) {
                  melnovia.graphGenStLd(x.node,cgraph,this);
          } else { throw new MelnoViaException("\n\tNo many methods for correction :\n"+x); }
        } catch (StLdRequestException x) {
          // A store/load request is served at any stage and uses up none of the correction steps.
          BCOOut.println("StLdRequestException("+x.Node.toString(ConstLabel)+")");
          melnovia.graphGenStLd(x.Node,cgraph,this);
        }
      }
    } catch(MelnoViaException x) {
      // The failing block is printed and drawn to ERROR.vcg before the error is wrapped as
      // CGraphException.
      BCOOut.println("\n\t"+melnovia.toString(ConstPrintCode)+"\n");
      melnovia.draw("ERROR.vcg");
      throw new CGraphException("\n\tERROR in genCodeArray() of Basic Block ("+toString(ConstLabel)+")"+
        " :\n"+x);
    } catch(RuntimeException x) {
      // Other runtime errors get the same dump and are rethrown unchanged.
      BCOOut.println("\n\t"+melnovia.toString(ConstPrintCode)+"\n");
      melnovia.draw("ERROR.vcg");
      BCOOut.println("\n\tERROR in genCodeArray() of Basic Block ("+toString(ConstLabel)+")"+"\n");
      throw x;
    }
  }

  public void genCode(CodeAttr code,CGraph cgraph)
  { 
   try
    { 
        // Labels derived from begin_pc mark the block's start and end; a failure adding the end
        // label is ignored.
        code.addInsn(new Label(CodeUtils.getLabel(begin_pc),this));
      ((BBlock)melnovia).genCode(code);
        try {
          code.addInsn(new Label(CodeUtils.getLabelEnd(begin_pc),this));
      } catch (Exception e) {
      }
    }
    catch(MelnoViaException x)
    { BCOOut.println("\n\t"+melnovia.toString(ConstPrintCode)+"\n");
      melnovia.draw("ERROR.vcg");
      throw new CGraphException("\n\tERROR in genCode() of Basic Block ("+toString(ConstLabel)+")"+
        " :\n"+x);
  }
    catch(RuntimeException x)
    { BCOOut.println("\n\t"+melnovia.toString(ConstPrintCode)+"\n");
      melnovia.draw("ERROR.vcg");
      BCOOut.println("\n\tERROR in genCode() of Basic Block ("+toString(ConstLabel)+")"+"\n");
      throw x;
    }
  }

  public void printVCG(PrintWriter out)
  {
   String label = toString(ConstLabel);
   String title = toString(ConstTitle);
   // The dataflow graph is drawn when it exists; otherwise the plain node is drawn.
   if (melnovia!=null) 
       melnovia.draw(out,label,title,1);
    else
         super.printVCG(out);
  }

  public String toString(int how)
  {
   switch (how)
    {
     case ConstLabel:
     return begin_pc+"-"+end_pc;
     default: return super.toString(how);
    }
  }

    public int getNumBackEdges() {
	int res = 0;
	// Walks the ring of incoming edges through InPrev until it returns to this node, counting
	// edges that SetBackEdges typed as BackTypeEdge; entries that are not CEdge are skipped.
	DuplexList list = this.InPrev;
	while (list!=this) {
	    try {
		if (((CEdge) list).type == ConstCGraph.BackTypeEdge)
		    res++;
	    }
	    catch (ClassCastException ex) {
	    }
	    list = list.InPrev;
	}
	return res;
    }



   /*

       <------------changeJumpPC------------->
    
    +---------+---------+    +-----------+    
    |  CMD_n  |  CMD_JMP|    |   CMD_n   |     
    |  CMD_n1 |  CMD_p  |    |   CMD_n1  |  
    |         |         |    |  CMD_SWITCH|
    |         |         |    |default:___n|
    |         |label:x ||==> |case 0:_::__|
    |         |         |    |case 1:___zz|
    |40       |50       |    |   :____   |
    +---------+---------+    |100        |
                             +-----------+
   */
   public boolean changeJumpPC (int nOldPC, int nNewPC) {
       // If the block ends in a jump, its target is set to nNewPC whatever nOldPC is. Otherwise
       // the block's special node is treated as a switch, and its label nOldPC is replaced. The
       // result is false when nOldPC is -1 or the special node is not a CmdnNode.
       Cmd1Node ndJump = melnovia.getJumpNode ();
       if (ndJump==null) {
	   CmdnNode ndSwitch;
	   try {
	       ndSwitch = (CmdnNode) melnovia.getSpecialNode ();
	       if (nOldPC != -1) ndSwitch.replaceLabel (nOldPC, nNewPC);
	       else return false;
	   }
	   catch (ClassCastException ex) {
	       return false;
	   }

	   return true;
       }
       else {
	   ndJump.add_opcode1 = nNewPC;
	   return true;
       }
   }

}
