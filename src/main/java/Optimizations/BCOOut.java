/*
 * Static console helpers for reporting errors and dumping graph nodes and edges. error always
 * prints and then throws a RuntimeException. Warnings, info, debug and the graph dumps print only
 * while BCO.m_options.OPTINF is set, and the print and println family only while the verbose
 * option is on. Nodes and edges are DuplexList elements linked into circular In and Out rings
 * anchored at the node itself, so each walk starts at the node's InPrev or OutPrev and stops on
 * returning to the node. The dumps build on printDL, which picks the Node or Edge printer by
 * runtime type.
 */
package Optimizations;

import CGraph.CGraph;

import MelnoVia.MelnoVia;

import Graph.ConstGraph;
import Graph.DuplexList;
import Graph.Edge;
import Graph.Graph;
import Graph.Node;

import Utils.Action;

import bco.BCO;

//
// Contains some usefull
// routines to help debug
// print compiler's internal data.
//


public class BCOOut
 {
  public static void error(String msg){
    System.out.print("# Error: ");
    System.out.println(msg);
    throw new RuntimeException(msg);
  }
  /**
   * The list element is printed only when OPTINF is set, so without it the message line gets no
   * newline before the exception is thrown.
   */
  public static void error(String msg, DuplexList dl){
    System.out.print("# Error: ");
    System.out.print(msg);
    printDL(dl);
    throw new RuntimeException(msg);
  }
  //---------------------------------------------------------------------------- 
  public static void warning(String msg){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# Warning: "); System.out.println(msg);
  }
  //---------------------------------------------------------------------------- 
  public static void warning(String msg, DuplexList dl){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# Warning: "); System.out.print(msg); printDL(dl);
  }
  //---------------------------------------------------------------------------- 
  public static void info(String msg){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# "); System.out.println(msg);
  }
  //---------------------------------------------------------------------------- 
  public static void debug(String msg){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# "); System.out.println(msg);
  }
  //---------------------------------------------------------------------------- 
  public static void printNode_(Node nd){
    if (!BCO.m_options.OPTINF) return;
    if (nd == null) System.out.print("null");
    else{
      // Prints the node's label chosen by ConstGraph.ConstLabel, then its color in parentheses,
      // each followed by a space.
      System.out.print(nd.toString(ConstGraph.ConstLabel) + " ");
      System.out.print("(" + nd.color + ") ");
    }
  }
  //---------------------------------------------------------------------------- 
  public static void printNode_(String msg, Node nd){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# " + msg); printNode_(nd);
  }
  //---------------------------------------------------------------------------- 
  public static void printEdge_(Edge ed){
    if (!BCO.m_options.OPTINF) return;
    printNode_(ed.getFrom());
    System.out.print(" -> ");
    printNode_(ed.getTo());
    // The edge's format number is appended in square brackets after the from -> to pair.
    System.out.print(" [" + ed.getFormat() + "]");
  }
  //---------------------------------------------------------------------------- 
  public static void printEdge_(String msg, Edge ed){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# " + msg); printEdge_(ed);
  }
  //---------------------------------------------------------------------------- 
  public static void printDL_(String msg, DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# " + msg);
    // A null element prints as "null"; an element that is neither a Node nor an Edge goes to
    // error, which throws.
    if (el==null) System.out.print(el);
    else{
      if (el instanceof Node) printNode_((Node)el);
      else if (el instanceof Edge) printEdge_((Edge)el);
      else error("printDL: Unknown DuplexList element");
    }
  }
  //---------------------------------------------------------------------------- 
  public static void printDL_(DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    printDL_("", el);
  }
  //---------------------------------------------------------------------------- 
  public static void printDL(String msg, DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    printDL_(msg, el); System.out.println("");
  }
  //---------------------------------------------------------------------------- 
  public static void printDL(DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    printDL("", el);
  }
  //----------------------------------------------------------------------------
  public static void printDL(int n, DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    String msg = new String();
    // Builds an indent of n spaces as the message prefix; for example, n = 4 puts four spaces
    // before the element.
    for (int i=0;i<n;i++) msg += " ";
    printDL(msg, el);
  }
  //----------------------------------------------------------------------------
  public static void printDLenv(int n, DuplexList el){
    if (!BCO.m_options.OPTINF) return;
    System.out.print("# ");
    for (int i=0;i<n;i++) System.out.print(" ");
    // Prints the element, then each entry of its incoming ring indented two more spaces, then does
    // the same for its outgoing ring; a null element gets only the two header lines.
    printDL("In of ", el);
    if (el != null){
      DuplexList ed = el.InPrev;
      // The ring is walked backwards through InPrev and ends when it comes back to el.
      while (ed != el){
        printDL(n+2, ed);
        ed = ed.InPrev;
      }
    }
    System.out.print("# ");
    for (int i=0;i<n;i++) System.out.print(" ");
    printDL("Out of ", el);
    if (el != null){
      DuplexList ed = el.OutPrev;
      while (ed != el){
        printDL(n+2, ed);
        ed = ed.OutPrev;
      }
    }
  }
  //---------------------------------------------------------------------------- 
  public static void printDLenv(String msg, DuplexList el){
    debug(msg);
    printDLenv(2, el);
  } 
  //---------------------------------------------------------------------------- 
  public static void printOutEdges(Node nd){
    if (nd == null){ debug("printOutEdges: null Node"); return; }
    // Walks the outgoing ring through OutPrev; the output still depends on OPTINF through printDL.
    DuplexList ed = nd.OutPrev;
    while (ed != nd){
      printDL(ed);
      ed = ed.OutPrev;
    }
  }
  //----------------------------------------------------------------------------  
  public static void printOutEdges(Node nd, int ef_mask){
    DuplexList ed = nd.OutPrev;
    while (ed != nd){
      Edge edge = (Edge)ed;
      // Each format selects one bit: format 2 gives 4, which passes a mask of 7 but not 248; the
      // edge prints only when its bit is set in ef_mask.
      int ef = (1 << (edge.getFormat()));
      if ((ef&ef_mask) == ef) printDL(ed);
      ed = ed.OutPrev;
    }
  }
  //----------------------------------------------------------------------------  
  public static void printInEdges(Node nd, int ef_mask){
    DuplexList ed = nd.InPrev;
    while (ed != nd){
      Edge edge = (Edge)ed;
      int ef = (1 << (edge.getFormat()));
      if ((ef&ef_mask) == ef) printDL(ed);
      ed = ed.InPrev;
    }
  }

  /**
   * Holds the mask for the anonymous Action in printEdges, which reads it from here; each
   * printEdges call overwrites it.
   */
  static int ef_mask = 0;
  public static void printEdges(Graph graph, int mask){
    if (!BCO.m_options.OPTINF) return;
    ef_mask = mask;
    // The in edges of nodeEnd are printed first, then those of each node forEachNode visits, so
    // each edge appears under its target node.
    printInEdges(graph.nodeEnd(), ef_mask);
    graph.forEachNode(new Action(){
        public final void doWith(Object element) {
          printInEdges((Node)element, ef_mask);
        }
      });
  }
  //****************************************************************************
  public static void printNodes(Graph graph){
    if (!BCO.m_options.OPTINF) return;
    printDL("================= MelnoVia: begin= ", graph.nodeBegin());
    graph.forEachNode(new Action(){
        public final void doWith(Object element) {
          printDL("node ", (Node)element);
        }
      });
  }
  //----------------------------------------------------------------------------
  public static final void printEdges(MelnoVia graph){
    if (!BCO.m_options.OPTINF) return;
    debug("======================== MelnoVia:");
    // Mask 7 sets bits 0 to 2, so formats 0, 1 and 2 print first; mask 248 sets bits 3 to 7, so
    // formats 3 through 7 follow after the dashed separator.
    printEdges(graph, 7);
    debug("------------------------");
    printEdges(graph, 248);
    debug("======================== End of MelnoVia");
  }
  //----------------------------------------------------------------------------
  public static final void printEdges(CGraph graph){
    if (!BCO.m_options.OPTINF) return;
    debug("======================== CGraph:");
    // Same two-pass split as for MelnoVia: formats 0 to 2 first, then 3 to 7.
    printEdges(graph, 7);
    debug("------------------------");
    printEdges(graph, 248);
    debug("======================== End of CGraph");
  }
  //----------------------------------------------------------------------------
  public static final void printDataSubGraph(int n, Node nd){
    if (!BCO.m_options.OPTINF) return;
    printDL(n, nd);
    DuplexList ed = nd.InPrev;
    while (ed != nd){
      Edge edge = (Edge)ed;
      Node from = edge.getFrom();
      // Only data edges are followed, recursing into their source nodes with the indent grown by
      // two, so the output reads as a tree of data inputs; a node reached by two paths prints once
      // per path.
      if (MelnoVia.isDataEdge(edge)) printDataSubGraph(n+2, from);
      ed = ed.InPrev;
    }
  }
  //
  // Routine prints the nodes
  // reached over data edges
  // like a tree (recursive).
  //
  //----------------------------------------------------------------------------
  public static final void printDataSubGraph(String msg, Node nd){
    if (!BCO.m_options.OPTINF) return;
    debug(msg);
    printDataSubGraph(2, nd);
  }
  public static final void println(String s){
    // The print and println family checks BCO.gOptions.options.verbose rather than OPTINF, so it
    // can be on while the graph dumps are off.
    if (BCO.gOptions.options.verbose == true)
      System.out.println(s);
  }
  public static final void println(StringBuffer s){
    if (BCO.gOptions.options.verbose == true)
      System.out.println(s);
  }
  public static final void println(long i){
    if (BCO.gOptions.options.verbose == true)
      System.out.println(i);
  }
  public static final void println(){
    if (BCO.gOptions.options.verbose == true)
      System.out.println();
  }
  public static final void print(String s){
    if (BCO.gOptions.options.verbose == true)
      System.out.print(s);
  }
  public static final void print(long i){
    if (BCO.gOptions.options.verbose == true)
      System.out.print(i);
  }
  public static final void print(double d){
    if (BCO.gOptions.options.verbose == true)
      System.out.print(d);
  }
  public static final void print(char c){
    if (BCO.gOptions.options.verbose == true)
      System.out.print(c);
  }
 }
