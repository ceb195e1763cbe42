package bco.util.graph;

/**
 * 
 * Used to move through input edges<br>
 * 
 **/
public abstract class InIterator extends Iterator {

	/**
	 * 
	 * Updates the iterator at the previous input edge of the node. <br>
	 * 
	 **/
	public final void movePrev() {
		current = current.inPrev;
	}

	/**
	 * 
	 * Updates the iterator at the next input edge of the node. <br>
	 * 
	 **/
	public final void moveNext() {
		// Past the last edge it reaches the node itself, the end position.
		current = current.inNext;
	}

}
