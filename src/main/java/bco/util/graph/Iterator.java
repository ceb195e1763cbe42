package bco.util.graph;

/**
 * 
 * Class used to access all edges of some graph that come to some node(in edges)
 * or go from node(out edges)<br>
 * 
 **/

abstract class Iterator {

	DuplexLink current;

	protected final Edge getEdgeBase() {
		return (Edge) current;
	}

	/**
	 * 
	 * Checks if one iterator is equal to another.<br>
	 * 
	 * @param iterator -
	 *            iterator to compare
	 * @return true iff both iterators point to the same edge
	 * 
	 **/
	public final boolean equals(Iterator iterator) {
		// Overloads rather than overrides Object.equals, so it is used only for arguments typed as
		// Iterator.
		return current.equals(iterator.current);
	}

}
