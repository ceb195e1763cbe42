package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import java.util.Vector;

/**
 * This global optimization reorders the operands of commutative
 * expressions in the DF graph of each basic block.
 */
public class StackMinimization extends GlobalOptimizations implements ConstMelnoVia {

  public StackMinimization(CGraph cGraph){
    super(cGraph);
  }

  /**
   * For each commutative command, moves a constant or load operand in front of a computed one.
   */
  protected void processCNode(CNode cNode){

    //Traverse all the Command nodes checking for commutative opcodes.
    Vector nodes = base.getAllNodes();

    nodes:
    for (int i=0; i< nodes.size(); i++){
      if (nodes.elementAt(i) instanceof CmdNode){
        CmdNode cmdNode = (CmdNode) nodes.elementAt(i);
        int opcode = cmdNode.opcode;

        if (Opcode.isCommutative(opcode)){

            boolean isFirstEdge = true;
            int FirstNodeOpcode = -1;
            int SecondNodeOpcode = -1;

            Node FirstNode = null;
            Node SecondNode = null;

            Edge SecondEdge = null;

            for (DuplexList list = cmdNode.InNext; list!=cmdNode; list = list.InNext){
              Edge edge = (Edge) list;

              // Only data edges are operands; every one after the first becomes SecondEdge, the
              // last such edge winning.
              if ((!edge.hasFormat(SingleDataEdge)) && (!edge.hasFormat(DoubleDataEdge))) continue;
              if (!isFirstEdge){
                  SecondEdge = edge;
                  SecondNode = SecondEdge.getFrom();
              }
              else{
                 FirstNode = edge.getFrom();
                 if (FirstNode instanceof ConstNode){
                   continue nodes;
                 }
                 isFirstEdge = false;
              }
            }

            FirstNodeOpcode = ((CmdNode) FirstNode).opcode;

            // A constant second operand is moved first unless the first operand is already a load
            // or constant.
            if (SecondNode instanceof ConstNode){
              if (Opcode.isLoadOrConst( FirstNodeOpcode)){
                continue nodes;
              }
              //Insert the constant edge before the first edge
              SecondEdge.insInPrev(cmdNode);
            }
            else{
              SecondNodeOpcode = ((CmdNode) SecondNode).opcode;

              if (!Opcode.isLoadOrConst( FirstNodeOpcode) && Opcode.isLoadOrConst(SecondNodeOpcode)) {
                //Insert the loadOrConst Node before the nonLoadNode
                SecondEdge.insInPrev(cmdNode);
              }
            }


        }

      }
    }

  }

}
