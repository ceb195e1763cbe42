/*
 * A node heads its in-edge and out-edge rings: its queries walk a ring from the node until they
 * come back to it, iterator setup puts the begin at the first edge and the end at the node itself,
 * and Graph keeps its id and marks it with colors during traversals.
 */
package bco.util.graph;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Node extends DuplexLink {

	/**
	 * Index in the owning graph's node vector; Graph.deleteNode rewrites it when it moves the last
	 * node into a freed slot.
	 */
	int id;

	public int color;

	protected Object clone() {
		Node result = (Node) super.clone();
		// Graph.getFreeColor never returns 0, so a clone counts as unvisited in any traversal.
		result.color = 0;
		return result;
	}

	protected final void initInBegin(InIterator iterator) {
		iterator.current = inNext;
	}

	protected final void initInEnd(InIterator iterator) {
		iterator.current = this;
	}

	protected final void initOutBegin(OutIterator iterator) {
		iterator.current = outNext;
	}

	protected final void initOutEnd(OutIterator iterator) {
		iterator.current = this;
	}

	/**
	 * Returns the first matching edge in ring order, which is the most recently attached one,
	 * since splicing inserts at the front.
	 */
	protected final Edge getInEdgeBase(int format) {
		DuplexLink current = inNext;
		while (current != this) {
			Edge edge = (Edge) current;
			if (edge.hasFormat(format))
				return edge;
			current = current.inNext;
		}
		return null;
	}

	protected final Edge getInEdgeBase() {
		return getInEdgeBase(Edge.ANY_FORMAT);
	}

	protected final Edge getOutEdgeBase(int format) {
		DuplexLink current = outNext;
		while (current != this) {
			Edge edge = (Edge) current;
			if (edge.hasFormat(format))
				return edge;
			current = current.outNext;
		}
		return null;
	}

	protected final Edge getOutEdgeBase() {
		return getOutEdgeBase(Edge.ANY_FORMAT);
	}

	public final int getInDegree(int format) {
		int result = 0;
		DuplexLink current = inNext;
		while (current != this) {
			if (((Edge) current).hasFormat(format))
				result++;
			current = current.inNext;
		}
		return result;
	}

	public final int getInDegree() {
		return getInDegree(Edge.ANY_FORMAT);
	}

	public final int getOutDegree(int format) {
		int result = 0;
		DuplexLink current = outNext;
		while (current != this) {
			if (((Edge) current).hasFormat(format))
				result++;
			current = current.outNext;
		}
		return result;
	}

	public final int getOutDegree() {
		return getOutDegree(Edge.ANY_FORMAT);
	}

	public final int getDegree(int format) {
		return getInDegree(format) + getOutDegree(format);
	}

	/**
	 * A self-loop adds one to both counts, so it is counted twice.
	 */
	public final int getDegree() {
		return getInDegree() + getOutDegree();
	}

	protected void saveVCGDetails(OutputStream output) throws IOException {
	}

	final void saveVCG(OutputStream output) throws IOException {
		output.write("  node: {\n".getBytes());
		output.write("    title: \"".getBytes());
		output.write(Integer.toString(id).getBytes());
		output.write("\"\n".getBytes());
		saveVCGDetails(output);
		output.write("  }\n".getBytes());
	}

}
