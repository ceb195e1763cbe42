package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.DFEdge;
import MelnoVia.MelnoVia;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.instructions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Balances the operand stack across blocks. It simulates pushes and pops along control flow, and
 * where a block is reached with a different recorded stack, it deletes the excess writes, or at
 * the method end inserts matching reads before the return.
 */
public class StackCleaner implements instructions, ConstMelnoVia, ConstCGraph, ConstGraph{

   private CGraph cGraph;
   private Node begin;
   private Node end;
   
   private Hashtable processedNodes;
   boolean changes;

   public StackCleaner(CGraph cGraph){
     this.cGraph = cGraph;
     begin = cGraph.nodeBegin();
     end = cGraph.nodeEnd();
     processedNodes = new Hashtable();
     changes = true;
   }

   public final void processCGraph(){
     OperandStack beginStack = new OperandStack();
     OperandStack endStack = new OperandStack();

     //Put in the hashtable two initial entries corresponding to the two end nodes

     processedNodes.put(begin,beginStack);
     processedNodes.put(end,endStack);

     // Passes repeat until one makes no change. processedNodes is not cleared between passes.
     while (changes){
      changes = false;
      processCNode(begin, null, null);
     }
   }

   private final void processCNode(Node node, OperandStack fromStack, Node fromNode){
     //Get corresponding info for the node we're trying to compile ( if it exists ) and
     //the stack from the node we come
     //Look at the equality of the from stack and the node stack
     OperandStack opStack = (OperandStack) processedNodes.get(node);

     if (node.equals(begin)){
       //Nothing to process for the begin node
     }
     else{
       // An already visited node is compared and not walked again, which ends traversal around
       // loops.
       if (opStack!=null){
         //If the node already exists for this C Node, then compare to verify equality

         Vector excesiveWrites = OperandStack.compare(fromStack,opStack);
         for (int i=0; i<excesiveWrites.size(); i++){
           CmdNode excesiveWrite = (CmdNode)excesiveWrites.elementAt(i);

           // At the method end, the excess is consumed by inserting reads into the predecessor
           // block instead of deleting the writes.
           if (node.equals(end)){
             MelnoVia melnoVia = ((CNode) fromNode).melnovia;
             int opcode = excesiveWrite.opcode;
             insertRead(melnoVia,opcode);
           }
           else{
             System.out.println("ExcessiveWrites");
             //Remove the excessive write
             changes = true;
             MelnoVia melnoVia = (MelnoVia) excesiveWrite.getMyGraph();
             melnoVia.deleteNode(excesiveWrite);
           }
         }

         return;
       }
       else{
         //Clone the enter stack
         opStack = (OperandStack)fromStack.clone();
         //Traverse the DF of the node updating the stack as nodes are processed
         MelnoVia melnoVia = ((CNode) node).melnovia;
         Node dfBegin = melnoVia.nodeBegin();
         Node dfEnd = melnoVia.nodeEnd();

         Node nextNode = dfBegin.nextNode(StackEdge);

         //Record the entry stack for this node in the hashTable.
         processedNodes.put(node,fromStack);

         //return if we are at the end of the list
         while (true){

           if (nextNode.equals(dfEnd)){
             break;
           }

           CmdNode cmdNode = (CmdNode)nextNode;
           int opcode = cmdNode.opcode;

           // two-slot reads and writes fall through to pop or push twice
           switch(opcode){

             // The missing breaks are deliberate: two-slot cases fall into the one-slot case.
             case 16776963:
               opStack.pop();
             case 16776962:
               opStack.pop();
               break;

             case 16776961:
               opStack.push(cmdNode);
             case 16776960:
               opStack.push(cmdNode);
               break;

             default:
               break;

           }

           nextNode = nextNode.nextNode(StackEdge);
         }

       }
     }

     //Traverse the successors in the C Graph

     for (DuplexList list = node.OutNext; list!=node; list = list.OutNext){
       Edge outEdge = (Edge) list;
       Node outNode = outEdge.getTo();

       if (outEdge.getFormat() == 8){
         //Exception edge: the handler starts with the exception reference on the stack
         OperandStack opStackException = new OperandStack();
         CmdNode excepRef = new CmdNode(16776960);
         opStackException.push(excepRef);
         processCNode(outNode,opStackException,node);
       }
       else{
         // Edges of format 4 are not followed.
         if (outEdge.getFormat() != 4 ){
           processCNode(outNode,opStack,node);
         }
       }
     }
   }

   /**
    * Adds a stack read as wide as the excess write, just before the block end. It also orders that
    * read before the return when an order edge existed. Blocks without a node before the end over
    * format 4 are left unchanged.
    */
   private void insertRead(MelnoVia melnoVia, int writeOpcode){
      Node dfEnd = melnoVia.nodeEnd();
      CmdNode ret = (CmdNode)dfEnd.prevNode(SpecialEdge);
      if (ret == null)
      {
          return;
      }
      changes = true;
      int opcode;

      DFEdge stackEdge = (DFEdge) dfEnd.getInEdge(StackEdge);
      DFEdge orderEdge = (DFEdge) ret.getInEdge(OrderEdge);


      //Stack edge from Prev node
      Node prevNode = stackEdge.getFrom();

      //Select the type
      if (writeOpcode == 16776960){
        opcode = 16776962;
      }
      else{
        opcode = 16776963;
      }

      //Create a new read node
      CmdNode readNode = new CmdNode(opcode);

    //Disconnect the two edges
      stackEdge.delete();
      if(orderEdge!=null){
      orderEdge.delete();
      melnoVia.connect(orderEdge.getFrom(), readNode, OrderEdge);
      melnoVia.connect(readNode, ret, OrderEdge);
      }

      //Insert the read Node in between the two nodes
      melnoVia.connect(prevNode, readNode, StackEdge);
      melnoVia.connect(readNode, dfEnd, StackEdge);


   }
}
