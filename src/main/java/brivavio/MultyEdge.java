package brivavio;

import bco.util.graph.Edge;

/**
 *  Implemets edge of BrivaVio.
 */
public class MultyEdge extends Edge {

  MultyEdge() {
    // Passes 128 to the base Edge constructor.
    super(128);
  }

  /**
   * Always a MultyNode, because BrivaVio connects only MultyNodes with these edges.
   */
  public final MultyNode getTo() {
    return (MultyNode)to;
  }
}
