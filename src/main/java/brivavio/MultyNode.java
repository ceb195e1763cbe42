/*
 * A MultyNode is one group of DFNodes inside BrivaVio. Nodes lists the members, and each member
 * points back to its group through setMultyNode; search and the border scans rely on that link.
 * add keeps the list and the links in step and skips nodes already present, while delete undoes
 * both. createMelnoVia copies the group into a new BBlock that keeps only the edges between
 * members, and getAllInNodes and getAllOutNodes find the members with edges crossing the group's
 * border.
 */
package brivavio;

import BBlock.BBlock;

import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;

import bco.util.graph.Node;

import java.util.Vector;

/**
 * Implements MultyNode
 */
public class MultyNode extends Node implements ConstGraph {

  Vector Nodes;
  /**
   * Counts every MultyNode ever constructed; nothing here decrements it.
   */
  static int Number = 0;
  /**
   * Built by createMelnoVia and null until then.
   */
  MelnoVia melnovia;
  /**
   * Set by BrivaVio.n_Numeration; always 0 or negative.
   */
  int n_number;

  MultyNode() {
    Number++;
    Nodes = new Vector();
  }

  public final MultyOutIterator outBegin() {
    MultyOutIterator it = new MultyOutIterator();
    initOutBegin(it);
    return it;
  }
  public final MultyOutIterator outEnd() {
    MultyOutIterator it = new MultyOutIterator();
    initOutEnd(it);
    return it;
  }

  // create bblock from nodes (now use only nodes)
  public final void createMelnoVia(MelnoVia dg) {
    melnovia = new BBlock(dg.getClassFile());
    dg.copySubGraph(Nodes);
    // extrect this come and go edges

    for (int i=Nodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)Nodes.elementAt(i);
      DFNode copy = (DFNode)node.Ncopy;
      DuplexList list = copy;
      // An edge to a non-DFNode or to another group is disconnected from the copy. list advances
      // only past an edge that is kept; after a disconnect the same position is read again and
      // holds the next edge.
      while (list.OutNext != copy) {
        Edge edge = (Edge)list.OutNext;
        if (edge.getTo() instanceof DFNode) {
          DFNode dfnode = (DFNode)edge.getTo();
          if (dfnode.getMultyNode()!=this) dg.disconnect(edge);
          else list = list.OutNext;
        } else dg.disconnect(edge);
      }
      list = copy;
      while (list.InNext != copy) {
        Edge edge = (Edge)list.InNext;
        if (edge.getFrom() instanceof DFNode) {
          DFNode dfnode = (DFNode)edge.getFrom();
          if (dfnode.getMultyNode()!=this) dg.disconnect(edge);
          else list = list.InNext;
        } else dg.disconnect(edge);
      }
      // The copy, now holding only edges between group members, joins the block.
      melnovia.newNode(copy);
    }
    melnovia.nullcopy();
    melnovia.cleanEdges();
  }
  /**
   * Search DFNode in this node.
   */
  public final boolean search(DFNode key) {
    // Membership comes from the back-link rather than a scan of Nodes, so the check takes constant
    // time.
    if (key.getMultyNode() == this) return true;
    return false;
  }
  /**
   * Clean this node.
   */
  protected void delete() {
    for (int i=Nodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)Nodes.elementAt(i);
      node.setMultyNode(null);
    }
    Nodes.removeAllElements();
  }

  /**
   * Add DFNode to this MultyNode.
   */
  void add(DFNode multy) {
    if (!search(multy)) {
      Nodes.addElement(multy);
      // A DFNode that belonged to another group is re-pointed to this one.
      multy.setMultyNode(this);
    }
  }
  void add(MultyNode multy) {
    if (this == multy) return;
    for (int i=multy.Nodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)multy.Nodes.elementAt(i);
      add(node);
    }
  }

  /**
   * Collects each member that has at least one out-edge to another group or to a non-DFNode. The
   * break lists a member only once, and members come in reverse order of Nodes.
   */
  public Vector getAllOutNodes() {
    Vector nodes = new Vector();
    for (int i=Nodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)Nodes.elementAt(i);
      DuplexList list = node.OutNext;
      while (list != node) {
        Edge edge = (Edge)list;
        if (edge.getTo() instanceof DFNode) {
          DFNode dfnode = (DFNode)edge.getTo();
          if (dfnode.getMultyNode() != this) {
            nodes.addElement(node);
            break;
          }
        } else {
          nodes.addElement(node);
          break;
        }
        list = list.OutNext;
      }
    }
    return nodes;
  }

  /**
   * Mirrors getAllOutNodes over in-edges.
   */
  public Vector getAllInNodes() {
    Vector nodes = new Vector();
    for (int i=Nodes.size()-1; i>=0; i--) {
      DFNode node = (DFNode)Nodes.elementAt(i);
      DuplexList list = node.InNext;
      while (list != node) {
        Edge edge = (Edge)list;
        if (edge.getFrom() instanceof DFNode) {
          DFNode dfnode = (DFNode)edge.getFrom();
          if (dfnode.getMultyNode() != this) {
            nodes.addElement(node);
            break;
          }
        } else {
          nodes.addElement(node);
          break;
        }
        list = list.InNext;
      }
    }
    return nodes;
  }

}
