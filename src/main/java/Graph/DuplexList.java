/*
 * Gives each element two circular doubly linked rings, one for in and one for out. A new element
 * links to itself in both, and Graph walks a node's edges by following a ring from the node until
 * it comes back to it.
 */
package Graph;

public class DuplexList{
	public DuplexList InPrev;
	public DuplexList InNext     = this;
	
	public DuplexList OutPrev;
	public DuplexList OutNext;
	
	/**
	 * Splices this element's ring in right after inprev. On a self-linked element this is a plain
	 * insert that makes it first in inprev's InNext order.
	 */
	void insIn(DuplexList inprev ){
		inprev.InNext.InPrev = InPrev;
		InPrev.InNext        = inprev.InNext;
		
		inprev.InNext	     = this;
		InPrev 			     = inprev;
	}
	void insInReverse(DuplexList innext ){
		innext.InPrev.InNext = InNext;
		InNext.InPrev        = innext.InPrev;
		
		innext.InPrev	     = this;
		InNext 			     = innext;
	}
	public void insInPrev(DuplexList inprev ){
		inprev.InNext.InPrev = inprev.InPrev;
		inprev.InPrev.InNext = inprev.InNext;
		
		InPrev.InNext	     = inprev;
		inprev.InNext		 = this;
		inprev.InPrev		 = InPrev;
		InPrev				 = inprev;
	}
	
	void insOut(DuplexList outprev){
		outprev.OutNext.OutPrev = OutPrev;
		OutPrev.OutNext         = outprev.OutNext;
		
		outprev.OutNext 		= this;
		OutPrev					= outprev;
	}
	void delIn(){
		InNext.InPrev = InPrev;
		InPrev.InNext = InNext;
		
		InPrev        = this;
		InNext		  = this;
	}
	void delOut(){
		OutNext.OutPrev = OutPrev;
		OutPrev.OutNext = OutNext;
		
		OutPrev         = this;
		OutNext		    = this;
	}
	
	protected void delete(){
		delIn();
		delOut();
	}
	
	DuplexList(){
		InPrev  = this;
		
		OutNext = this;
		OutPrev = this;
	}
}
