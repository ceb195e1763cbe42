/*
 * Walks a MultyNode's outgoing edges, returning each as a MultyEdge.
 */
package brivavio;

import bco.util.graph.OutIterator;

/**
 * Iterator of MultyNodes.
 */
public class MultyOutIterator extends OutIterator {

  public final MultyEdge getEdge() {
    return (MultyEdge)getEdgeBase();
  }
}
