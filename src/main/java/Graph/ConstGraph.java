/*
 * Values for the how argument of Edge.toString, plus the SpecialEdge format bit that Graph puts on
 * its Begin/End links.
 */
package Graph;

public interface ConstGraph {
	public final static int ConstNull    = 0;	
	public final static int ConstVCG     = 1;
	public final static int ConstSuper   = 2;
	public final static int ConstTitle   = 3;
	
	public final static int ConstLabel   = 4;
	public final static int ConstPrintCode = 5;
	
	public final static int SpecialEdge  = 0x004;
}
