package bco.util.graph;

/**
 * 
 * Used to move through output edges<br>
 * 
 **/
public abstract class OutIterator extends Iterator {

	/**
	 * 
	 * Updates the iterator at the previous output edge of the node. <br>
	 * 
	 **/
	public final void movePrev() {
		current = current.outPrev;
	}

	/**
	 * 
	 * Updates the iterator at the next output edge of the node. <br>
	 * 
	 **/
	public final void moveNext() {
		// Past the last edge it reaches the node itself, the end position.
		current = current.outNext;
	}

}
