/*
 * Builds and edits a dataflow graph of commands between a Begin and an End node. While commands
 * are added, a chain of stack edges from Begin through StackNode to End models the operand stack.
 * toStack appends write nodes, fromStack consumes them or appends read placeholders, and the
 * newCmd overloads pop their operands through fromStack and wire data edges. A separate chain of
 * global-memory edges orders loads and stores. Later passes rewire that chain (reconnectMemory,
 * orderMemoryOperations, the insert methods), split values with several uses (hardDupOperations,
 * softDupOperations, undup), add or remove multi-graph edges, and walk the graph from End toward
 * Begin.
 */
package MelnoVia;

import CGraph.CGraph;
import CGraph.CNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Graph;
import Graph.Node;

import Opcode.Opcode;

import Utils.Action;

import com.sun.javawand.classfile.ClassFile;

import java.util.Vector;

import brivavio.MultyEdge;
import brivavio.BrivaVio;
import brivavio.MultyNode;
import brivavio.MultyOutIterator;

public class MelnoVia extends Graph implements ConstMelnoVia 
{
   /**
    * Filled by createStoreNodes with every local or global store reached backward from End over
    * memory edges; stays null until that method runs.
    */
   public Vector StoreNodes;
   public int MaxDeltaStack;
   public int DeltaStack;

   public ClassFile ClassFilePtr;
   /**
    * Top of the stack chain. The chain runs Begin, then each pending stack node, then this node,
    * and the stack edge into End always starts here. Every push or pop moves End's stack in-edge
    * so it starts at the new top.
    */
   protected Node StackNode;
   /**
    * Read by toString(ConstPrintCode), which walks it from the last element to the first.
    */
   public Vector CodeArray;
 
   /**
    * The base copy does not know about StackNode, so the top is taken back from the source of
    * End's stack in-edge, which the push and pop code keeps equal to the top.
    */
   public Graph copy() {
      MelnoVia result = (MelnoVia) super.copy();
      result.StackNode = result.End.getInEdge(StackEdge).getFrom();
      return result;
   }

   /**
    * Each constructor starts with an empty stack: StackNode is Begin and a single stack edge runs
    * from Begin to End, ready for fromStack and toStack to reroute.
    */
   public MelnoVia(){
      StackNode = Begin;
      connect(Begin, End, StackEdge);
   }
   public Vector getCodeArray() {
      return CodeArray;
   }

   public MelnoVia(ClassFile cf) {ClassFilePtr = cf;StackNode = Begin;connect(Begin, End, StackEdge); }

   public MelnoVia (String nBegin, String nEnd) 
   {
      super(nBegin, nEnd); 
      StackNode = Begin;
      connect(Begin, End, StackEdge);
   }
   public ClassFile getClassFile () {return ClassFilePtr;}
  
   /**
    * Returns true when every out-edge of Begin goes straight to End. A fresh graph has only the
    * stack edge from Begin to End, so it counts as empty. Begin is the sentinel of its own
    * circular out-list, and the next link is read before the edge is tested.
    */
   public boolean isEmpty () 
   {
      DuplexList list = Begin.OutNext;
      while (list != Begin) {
         Edge edge = (Edge)list;
         list = list.OutNext;
         if (edge.getTo() != End) {
            return false;
         }
      }
      return true;
   }
   /**
    * Joins two one-word values into a two-word value. If lo is a 0xffff05 command and hi is a
    * 0xffff04 command over the same operand, as genLo and genHi produce when one value is split,
    * the split is undone and that operand is returned. Otherwise a new 0xffff06 command takes hi
    * and then lo as operands.
    */
   private final Node genMerge(Node hi, Node lo) //long stacks merging
   {
      if ((lo instanceof CmdNode) && (hi instanceof CmdNode)) {
         CmdNode cmd_lo = (CmdNode)lo;
         CmdNode cmd_hi = (CmdNode)hi;
         if ((cmd_lo.opcode == 0xffff05) && (cmd_hi.opcode == 0xffff04) && (cmd_lo.op(0) == cmd_hi.op(0))) { 
            return cmd_lo.op(0);
         }
      }
      return newCmd(0xffff06, hi, lo);
   }
   
   /**
    * A 0xffff06 merge yields its op(0) directly. Any other node is wrapped in a new 0xffff05
    * command.
    */
   private final Node genLo(Node node)
   {
      if (node instanceof CmdNode) {
         CmdNode cmd = (CmdNode)node;
         if (cmd.opcode == 0xffff06) return cmd.op(0);
      }
      return newCmd(0xffff05, node);
   }
 
   /**
    * The counterpart of genLo: a 0xffff06 merge yields its op(1), and any other node is wrapped in
    * a 0xffff04 command.
    */
   private final Node genHi(Node node)
   {
      if (node instanceof CmdNode) {
         CmdNode cmd = (CmdNode)node;
         if (cmd.opcode == 0xffff06) return cmd.op(1);
      }
      return newCmd(0xffff04, node);
   }
  
   /**
    * True when no write sits on top of the stack: the top is Begin, or it is a read placeholder
    * (0xffff02 or 0xffff03) that fromStack appended for a value taken from below this graph.
    */
   public final boolean stackIsEmpty() 
   {
      if (StackNode == Begin) return true;
      CmdNode cmd = (CmdNode)StackNode;
      switch (cmd.opcode) {
            case 0xffff02:
            case 0xffff03: return true;
      }
      return false;
   }
   
