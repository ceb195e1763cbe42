/*
 * Groups the DFNodes of a MelnoVia dataflow graph into MultyNodes and keeps those groups as the
 * nodes of its own graph. A MultyEdge links two groups wherever a DFEdge crosses between them. The
 * constructor does the grouping, removeLoops merges groups until no cycle is left, and createList
 * then chains the remaining groups into one straight sequence. Each member DFNode knows its group
 * through setMultyNode, and every merge keeps that back-link in step. genCode gathers each group's
 * code array into the source graph's CodeArray, emits it and tracks the stack depth.
 */
package brivavio;

import BBlock.BBlock;

import MelnoVia.DFEdge;
import MelnoVia.DFGenCodeException;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;
import MelnoVia.StLdRequestException;
import MelnoVia.ConstMelnoVia;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;

import Optimizations.BCOOut;

import bco.util.graph.Graph;

import classfile.jas.CodeAttr;

import java.util.Vector;

/**
 * Implements BrivaVio
 */
public class BrivaVio extends Graph
  implements ConstGraph {

  /**
   * The dataflow graph this was built from; genCode resets its stack counters, replaces its
   * CodeArray and passes its ClassFilePtr to each node.
   */
  private MelnoVia InitGraph;

  // clean graph (delete all nodes)
  public void clean() {
    Vector Nodes = getAllNodes();
    for (int i=Nodes.size()-1; i>=0; i--) {
      MultyNode node = (MultyNode)Nodes.elementAt(i);
      // delete clears the members' back-links before the group leaves the graph, so no DFNode
      // keeps pointing at a removed group.
      node.delete();
      deleteNode(node);
    }
  }

  // create linearity graph
  public void createList() {
    // Cycles are merged away first so that chaining the ordered nodes can give an acyclic list,
    // which the check at the end confirms.
    removeLoops();
    Vector Nodes = getAllNodesInOrder();
    if (Nodes.size()<=0) return;
    int i;
    // Walking from the end, each node is linked to the one after it in the ordering; for nodes A,
    // B, C this adds B→C, then A→B.
    MultyNode child = (MultyNode)Nodes.elementAt(Nodes.size()-1);
    for (i=Nodes.size()-2; i>=0; i--) {
      MultyNode parent = (MultyNode)Nodes.elementAt(i);
      connectBase(parent, child, new MultyEdge());
      child = parent;
    }
    if (hasLoop()) throw new RuntimeException("loop create in MGraph");
  }

  /**
   * Shared counter for n_Numeration, counting down from 0.
   */
  private int N_number = 0;
  // reccurent procedure for do straight nodes numerations
  private void n_Numeration(MultyNode node, int color) {
    // Depth-first and post-order: a node is numbered only after all its successors, so the first
    // node finished gets 0 and later ones get -1, -2 and so on. The color marks visited nodes so
    // that each node is numbered once.
    if (node.color == color) return;
    node.color = color;
    MultyOutIterator it = node.outBegin();
    MultyOutIterator end = node.outEnd();
    while (!it.equals(end)) {
      n_Numeration(it.getEdge().getTo(), color);
      it.moveNext();
    }
    node.n_number = N_number--;
  }

  public void n_Numeration(Vector SrcNodes) {
    N_number = 0;
    // A fresh color makes every node count as unvisited for this pass.
    int color = getFreeColor();
    int size = SrcNodes.size();
    for (int i=0; i<size; i++)
      n_Numeration((MultyNode)SrcNodes.get(i), color);
  }
  // remove all loops from graph
  public void removeLoops() {
    loops:
    while (hasLoop()) {
      Vector Nodes = getAllNodes();
      // ordered nodes
      n_Numeration(Nodes);
      for (int i=Nodes.size()-1; i>=0; i--) {
        MultyNode node = (MultyNode)Nodes.elementAt(i);
        MultyOutIterator it = node.outBegin();
        MultyOutIterator end = node.outEnd();
        while (!it.equals(end)) {
          MultyEdge edge = it.getEdge();
          // The iterator advances before the edge may be disconnected, so it never stands on a
          // removed edge.
          it.moveNext();
          // A successor that finishes earlier gets a larger number, so a target number less than
          // or equal to the source number means the edge leads back to a node still on the search
          // path, or to itself. For example, A(-1)→B(0) goes forward, while B(0)→A(-1) closes a
          // cycle.
          if (node.n_number >= edge.getTo().n_number) {
            MultyNode child = edge.getTo();
            disconnect(edge);                 // remove edge
            // After the merge the node list and the numbering are stale, so the scan restarts with
            // a fresh numbering.
            uniteNodes(node, child);          // remove loop
            // graph changed, start again
            continue loops;
          }
        }
      }
    }
  }
  public void genCode(CodeAttr code) throws DFGenCodeException, StLdRequestException{
    // The counters are reset and CodeArray is replaced, so a repeated call starts from nothing.
    // Every group's melnovia must already be built, for example by createMelnoVia, because it is
    // cast to BBlock.
    InitGraph.MaxDeltaStack = InitGraph.DeltaStack = 0;
    InitGraph.CodeArray = new Vector();
    Vector Nodes = getAllNodes();
    for (int i=Nodes.size()-1; i>=0; i--) {
      MultyNode node = (MultyNode)Nodes.elementAt(i);
     try{
        ((BBlock)node.melnovia).genCodeArray();
      }
      catch(DFGenCodeException e){
        // The failing block is printed, then the exception is rethrown unchanged.
        BCOOut.println("\n"+e);
        BCOOut.println("\n"+node.melnovia.toString(ConstPrintCode)+"\n");
        throw e;
      }
      for (int j=0; j<node.melnovia.CodeArray.size(); j++)
        InitGraph.CodeArray.addElement(node.melnovia.CodeArray.elementAt(j));
    }
    InitGraph.DeltaStack = InitGraph.MaxDeltaStack = 0;
    // Emission runs from the last collected entry to the first. DeltaStack is the running sum of
    // each node's stack change and MaxDeltaStack is its peak; for example, deltas +1, +1, -2 give
    // 1, 2, 0 and a peak of 2.
    for (int i=InitGraph.CodeArray.size()-1; i>=0; i--) {
      DFNode node = (DFNode)InitGraph.CodeArray.elementAt(i);
      node.genCode(code, InitGraph.ClassFilePtr);
      InitGraph.DeltaStack += node.deltaStack();
      if (InitGraph.MaxDeltaStack < InitGraph.DeltaStack)
        InitGraph.MaxDeltaStack = InitGraph.DeltaStack;
    }
  }
  /**
   * Three passes over the dataflow nodes: clear the old back-links, form the groups, then add
   * edges between different groups.
   */
  public BrivaVio(MelnoVia graph) {
    InitGraph = graph;
    Vector allnodes = graph.getAllNodes();
    // clean data
    int i;
    // A stale back-link from an earlier grouping would make the null checks below skip a node, so
    // all back-links are cleared first.
    for (i=allnodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)allnodes.elementAt(i);
      node.setMultyNode(null);
    }
    // create nodes
    for (i=allnodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)allnodes.elementAt(i);
      if (node.getMultyNode()==null) newMultyNode(node);
      DuplexList list = node.InPrev;
      // Follows InPrev until the ring returns to the node itself, putting each data-edge source
      // into this node's group or merging the source's existing group with it.
      while (list != node) {
        Edge edge = (Edge)list;
        // stop at the first edge having neither format 1 nor format 2
        if ((!edge.hasFormat(ConstMelnoVia.SingleDataEdge)) &&
            (!edge.hasFormat(ConstMelnoVia.DoubleDataEdge))) break;
        DFNode parent = (DFNode)edge.getFrom();
        if (parent.getMultyNode()==null) node.getMultyNode().add(parent);
        else uniteNodes(node.getMultyNode(), parent.getMultyNode());
        list = list.InPrev;
      }
    }
    // create edges
    for (i=allnodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)allnodes.elementAt(i);
      DuplexList list = node.InPrev;
      while (list != node) {
        Edge edge = (Edge)list;
        // Edges leaving graph.nodeBegin() get no MultyEdge; connect also skips edges inside one
        // group and edges that are not DFEdges.
        if (edge.getFrom() != graph.nodeBegin())
          connect(edge);
        list = list.InPrev;
      }
    }
  }


  // create new multynode from one node and connect with graph
  MultyNode newMultyNode(DFNode node) {
    MultyNode MN = new MultyNode();
    // newNodeBase registers the group in this graph before its first DFNode is added.
    newNodeBase(MN);
    MN.add(node);
    return MN;
  }

  // unite two nodes into one
  MultyNode uniteNodes(MultyNode src1, MultyNode src2) {
    MultyNode dst;
    if (src1 == src2) return src1;
    // The larger group absorbs the smaller one, with a tie keeping src1, so fewer DFNodes are
    // re-linked. src2 is deleted only after its members are added to dst and reconnectInEdges and
    // reconnectOutEdges have run on it.
    if (src1.Nodes.size() < src2.Nodes.size()) {
      dst = src2;
      src2 = src1;
    } else dst = src1;
    dst.add(src2);
    reconnectInEdges(src2, dst);
    reconnectOutEdges(src2, dst);
    deleteNode(src2);
    return dst;
  }

  // connect edge from graph
  MultyEdge connect(Edge edge) {
    if (edge instanceof DFEdge) {
      DFNode prev = (DFNode)edge.getFrom();
      DFNode cur = (DFNode)edge.getTo();
      // An edge inside one group gives no MultyEdge, so connect returns null.
      if (prev.getMultyNode() == cur.getMultyNode()) return null;
      MultyEdge e = new MultyEdge();
      connectBase(prev.getMultyNode(), cur.getMultyNode(), e);
      return e;
    } else return null; // may be control edge
  }
}
