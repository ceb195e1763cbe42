/*
 * Keeps each object in two circular doubly linked rings, one through the out fields and one
 * through the in fields; a node heads the rings of its out-edges and in-edges, and each edge sits
 * in one of each.
 */
package bco.util.graph;

abstract class DuplexLink implements Cloneable
{

	DuplexLink		outPrev;
	DuplexLink		outNext;
	DuplexLink		inPrev;

	DuplexLink		inNext;

	DuplexLink()
	{
		outNext = this;
		outPrev = outNext;
		inNext = this;
		inPrev = inNext;
	}

	protected Object clone()
	{
		DuplexLink result = null;
		try
		{
			result = (DuplexLink) super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new RuntimeException();
		}
		// Resets the copied links so the clone is in no ring until it is spliced in.
		result.outNext = result;
		result.outPrev = result;
		result.inNext = result;
		result.inPrev = result;
		return result;
	}

	/**
	 * Inserts link's ring right after this; for a lone link, such as a new edge, that makes it
	 * first in the ring.
	 */
	final void spliceIn(DuplexLink link)
	{
		link.inPrev.inNext = inNext;
		inNext.inPrev = link.inPrev;
		link.inPrev = this;
		inNext = link;
	}

	final void spliceOut(DuplexLink link)
	{
		link.outPrev.outNext = outNext;
		outNext.outPrev = link.outPrev;
		link.outPrev = this;
		outNext = link;
	}

	final void removeIn()
	{
		inPrev.inNext = inNext;
		inNext.inPrev = inPrev;
		inNext = this;
		inPrev = this;
	}

	final void removeOut()
	{
		outPrev.outNext = outNext;
		outNext.outPrev = outPrev;
		outNext = this;
		outPrev = this;
	}

	final void remove()
	{
		removeIn();
		removeOut();
	}

}