   /**
    * Pops length words and returns the node giving their value. A one-word write (0xffff00) on top
    * is unlinked and its operand returned. For two words, two such pops are merged, with the
    * deeper value as hi; for example, pushing a and then b and calling fromStack(2) gives
    * genMerge(a, b). A two-word write (0xffff01) on top is returned whole for length 2 and split
    * for length 1. In every other case a read placeholder is appended to the chain and returned.
    */
   public final Node fromStack(int length) {
      if ((length != 1) && (length != 2)) {throw new RuntimeException("Incorrectly length fromStack(" + length + ")");}
      Node result = null;
      if (StackNode == Begin) {} else {
            CmdNode cmd = (CmdNode)StackNode;
            switch (cmd.opcode) {
                  case 0xffff00:
                        if (length == 1) {
                  // StackNode and End's stack edge move down before the write is deleted. The
                  // write then has no outgoing stack edge, so deleteNode leaves the chain as it
                  // is.
                  StackNode = cmd.getInEdge(StackEdge).getFrom();
                  reconnectFrom(End.getInEdge(StackEdge), StackNode);
                              result = cmd.op(0);
                              deleteNode(cmd);
                        } else {
                              Node cmd1 = fromStack(1);Node cmd2 = fromStack(1);
                              result = genMerge(cmd2, cmd1);
                        }
                        return result;
                  case 0xffff01:
                  StackNode = cmd.getInEdge(StackEdge).getFrom();
                  reconnectFrom(End.getInEdge(StackEdge), StackNode);
                        if (length == 2) {
                              result = cmd.op(0);
                        } else {result = genHi(cmd.op(0));Node cmd2 = genLo(cmd.op(0));toStack(cmd2, 1);}
                        deleteNode(cmd);
                        return result;
            }
      } 
      // Reached also when the top is an earlier placeholder, so reads past the block's own writes
      // pile up as further placeholders in the order they happened.
      if (length == 1) {
         result = newCmd(0xffff02);
      } else {
         result = newCmd(0xffff03);
      }
      connect(StackNode, result, StackEdge);
      StackNode = result;
      reconnectFrom(End.getInEdge(StackEdge), StackNode);
      return result;
   }
   /**
    * Pushes parent as a new write node, 0xffff00 for one word or 0xffff01 for two, then makes it
    * the top and the source of End's stack edge. Any other length does nothing.
    */
   public final void toStack(Node parent, int length) {
      Node result = null;
      switch (length) {
         case 1: result = newCmd(0xffff00, parent);break; 
         case 2: result = newCmd(0xffff01, parent);break;
         default: return;
      }
      connect(StackNode, result, StackEdge);
      StackNode = result;
      reconnectFrom(End.getInEdge(StackEdge), StackNode);
   }
   /**
    * After the base cleanup, deletes each 0xffff06 merge that hangs on End by a SpecialEdge, that
    * is a merged value with no other consumer. After a deletion the cursor does not advance,
    * because the removed edge has left End's in-list and the next edge has moved into its place.
    */
   public final void cleanEdges()
   {
      super.cleanEdges();
      DuplexList list = End;
      while (list.InNext != End) {
         Edge edge = (Edge)list.InNext;
         if (edge.hasFormat(SpecialEdge)) {
            Node node = edge.getFrom();
            if (node instanceof CmdNode) {
               CmdNode cmd = (CmdNode)node;
               if (cmd.opcode == 0xffff06) { deleteNode(node); continue; }
            }
         }
         list = list.InNext;
      }
   }
   /**
    * Splices node out of the memory chain: for prev, node, next, the outgoing edge is made to
    * start at prev and the incoming one is dropped. A node without both an incoming and an
    * outgoing memory edge is left as it is.
    */
   public final void unconnectGMEdges(Node node) 
   {
      Edge outGMEdge = node.getOutEdge(GlobalMemoryEdge);Edge inGMEdge = node.getInEdge(GlobalMemoryEdge);
      if ((outGMEdge == null) || (inGMEdge == null)) return;
      reconnectFrom(outGMEdge, inGMEdge.getFrom());
      disconnect(inGMEdge);
   }

   /**
    * The same splice on the stack chain, so the stack stays one unbroken path from Begin to End.
    */
   public final void unconnectSTEdges(Node node) 
   {
      Edge inEdge = node.getInEdge(StackEdge);
      Edge outEdge = node.getOutEdge(StackEdge);
      if ((inEdge == null) || (outEdge == null)) return;
      reconnectFrom(outEdge, inEdge.getFrom());
      disconnect(inEdge);
   }
   
   /**
    * Splices node out of both chains first, so neither chain breaks. Then each incoming data edge
    * is dropped, and any producer left with no out-edge at all gets a SpecialEdge to End, which
    * keeps it reachable by the backward walks from End. The previous link is read before
    * disconnect, since disconnect unlinks the edge from the list.
    */
   public final void deleteNode(Node node) {
      unconnectGMEdges(node);
      unconnectSTEdges(node);
      for (DuplexList ed = node.InPrev; ed != node;) {
         Edge edge = (Edge)ed;
         ed = ed.InPrev;
         if (!isDataEdge(edge)) continue;
         Node nd = edge.getFrom();
         disconnect(edge);
         if (nd.OutPrev == nd) connect(nd, nodeEnd(), SpecialEdge);
      }
      super.deleteNode(node);
   }

   /**
    * Redirects node2's incoming memory edge into newGMNode and links newGMNode to node2, giving
    * prev, newGMNode, node2. Does nothing if node2 has no incoming memory edge.
    */
   public final void insGMNodeBefore(Node newGMNode, Node node2) {
      Edge edge = node2.getInEdge(GlobalMemoryEdge);
      if (edge == null) return;
      reconnectTo(edge, newGMNode);
      connect(newGMNode, node2, GlobalMemoryEdge);
   }

   /**
    * Mirror of insGMNodeBefore: the chain becomes node1, newGMNode, then the old successor.
    */
   public final void insGMNodeAfter(Node newGMNode, Node node1) {
      Edge edge = node1.getOutEdge(GlobalMemoryEdge);
      if (edge == null) return;
      reconnectFrom(edge, newGMNode);
      connect(node1, newGMNode, GlobalMemoryEdge);
   }

   /**
    * Moves a node already in the memory chain: it is unlinked first so it does not end up holding
    * two chain positions.
    */
   public final void replaceGMNodeBefore(Node GMNode, Node node2) {
      unconnectGMEdges(GMNode);
      insGMNodeBefore(GMNode, node2);
   }

   /**
    * Depth-first walk backward over global and local memory edges. Nodes are coloured so each is
    * visited once per walk, and every local or global store reached is collected.
    */
   private final void createStoreNodes(Node node, int color) 
   {
      if (color == node.color) return; else {node.color = color;}
      if (node instanceof CmdNode) {
         CmdNode cmd = (CmdNode)node;
         if (Opcode.isLocalStore(cmd.opcode) || Opcode.isGlobalStore(cmd.opcode)) { StoreNodes.addElement(cmd); }        
      }
      for (DuplexList list = node.InNext; list != node; list = list.InNext) {
         Edge edge = (Edge)list;
         if (edge.hasFormat(GlobalMemoryEdge) || edge.hasFormat(LocalMemoryEdge)) { createStoreNodes(edge.getFrom(), color);}
      }
   }
   public final void createStoreNodes()
   {
      // A fresh colour per run keeps colours left by earlier walks from blocking this one.
      StoreNodes = new Vector();createStoreNodes(End, getFreeColor());
   }

   /**
    * Every edge made by this class, including those made inside the helpers here, is a DFEdge;
    * killNode casts out-edges to DFEdge.
    */
   public final Edge connect(Node from, Node to, int format) 
   {
      return new DFEdge(from, to, format);
   }
   
   /**
    * Walks the stack chain downward from the top. The first loop stops at the nearest read
    * placeholder, keeping in wrnode the lowest write seen above it. It returns without change
    * unless both were found. The second loop starts at that placeholder: each lower write's value
    * gets an order edge from the placeholder, and each placeholder's data consumers, the first
    * one's included, get an order edge to wrnode.
    */
   protected final void addStackEdges() {
      Node snode = StackNode;Node wrnode = null;Node rdnode = null;
      for (;snode != Begin;snode = snode.getInEdge(StackEdge).getFrom()) {
      CmdNode cmd = (CmdNode)snode;
         if ((cmd.opcode == 0xffff00) || (cmd.opcode == 0xffff01)) {wrnode = (Node)cmd;}
         if ((cmd.opcode == 0xffff02) || (cmd.opcode == 0xffff03)) {rdnode = (Node)cmd;break;}   
      }
      if ((rdnode == null) || (wrnode == null)) {return;}
      for (;snode != Begin;snode = snode.getInEdge(StackEdge).getFrom()) {
         CmdNode cmd = (CmdNode)snode;
         if ((cmd.opcode == 0xffff00) || (cmd.opcode == 0xffff01)) { connect(rdnode, cmd.op(0), OrderEdge);continue;}
         if ((cmd.opcode == 0xffff02) || (cmd.opcode == 0xffff03)) {
            for (DuplexList list = cmd.OutNext;list != cmd;list = list.OutNext) {
               Edge edge = (Edge)list;
               if (edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge)) {connect(edge.getTo(), wrnode, OrderEdge ); }
            }
         }
      }
   }

   //добавялет новую вершину с ДУГами которые зависят от STACK
   private final Node newNode(Node node, int[] InFormat){
      // Operands are popped from the last entry to the first, since the last one is on top. For
      // InFormat {1, 2}, two words are popped for index 1 and then one word for index 0. Edges are
      // then connected from index 0 upward, so in-edge order follows operand order and not pop
      // order. With a null InFormat nothing is popped.
      if (InFormat != null) {
         int length = InFormat.length;
         Node[] InNodes = new Node[length];
         for (int i = length - 1; i >= 0; i--) {
            InNodes[i] = fromStack(InFormat[i]);
         }
         for (int i = 0; i < length; i++) {
            connect(InNodes[i], node, InFormat[i]);
         }
      }
      super.newNode(node);
      return node;
   }
   /**
    * The node class follows the extra fields: CmdNode for none, CmdnNode for a table, Cmd1Node for
    * one extra value and Cmd2Node for two. Operands come from the stack through newNode.
    */
   public final Node newCmd(int opcode, int[] InFormat) 
   {
      Node Cmd = (Node)new CmdNode(opcode);
      return newNode(Cmd, InFormat);
   }

   public final Node newCmd(int opcode, int[] InFormat, int[] tableswitch) 
   {
      Node Cmd = (Node)new CmdnNode(opcode, tableswitch);
      return newNode(Cmd, InFormat);
   }

   public final Node newCmd(int opcode, int add_opcode, int[] InFormat) 
   {
      Node Cmd = (Node)new Cmd1Node(opcode, add_opcode);
      return newNode(Cmd, InFormat);
   }

   public final Node newCmd(int opcode, int add_opcode, int add_opcode1, int[] InFormat) 
   {
      Node Cmd = (Node)new Cmd2Node(opcode, add_opcode, add_opcode1);
      return newNode(Cmd, InFormat);
   }

   /**
    * Forms without InFormat pop nothing from the stack.
    */
   public final Node newCmd(int opcode, int add_opcode) 
   {
      Node Cmd = (Node)new Cmd1Node(opcode, add_opcode);
      return newNode(Cmd, null);
   }

   public final Node newCmd(int opcode, int add_opcode, int add_opcode1) 
   {
      Node Cmd = (Node)new Cmd2Node(opcode, add_opcode, add_opcode1);
      return newNode(Cmd, null);
   }

   public final Node newCmd(int opcode) 
   {
      Node Cmd = (Node)new CmdNode(opcode);
      return newNode(Cmd, null);
   }
 
   /**
    * pn1 is the topmost operand. If the opcode needs more, the next lower one is popped and the
    * two-node form takes over, which may pop once more. For a three-entry InFormat, the entry at
    * index 1 is popped here and index 0 in the two-node form. Operands are wired directly, so the
    * base newNode is used and nothing more is popped. An opcode with no operands throws.
    */
   public final Node newCmd(int opcode, Node pn1)
   {
      int[] InFormat = Opcode.InFormat(opcode);
      if (InFormat.length > 1) {
         Node pn2 = fromStack(InFormat[InFormat.length - 2]);
         return newCmd(opcode, pn2, pn1);
      } else {
        if (InFormat.length < 1) {
            throw new MelnoViaException("newCmd("+opcode+", "+pn1+") have a "+InFormat.length+" entries");
        } else {
          Node Cmd = (Node)new CmdNode(opcode);
          connect(pn1, Cmd, InFormat[0]);
          newNode(Cmd);
          return Cmd;
        }
      }
   }

   /**
    * Besides pn1, at most one operand is popped here, and the command keeps add_opcode in a
    * Cmd1Node. An opcode with no operands throws.
    */
   public final Node newCmd(int opcode, int add_opcode, Node pn1)
   {
      int[] InFormat = Opcode.InFormat(opcode);
      if (InFormat.length > 1) {
         // Two operands: the one below comes from the stack, and the command keeps add_opcode.
         Node pn2 = fromStack(InFormat[InFormat.length - 2]);
         Node Cmd = (Node)new Cmd1Node(opcode, add_opcode);
         connect(pn2, Cmd, InFormat[0]);
         connect(pn1, Cmd, InFormat[1]);
         newNode(Cmd);
         return Cmd;
      } else {
        if (InFormat.length < 1) {
            throw new MelnoViaException("newCmd("+opcode+", "+pn1+") have a "+InFormat.length+" entries");
        } else {
          Node Cmd = (Node)new Cmd1Node(opcode, add_opcode);
          connect(pn1, Cmd, InFormat[0]);
          newNode(Cmd);
          return Cmd;
        }
      }
   }

   public final Node newCmd(int opcode, Node pn1, Node pn2) {
      int[] InFormat = Opcode.InFormat(opcode);
      // A missing first operand comes from the stack, and pn1 and pn2 stay the last two, in order.
      // The three-node form throws unless InFormat has exactly three entries, so at most three
      // operands can be given.
      if (InFormat.length > 2) {
         Node pn3 = fromStack(InFormat[InFormat.length - 3]);
         return newCmd(opcode, pn3, pn1, pn2); 
      } else {
        if (InFormat.length < 2) {
          throw new MelnoViaException("newCmd("+opcode+", "+pn1+", "+pn2+") have a "+InFormat.length+" entries");
        } else 
         {
          Node Cmd = (Node)new CmdNode(opcode);
          connect(pn1, Cmd, InFormat[0]);
          connect(pn2, Cmd, InFormat[1]);
          newNode(Cmd);
          return Cmd;
        }
      }
   }

   /**
    * All three operands are given, and InFormat must have exactly three entries; otherwise the
    * call throws.
    */
   public final Node newCmd(int opcode, Node pn1, Node pn2, Node pn3) 
   {
      int[] InFormat = Opcode.InFormat(opcode);
      if (InFormat.length == 3) {
          Node Cmd = (Node)new CmdNode(opcode);
          connect(pn1, Cmd, InFormat[0]);
          connect(pn2, Cmd, InFormat[1]);
          connect(pn3, Cmd, InFormat[2]);
          newNode(Cmd);
          return Cmd;
      } else {
          throw new MelnoViaException("newCmd("+opcode+", "+pn1+", "+pn2+", "+pn3+") have a "+InFormat.length+" entries");
      }
   }

   /**
    * A QMNode holds two constants, and its operands are popped from the stack by its InFormat.
    */
   public final Node newQM(int opcode, Number cnst1, Number cnst2) 
   {
      Node Cmd = (Node)new QMNode(opcode, cnst1, cnst2);
      newNode(Cmd, Opcode.InFormat(opcode));
      return Cmd;
   }

   /**
    * Constants take no operands and pop nothing.
    */
   public final Node newConst(int value) 
   {
      Node Const = (Node)new ConstNode(value);
      return newNode(Const, null);
   }

   public final Node newConst(float  value) 
   {
      Node Const = (Node)new ConstNode(value);
      return newNode(Const, null);
   }

   public final Node newConst(long value) 
   {
      Node Const = (Node)new ConstNode(value);
      return newNode(Const, null);
   }

   public final Node newConst(double value) 
   {
      Node Const = (Node)new ConstNode(value);
      return newNode(Const, null);
   }

   /**
    * Dispatches on the boxed type. Only Integer, Float, Long and Double are handled; any other
    * Number, such as a Short, throws.
    */
   public final Node newConst(Number value) 
   {
      if (value instanceof Integer) {
         return newConst(((Integer)value).intValue());
      }
      if (value instanceof Float) {
         return newConst(((Float)value).floatValue());
      }
      if (value instanceof Long) {
         return newConst(((Long)value).longValue());
      }
      if (value instanceof Double) {
         return newConst(((Double)value).doubleValue());
      }
      throw new RuntimeException("Unknown type of (Number) " + value);
   }

   /**
    * Shows the graph before throwing, so a loop can be inspected.
    */
   public final void check()
   {
        if (hasLoop()) {
          view();
          throw new MelnoViaException("MelnoVia contains loop");
        }
   }

  /*------------------------------------------------------------------------------------------*/
   /**
    * Добавляет фиктивные ребра, которые соединяют "соседние" операции записи в стек, и
    * операции чтения из стека
    */
   public final void addMultyEdge() {
   
     BrivaVio mGraph = new BrivaVio(this); //создали у текущего графа multy-граф
     mGraph.removeLoops(); //убрали циклы в multy-графе
     mGraph.createList(); //создали массив смежности для multy-графа
     // If cycles remain after removeLoops, no edges are added, but the multi-graph is still
     // cleaned below.
     if (!mGraph.hasLoop()) {//только если в multy-графе нет циклов
           MultyOutIterator it;
           MultyOutIterator end;
           MultyEdge edge;
           Vector src;
           Vector dst;
           Vector mNodes = mGraph.getAllNodes(); //получали все узлы в multy-графе
           for (int i = mNodes.size() - 1; i >= 0; i--) { //пробегаем по всем узлам multy-графа
              MultyNode mNode = (MultyNode)mNodes.elementAt(i); //берем очередной узел multy-графа 
              src = mNode.getAllOutNodes(); //получаем все опер-писатели из очередного узла
              for (it = mNode.outBegin(), end = mNode.outEnd(); !it.equals(end);) { //пробегаем по исходящим ребрам мульти-узла
                 edge = it.getEdge(); //получаем ребро на которое указывает итератор
                 it.moveNext(); //сдвигаем итератор 
                 dst = edge.getTo().getAllInNodes(); //получаем все опер-читатели узла на который указывает ребро
                 for (int j = src.size() - 1; j >= 0; j--) { //пробегаем по опер-писателям
                    DFNode srcNode = (DFNode)src.elementAt(j); //берем опер-писателя
                    for (int k = dst.size() - 1; k >= 0; k--) { //пробигаем по опер-читателям
                       DFNode dstNode = (DFNode)dst.elementAt(k); //берем опер-читателя
                       // Pairs already linked by descent get no extra edge, so the fictive edges
                       // stay limited to the orderings not yet implied.
                       if (!dstNode.isChild(srcNode)) { //если опер-читатель еще не потомок опер-писателя
                          connect(srcNode, dstNode, MultyEdgeFormat); //то соединяем их фиктивным ребром
                       }
                    }
                 }
              }
           }
     }
     mGraph.clean();//очищаем muylti-граф
   }
   
  /*------------------------------------------------------------------------------------------*/
  /** создает multy-граф у текущего dataflow-графа
    * @return mGraph multy-граф
    */
   public final BrivaVio createBrivaVio() {
       // Unlike addMultyEdge, there is no acyclicity check and the multi-graph is not cleaned; the
       // caller receives it with a subgraph built on each multi-node.
       BrivaVio mGraph = new BrivaVio(this); //создали у текущего графа multy-граф
       mGraph.removeLoops(); //убрали циклы в multy-графе
       mGraph.createList(); //создали массив смежности для multy-графа
       Vector mNodes = mGraph.getAllNodes(); //получали все узлы в multy-графе
       for (int i = mNodes.size() - 1; i >= 0; i--) { //пробегаем по всем узлам multy-графа
           MultyNode mNode = (MultyNode)mNodes.elementAt(i); //берем очередной узел multy-графа
           mNode.createMelnoVia(this); //создаем DF подграф на мульти-узле
       }
       return mGraph; //возвращаем multy-граф
   }
   
   /*------------------------------------------------------------------------------------------*/
  
   public final void removeMultyEdge() {//удаляет все мульти-ребра из графа
     // Scans both the in-list and the out-list of every node, advancing only past kept edges,
     // because disconnect removes the current edge from the list. A multi-edge removed while
     // scanning one endpoint is no longer seen at the other.
     Vector aNodes = getAllNodes();
     for (int i = aNodes.size() - 1; i >= 0; i--) {
        Node node = (Node)aNodes.elementAt(i);
        DuplexList list = node;
        while (list.InNext != node) {
          Edge edge = (Edge)list.InNext;
          if (edge.hasFormat(MultyEdgeFormat)) {disconnect(edge);} else {list = list.InNext;}
        }
        list = node;
        while (list.OutNext != node) {
          Edge edge = (Edge)list.OutNext;
          if (edge.hasFormat(MultyEdgeFormat)) {disconnect(edge);} else {list = list.OutNext;}
        }
     }
   }

  /**
    * Добавляет новые вершины в разрыв между "соседними" вершинами, записывающими в стак.
    */
  public void graphGenStLd(DFNode node, CGraph cgraph, CNode cnode) {
    // Spills a value with several uses through a new temporary local. Each data out-edge of node
    // is moved to start at a fresh load of that local, node feeds one new store, and the store is
    // ordered before every load. For example, three data uses give three loads, one store and
    // three order edges, and node keeps one data edge, to the store. A word size of 1 uses
    // SingleDataEdge and any other size DoubleDataEdge.
    int sizeWriteToStack = node.sizeWriteToStack(); //размер записываемый в стэк
    int index = cgraph.getNewTmpLocal(sizeWriteToStack, true); //получаем индекс новой временной локальной переменной
    int storeOpcode = cgraph.storeFor(cnode, node); //получем оперейшн для записи 
    int loadOpcode = Opcode.loadFor(storeOpcode); //получем оперейшн для чтения
    DFNode nodeST; //операция записи
    DFNode nodeLD; //операция чтения
    DuplexList list = node; //итератор
    Vector anodesLD = new Vector(); //множество вершин которые нужно соединить с операцией записи
    while(list.OutNext != node) { //цикл для всех подходящих ребер которые выходят из вершины
      Edge edge = (Edge) list.OutNext; //берем постоянное ребро
      if(edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge)){ //если у него нужный формат
        nodeLD = new Cmd1Node(loadOpcode, index); //создаем новую вершину LD
        // reconnectFrom removes the edge from node's out-list, so the cursor stays put and the
        // next edge comes into view.
        reconnectFrom(edge, nodeLD); //переприсоединяем ее к нужному ребру
        anodesLD.addElement(nodeLD); //добавляем в множество
        continue; //переход к следующему
      }  
      list = list.OutNext; //иначе берем следующее
    }
    nodeST = new Cmd1Node(storeOpcode, index); //создаем вершину ST
    if(sizeWriteToStack == 1){ //если размер записываемого слова = 1
      connect(node, nodeST, SingleDataEdge); //то присоединяем ребро формата D1 к опер-писателю
    } else {  //если размер записываемого слова = 2
      connect(node, nodeST, DoubleDataEdge); //то присоединяем ребро формата D2 к опер-писателю
    } 
    for(int i = 0; i < anodesLD.size(); i++) { //бежим по множеству
      connect(nodeST, (DFNode)anodesLD.elementAt(i), OrderEdge); //упорядочиваем операции чтения после операции записи
    }
  }
  

   public int deltaStack() {return DeltaStack;}
   public int maxDeltaStack() {return MaxDeltaStack;}
   /**
    * ConstLabel gives the labels of Begin and End. ConstPrintCode lists CodeArray from the last
    * index to the first with a running total of deltaStack; a local variable shadows the field.
    * For example, deltas +1, +1 and -2 print totals 1, 2 and 0. Any other value gives an empty
    * string.
    */
   public String toString(int how){
      String result = "";
      switch (how) {
         case ConstLabel :{
            result += Begin.toString(ConstLabel) + "-" + End.toString(ConstLabel);
            break;
         }
         case ConstPrintCode : {
            if (CodeArray == null) {result = "\n\t\tNo CodeArray\n";break;}
            result = "\n\t\tCode of Basic Block\n";
             int DeltaStack = 0;
             for(int i = CodeArray.size() - 1; i >= 0; i--){
               DFNode node = (DFNode) CodeArray.elementAt(i);
               DeltaStack += node.deltaStack();
               result += "\n" + i + "\t" + node.toString(ConstLabel) + "\t\t" + DeltaStack + "\t\t(" + node +")";
             }
             result += "\n\n";
           break;
         }
      }
      return result;
   }
   
  public void forEachWideNode(Action a) {
    // countOut is first set to each node's number of out-edges, End included, so that a node is
    // visited only once all of its consumers have been.
    Vector v = getAllNodes();
    v.addElement(End);
    for (int j = 0, size = v.size(); j < size; j++) {
      Node node = (Node)v.elementAt(j);
      node.countOut = 0;
      for (DuplexList list = node.OutNext; list != node; list = list.OutNext) { node.countOut++; }
    }
    forEachWideNode(End, getFreeColor(), a);
  }
  /**
   * Visits nodes from End toward Begin so that every consumer is seen before its producers. A node
   * whose countOut is still above zero returns and is reached again when its last consumer counts
   * it down. Producers reached through the first data in-edge and the edges after it are counted
   * down and explored first, then the earlier in-edges. With in-edges [order from A, data from B,
   * data from C], A is counted down, then B and C are counted down and explored, then A is tried.
   * With no data in-edge, the second loop counts down every in-edge and the first recursion loop
   * does nothing.
   */
  protected void forEachWideNode(Node node, int color, Action a) {
    if ((color == node.color) || (node.countOut > 0)) { return; }
    node.color = color;
    DFEdge dataEdge = null;
    if ((node != Begin) && (node != End)) {a.doWith(node);}

    for (DuplexList list = node.InNext; list != node; list = list.InNext) {
        Edge edge = (Edge)list;
        if (dataEdge == null && (edge.hasFormat(DoubleDataEdge) || edge.hasFormat(SingleDataEdge))) {dataEdge = (DFEdge)edge;break;}   
    }
    for (DuplexList list = node.InNext; list != node && list != dataEdge; list = list.InNext) {
        Edge edge = (Edge)list;
        (edge.getFrom()).countOut--;
    }
    for (DuplexList list = dataEdge; list != node && list != null; list = list.InNext) {
        Edge edge = (Edge)list;
        (edge.getFrom()).countOut--;
        forEachWideNode(edge.getFrom(), color,  a);
    }
    for (DuplexList list = node.InNext; list != node && list != dataEdge; list = list.InNext) {
        Edge edge = (Edge)list;
        forEachWideNode(edge.getFrom(), color,  a);
    }
  }
  /**
   * First pass, over Begin's out-edges from last to first: a SpecialEdge to a non-special DFNode
   * whose only out-edge goes to End marks a node with no effect, and that node is deleted. The
   * cursor stays after a deletion because the edge is gone. A target that is not a DFNode fails
   * the cast, and its edge is kept. Second pass: if a special node exists, every other SpecialEdge
   * into End is replaced by an OrderEdge into that node.
   */
  public final void removeRedundants() {
      Node ndBegin = nodeBegin();
      for (DuplexList list = ndBegin; list.OutPrev != ndBegin;) {
         try {
            Edge edge = (Edge)list.OutPrev;
            if (edge.hasFormat(SpecialEdge)) {
               DFNode node = (DFNode)edge.getTo();
               if (!node.isSpecial()) {
                  Edge edge1 = (Edge)node.OutPrev;
                  if ((edge1.getTo() == nodeEnd()) && (edge1.OutPrev == node)) {deleteNode(node);continue;}
               }
            }
          } catch (ClassCastException ex) {} 
          list = list.OutPrev;
      }
      DFNode ndSpecial = getSpecialNode();
      if (ndSpecial != null) {
         Node ndEnd = nodeEnd();
         for (DuplexList list = ndEnd; list.InPrev != ndEnd;) {
            Edge edge = (Edge)list.InPrev;
            if (edge.hasFormat(SpecialEdge)) {
               Node nd = edge.getFrom();
               if (nd != ndSpecial) {
                  connect(nd, ndSpecial, OrderEdge);
                  disconnect(edge);
                  continue;
               }
            }
            list = list.InPrev;
         }
      }
  }
  /**
   * Only the last node of the memory chain before End is checked for opcode 0xa9. prevGMNode
   * returns null when End has no memory in-edge, and the instanceof test then fails.
   */
  public final boolean hasRetNode() {
      Node nd = prevGMNode(nodeEnd());
      if ((nd instanceof CmdNode) && (((CmdNode)nd).opcode == 0xa9)) {return true;}
      return false;
  }
  /**
   * Scans End's in-edges from last to first and returns the first source that is a DFNode
   * reporting isJump. Sources that are not DFNodes fail the cast and are skipped. Returns null if
   * none is found.
   */
  public final Cmd1Node getJumpNode() {
      Node ndEnd = nodeEnd();
      for (DuplexList list = ndEnd.InPrev; list != ndEnd;list = list.InPrev) {
         try {
            DFNode ndJump = (DFNode)((Edge)list).getFrom();
            if (!ndJump.isJump()) {continue;}
            return (Cmd1Node)ndJump;
         } catch (ClassCastException ex) {}
      }
      return null;
  }
  
  /**
   * Looks first at the sources of End's in-edges. Failing that, if the top of the stack is a
   * one-word write (0xffff00), the producer of the written value is checked. Any stack-chain node
   * other than Begin is built by toStack or fromStack, so the CmdNode cast holds.
   */
  public final DFNode getSpecialNode() {
      Node ndEnd = nodeEnd();
      for (DuplexList list = ndEnd.InPrev; list != ndEnd; list = list.InPrev) {
         try {
            DFNode ndSpecial = (DFNode)((Edge)list).getFrom();
            if (!ndSpecial.isSpecial()) {continue;}
            return ndSpecial;
         } catch (ClassCastException ex) {}
      }
      Node WRs = (ndEnd.getInEdge(StackEdge)).getFrom();
      if ((WRs != Begin) && (((CmdNode)WRs).opcode == 0xffff00)) {
         DFNode ret = (DFNode)(WRs.getInEdge(SingleDataEdge)).getFrom();
         return ret.isSpecial()?ret:null;
      }
      return null;
  }
  
   /**
    * Every node with more than one data output is spilled through a temporary local by
    * graphGenStLd. The node list is taken first, so the new loads and stores are not visited.
    */
   public void hardDupOperations(CGraph cg, CNode cnode) {
      Vector aNodes = getAllNodes();
      for (int i = aNodes.size() - 1; i >= 0; i--) {
            DFNode node = (DFNode)aNodes.elementAt(i);
            int dup_op = node.valueOfDateOut();
            if (dup_op > 1) {graphGenStLd(node, cg, cnode);continue;}
      }
   }
   
   /**
    * Only local loads with two or more data uses are split. Each of the dup_op - 1 copies gets a
    * copy of every in-edge, takes over one data out-edge from the original, and gets a copy of
    * every non-data out-edge. A load with three consumers ends up as the original and two copies,
    * one consumer each.
    */
   public void softDupOperations() {
      Vector aNodes = getAllNodes();
      for (int i =aNodes.size() - 1; i >= 0; i--) {
            DFNode node = (DFNode)aNodes.elementAt(i);
            int dup_op = node.valueOfDateOut();
            if ((dup_op < 2) || (!node.isLocalLoad())) {continue;}
            //duplicate dup_op - 1 operations
            for (int j = 0; j < dup_op - 1; j++) {
               DFNode dnode = (DFNode)node.copy();
               for (DuplexList list = node.InPrev; list != node; list = list.InPrev) {
                  Edge edge = (Edge)list;
                  edge.copy(edge.getFrom(), dnode );
               }
               boolean dataEdgeConnect = false;           
               for (DuplexList list = node.OutNext; list != node; list = list.OutNext) {
                  Edge edge = (Edge)list;           
                  if (edge.hasFormat(DoubleDataEdge) || edge.hasFormat(SingleDataEdge)) {
                     if (!dataEdgeConnect) {
                        dataEdgeConnect = true;
                        // The cursor steps back before reconnectFrom removes the edge from the
                        // original's out-list, so the loop's step lands on the following edge.
                        list = list.OutPrev;
                        reconnectFrom(edge, dnode);
                     }
                    } else {
                        edge.copy(dnode, edge.getTo());
                    }
               }
            }
            
      }
   }
   
  //***************************** stuff for reconnectMemory ***************************************************************************
  private static Vector loads = new Vector();
  private static int stop_color;
  private static Node control_node;
  private static Node next_store;
  /**
   * Handles a node reached by a memory edge from the current store, once per run. A control
   * command (Control 1) is recorded and ends the walk, and a call also loses its outgoing memory
   * edge. A store is recorded as next_store and ends the walk. Anything else is treated as a load:
   * it joins its variable's slot, gets a LocalMemoryEdge from the slot's first element, and its
   * outgoing memory edges are followed and removed.
   */
  private final void resolveLoadNode(Node load) {
    if (load.color == stop_color) return; else {load.color = stop_color;}
    if (load == End) return;
    int opcode = ((CmdNode)load).opcode;

    if (Opcode.Control(opcode) == 1) {
      control_node = load;

      if (Opcode.isCall(opcode)) disconnect(load.getOutEdge(GlobalMemoryEdge));

      return;
    }

    if (Opcode.isLocalStore(opcode) || Opcode.isGlobalStore(opcode)) {
      next_store = load;

      return;
    }
    int var;

    if (Opcode.isLocalLoad(opcode)) var = ((Cmd1Node)load).add_opcode1 + 1; else var = 0;
    // Grows the list so the slot exists; local variable 2 needs index 3, so four vectors.
    for (int i = loads.size(); i <= var; i++) loads.addElement(new Vector());
    Vector v_var = (Vector)loads.elementAt(var);
    // An empty slot means no store to this variable has been seen in this run, so Begin stands in
    // as its source.
    if (v_var.size() == 0) v_var.addElement(Begin);
    v_var.addElement(load);
    connect((Node)v_var.elementAt(0), load, LocalMemoryEdge);
    for (DuplexList iterator = load;iterator.OutNext != load;) {
      Edge edge = (Edge)iterator.OutNext;
      if (!edge.hasFormat(GlobalMemoryEdge)) {iterator = edge;continue;}
      resolveLoadNode(edge.getTo());
      disconnect(edge);
    }
  }
  /**
   * Turns the single memory chain into per-variable LocalMemoryEdge dependencies. Starting at
   * Begin, each store drops its outgoing order edges and has its memory out-edges followed and
   * removed through resolveLoadNode; the store found that way becomes the next one. Each store
   * gets an edge from every load of its variable since the previous store, or from that store
   * itself when there were no loads. For example, the slot [Begin, L1, L2] gives edges from L1 and
   * L2 to the store, and the slot becomes just the store.
   */
  public final void reconnectMemory() {
    //I clean all vectors
    for (int i = loads.size() - 1; i >= 0; i--) ((Vector)loads.elementAt(i)).removeAllElements();
    stop_color = getFreeColor();
    control_node = null;
    Node node;
    DuplexList iterator;
    next_store = Begin;

    for (;;) {
      node = next_store;
      next_store = null;
      for (iterator = node; iterator.OutNext != node;) {
        Edge edge = (Edge)iterator.OutNext;
        if (edge.hasFormat(OrderEdge)) {disconnect(edge);continue;} 
        if (!edge.hasFormat(GlobalMemoryEdge)) {iterator = edge;continue;}
        resolveLoadNode(edge.getTo());
        disconnect(edge);
      }

      if (next_store == null) break;
      int opcode = ((CmdNode)next_store).opcode;
      int var;
      if (Opcode.isLocalStore(opcode)) var = ((Cmd1Node)next_store).add_opcode1 + 1; else var = 0;
      for (int i = loads.size(); i <= var;i++) loads.addElement(new Vector());
      Vector v_var = (Vector)loads.elementAt(var);
      int size = v_var.size();
      for (int i = (size == 1)?0:1;i < size;i++) connect((Node)v_var.elementAt(i), next_store, LocalMemoryEdge);
      v_var.removeAllElements();v_var.addElement(next_store);
      if (opcode == 0xffff0e) {
        //this store also closes the loads of the variable given by add_opcode1
        var = ((Cmd1Node)next_store).add_opcode1 + 1;
        for (int i = loads.size(); i <= var;i++) loads.addElement(new Vector());
        v_var = (Vector)loads.elementAt(var);
        size = v_var.size();
      for (int i = (size == 1)?0:1; i < size; i++) connect((Node)v_var.elementAt(i), next_store, LocalMemoryEdge);
        v_var.removeAllElements();
        v_var.addElement(next_store);
      }
    }

    int type;

    // If no control command was met during the walk, a control command feeding End by a
    // SpecialEdge is used, and failing that End itself with SpecialEdge. The tail of every slot,
    // meaning the loads after the last store or that store alone, is then linked to this node, so
    // every memory access precedes it.
    if (control_node == null) {
      control_node = End;
      type = SpecialEdge;
      for (iterator = End; (iterator = iterator.InPrev) != End;) {
        Edge edge = (Edge)iterator;
        if (!edge.hasFormat(SpecialEdge)) continue;
                node = edge.getFrom();
                if ((node instanceof CmdNode) && (Opcode.Control(((CmdNode)node).opcode) == 1)) {
          control_node = node;
          type = OrderEdge;
          break;
        }
      }
    } else {connect(control_node, End, SpecialEdge);type = OrderEdge;}
    int size = loads.size();
    for (int i = 0;i < size; i++) {
      Vector v_var = (Vector)loads.elementAt(i);
      int v_size = v_var.size();
      if (v_size == 0) continue;
      if (v_size == 1) connect((Node)v_var.elementAt(0), control_node, type); else {
        for (int j = 1;j < v_size;j++) connect((Node)v_var.elementAt(j), control_node, type);
      }
    }
  }
  /**
   * Collects chain members in order from Begin, stopping at End or at a node with no outgoing
   * memory edge.
   */
  public final Vector getLdStNodes(){
    Vector v = new Vector();
    Node ndEnd = nodeEnd();
   Edge edge;
    for (Node ndLdSt = nodeBegin();(edge = ndLdSt.getOutEdge(GlobalMemoryEdge)) != null;) {
      ndLdSt = edge.getTo();
      if (ndLdSt == ndEnd) return v;
      v.addElement(ndLdSt);
    }
  return v;
  }
  /**
   * Same walk as getLdStNodes, applying the action to each member instead of collecting it.
   */
  public final void forEachLdStNode(Action a) {
    Node ndEnd = nodeEnd();
 Edge edge;
    for (Node ndLdSt = nodeBegin();(edge = ndLdSt.getOutEdge(GlobalMemoryEdge)) != null;) {
      ndLdSt = edge.getTo();
      if (ndLdSt == ndEnd) break;
      a.doWith(ndLdSt);
    }
  }
  /**
   * Moves node to the first place after Begin; nodes that cannot be in the chain are ignored. If
   * the chain was empty, the special node's edge from Begin is replaced by an order edge from
   * node. Begin must have an outgoing memory edge.
   */
  public void insertToBegin(DFNode node) {
    if (!node.isGMNode()) return;
    unconnectGMEdges(node);
    Edge edge = (nodeBegin()).getOutEdge(GlobalMemoryEdge);
    Node ndOld = edge.getTo();
    if (ndOld == nodeEnd()) {
       DFNode ndSpecial = getSpecialNode();
       if(ndSpecial !=  null) {
          disconnect(nodeBegin(), ndSpecial);
          connect(node, ndSpecial, OrderEdge);
       }
    }
    reconnectTo(edge, node);
    connect(node, ndOld, GlobalMemoryEdge);
  }
  /**
   * Moves node to the last place before End, and moves the special node's dependency from the old
   * last member to node.
   */
  public void insertToEnd(DFNode node){
    if (!node.isGMNode()) return;
    unconnectGMEdges(node);
    Edge edge = (nodeEnd()).getInEdge(GlobalMemoryEdge);
    Node ndOld = edge.getFrom();
    DFNode ndSpecial = getSpecialNode();
    if (ndSpecial != null) {
       disconnect(ndOld, ndSpecial);
       connect(node, ndSpecial, OrderEdge);
    }
    reconnectFrom(edge, node);
    connect(ndOld, node, GlobalMemoryEdge);
  }
  /**
   * If node1 is in the chain, node2 is spliced right after it. Otherwise node1's data consumers
   * are followed to the chain members they lead to: with none, node2 goes first; with one, node2
   * goes before it; with several, node2 goes before the one that comes earliest in the chain.
   */
  public void insertAfter(DFNode node1, DFNode node2)
  {
    if(!node2.isGMNode()) return;
    unconnectGMEdges(node2);
    Node ndTemp;
    Edge edGM;
    ndTemp = node1;

    if ((edGM = ndTemp.getOutEdge(GlobalMemoryEdge)) != null) {
      Node ndOld = edGM.getTo();
      reconnectTo(edGM, node2);
      connect(node2, ndOld, GlobalMemoryEdge);
      return;
    }

    Vector vNodes = new Vector();
    getSuccessingLdStNodes(node1, vNodes);
    if (vNodes.size() == 0) {insertToBegin(node2);return;}
    if (vNodes.size()== 1) {insertBefore((DFNode)vNodes.elementAt(0), node2);return;}
    Vector vAllNodes = getLdStNodes();
    for (int i=0; i < vAllNodes.size(); i++) {
      DFNode node = (DFNode)vAllNodes.elementAt(i);
      if (vNodes.contains(node)) {insertBefore(node, node2);return;}
    }
  }
  /**
   * Depth-first down data out-edges from node, stopping at each node that has an outgoing memory
   * edge. A member reachable by two paths is added twice.
   */
  private void getSuccessingLdStNodes(Node node, Vector vNodes) {
    if (node.getOutEdge(GlobalMemoryEdge) != null) {vNodes.addElement(node);return;}
    for (DuplexList list = node.OutPrev; list != node; list = list.OutPrev) {
      Edge edFrom = (Edge)list;
      if ((edFrom.hasFormat(SingleDataEdge)) || ( edFrom.hasFormat(DoubleDataEdge))) {getSuccessingLdStNodes( (DFNode)(edFrom.getTo()), vNodes);}
    }
  }
  /**
   * Splices node2 just before node1; node1 must have an incoming memory edge.
   */
  public void insertBefore(DFNode node1, DFNode node2) {
    if (!node1.isGMNode()) return;
    if (!node2.isGMNode()) return;
    unconnectGMEdges(node2);
    Edge edge = (node1.getInEdge(GlobalMemoryEdge));
    Node ndOld = edge.getFrom();
    reconnectFrom(edge, node2);
    connect(ndOld, node2, GlobalMemoryEdge);
  }
  /**
   * Appends to the memory chain every CmdNode that can be in it but has no incoming memory edge,
   * in getAllNodes order. End's current in-edge is dropped first so the chain resumes from the old
   * last member, and End is linked back at the end. A special node stays out of the chain but is
   * ordered after its last member. Non-CmdNodes are skipped by the failed cast.
   */
  public final void orderMemoryOperations() {
   Vector vNodes = getAllNodes();
   Node ndPrev = nodeBegin();
   Node ndSpecial = null;
   Edge edge;
   if ((edge = (nodeEnd()).getInEdge(GlobalMemoryEdge)) != null) {ndPrev = edge.getFrom(); disconnect(edge);}
   for (int i=0; i < vNodes.size(); i++) {
      CmdNode node;
      try { node = (CmdNode)vNodes.elementAt(i); } catch (ClassCastException ex) { continue;}
    if (node.getInEdge(GlobalMemoryEdge) != null) {continue;}
    if (node.isSpecial()) {ndSpecial = node;continue;}
      if (node.isGMNode()) {
         connect(ndPrev, node, GlobalMemoryEdge);
         ndPrev = node;
      }
   }
   if (ndSpecial != null) {connect(ndPrev, ndSpecial, OrderEdge);}
   connect(ndPrev, nodeEnd(), GlobalMemoryEdge);
  }
  /**
   * Predecessors are collected before deleteNode drops the data in-edges. Then each predecessor
   * left without a data out-edge is killed in turn, so a chain of values used only here is
   * removed. The SpecialEdge that deleteNode may add is not a data edge, so it does not stop this.
   * A predecessor that is not a DFNode, or has an out-edge that is not a DFEdge, fails a cast and
   * is skipped.
   */
  public final void killNode(DFNode node) {
     Vector vPredecessors = node.getAllPredecessors();
     deleteNode(node);
     for (int i = 0; i < vPredecessors.size(); i++) {                                           
        try {
           node = (DFNode)vPredecessors.elementAt(i);
           DuplexList list = node.OutPrev;
           boolean bCanDelete = true;
           for (; list != node; list = list.OutPrev) {
              DFEdge edge = (DFEdge)list;
              if (edge.dataEdge()) {bCanDelete = false;break;}
           }
           if (bCanDelete) { killNode(node);}
       } catch (ClassCastException ex) {continue;}
     }
  }
  public final static boolean isDataEdge(Edge edge){return (edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge));}
  public final static boolean isGMEdge(Edge edge){return edge.hasFormat(GlobalMemoryEdge);}
  public final static boolean isStackEdge(Edge edge){return edge.hasFormat(StackEdge);}
  public final static boolean isOrderEdge(Edge edge){return edge.hasFormat(OrderEdge);}
  public final static boolean isSpecialEdge(Edge edge){return edge.hasFormat(SpecialEdge);}

  /**
   * Scans from the back of the list, so the last data edge in list order is returned; null if
   * there is none.
   */
  public final static Edge dataOutEdge(Node node) { 
     for (DuplexList ed = node.OutPrev; ed != node; ed = ed.OutPrev) {
        Edge edge = (Edge)ed;
        if (isDataEdge(edge)) return edge;
     }  
     return null; 
  }
  public final static Edge dataInEdge(Node node) {
     for (DuplexList ed = node.InPrev; ed != node; ed = ed.InPrev) {
        Edge edge = (Edge)ed;
        if (isDataEdge(edge)) return edge;
     }
     return null;
  }

  public final static Node dataTarget(Node  node) { 
     Edge edge = dataOutEdge(node);
     if (edge != null ) return edge.getTo();
     return null; 
  }

  public final static Node dataSource(Node node) { 
     Edge edge = dataInEdge(node);
     if (edge != null) return edge.getFrom();
     return null;
  } 
  
  /**
   * Counts data out-edges only; order, memory and special edges are not counted.
   */
  public final static int numberDataTargets(Node node) { 
     int c = 0;
     for (DuplexList ed = node; ed.OutPrev != node; ) { 
        ed = ed.OutPrev;                                                                                   
        if (isDataEdge((Edge)ed)) { c += 1; }
     }
     return c;
  } 
  /**
   * Null when node has no outgoing memory edge, End included.
   */
  public final static Node nextGMNode(Node node) {
     Edge edge = node.getOutEdge(GlobalMemoryEdge);
     if (edge == null) return null;
     return edge.getTo();
  }

  public final static Node prevGMNode(Node node) {
     Edge edge = node.getInEdge(GlobalMemoryEdge);
     if (edge == null) return null;
     return edge.getFrom();
  }

  /**
   * Walks the memory chain, and for each load of local variables 0 to 3 with more than one data
   * use, every use after the first gets its own copy of the load, spliced into the chain just
   * before the original. With three uses of cmd, the chain becomes prev, copy2, copy3, cmd. The
   * next chain node is read before any copy is added, so copies are not revisited.
   */
  public final void undup(){
    Node node = Begin.getOutEdge(GlobalMemoryEdge).getTo();
    while (node != End) {
      CmdNode cmd = (CmdNode)node;
      node = node.getOutEdge(GlobalMemoryEdge).getTo();
      int opcode = cmd.opcode;
      if (!Opcode.isLocalVarLoad(opcode)) continue;
      Cmd1Node cmd1 = (Cmd1Node)cmd;
      int var = ((Cmd1Node)cmd).add_opcode1;
      if (var > 3) continue;
      int counter = 0;
  DuplexList iterator = cmd.OutNext;
      while (iterator != cmd) {
        Edge edge = (Edge)iterator;
        // The cursor moves on before reconnectFrom takes the edge out of cmd's out-list.
        iterator = iterator.OutNext;
        if (edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge)) {counter++;} else continue;
      if (counter <= 1) continue;
        DFNode copy = (DFNode)cmd.copy();
        reconnectFrom(edge, copy);
        reconnectTo(cmd.getInEdge(GlobalMemoryEdge), copy);
        connect(copy, cmd, GlobalMemoryEdge);
      }
    }
  }
}
