/*
 * Static bookkeeping for applied optimizations, shared by the whole program. Each kind is an index
 * into opt_dsc and allOpt. addOpt counts one application, sets optFlag, and echoes the kind's name
 * when OPTINF is on. printOpt later prints one line per kind with a nonzero count. cleanOptFlag
 * clears the flag and records the current graph, and viewOpt checks both. Creating an instance
 * resets the shared counters.
 */
package Optimizations;

import CGraph.CGraph;

import Graph.ConstGraph;
import Graph.Node;

import bco.BCO;

public class OptimizationInfo
{
    /**
     * Each named kind equals its position in opt_dsc, so opt_dsc[opt_redundantGoto] is
     * "redundantGoto". Indices 0 to 45 have descriptions but no named constant here.
     */
    public static final int opt_iadd_to_iinc = 46;
    public static final int opt_iconst_insFolding = 47;
    public static final int opt_iload_insFolding = 48;
    public static final int opt_imul_transformation = 49;
    public static final int opt_redundantGoto = 50;
    public static final int opt_removeDeadCode = 51;
    public static final int opt_removeSTCode = 52; /*    index - 52*/
    public static final int opt_redundantStore = 53;
    public static final int opt_copyPropagation = 54;
    public static final int opt_outCopyPropogation = 55;
    public static final int opt_globalCopyPropogation = 56;
    public static final int opt_globalCodeMoving = 57;
    public static final int opt_direct_store_to_load = 58;
    public static final int opt_loopDeadCode = 59;
    public static final int opt_redundantBoolNeg = 60;
    public static final int opt_dataClean = 61;
    public static final int opt_constantBranch = 62;
    public static final int opt_constantArrOper = 63;
    public static final int opt_VarPropagation = 64;
    
    public static final String opt_dsc[] = {
        "I+0",				/*	 0	*/
        "L+0",				/*	 1	*/
        "F+0",				/*	 2	*/
        "D+0",				/*	 3	*/
        "0-I",				/*	 4	*/
        "L-x",				/*	 5	*/
        "0-F",				/*	 6	*/
        "0-D",				/*	 7	*/
        "I-0",				/*	 8	*/
        "L-0",				/*	 9	*/
        "F-0",				/*	 10	*/
        "D-0",				/*	 11	*/
        "Ix0",				/*	 12	*/
        "Lx0",				/*	 13	*/
        "Fx0",				/*	 14	*/
        "Dx0",				/*	 15	*/
        "Ix1",				/*	 16	*/
        "Lx1",				/*	 17	*/
        "Fx1",				/*	 18	*/
        "Dx1",				/*	 19	*/
        "I/1",				/*	 20	*/
        "L/1",				/*	 21	*/
        "F/1",				/*	 22	*/
        "D/1",				/*	 23	*/
        "Ix2",				/*	 24	*/
        "Lx2",				/*	 25	*/
        "Fx2",				/*	 26	*/
        "Dx2",				/*	 27	*/
        "Ix(2^p)",			/*	 28	*/
        "Lx(2^p)",			/*	 29	*/
        "I/(2^p)",			/*	 30	*/
        "L/(2^p)",			/*	 31	*/
        "F/(2^p)",			/*	 32	*/
        "D/(2^p)",			/*	 33	*/
        "I%(2^p)",			/*	 34	*/
        "L%(2^p)",	/* 35 */
        "I&0",	/*	 36	*/
        "L&0",	/*	 37	*/
        "I|0",	/*	 38	*/
        "L|0",	/*	 39	*/
        "I^0",	/*	 40	*/
        "L^0",	/*	 41	*/
        "I&(-1)",	/*	 42	*/
        "L&(-1)",	/*	 43	*/
        "I|(-1)",	/*	 44	*/
        "L|(-1)",	/*	 45	*/
        "iadd_to_iinc",	/*	 46	*/
        "iconst_insFolding",	/*	 47	*/
        "iload_insFolding",	/*	 48	*/
        "imul_transformation",	/*	 49	*/
        "redundantGoto",	/*	 50	*/
        "removeDeadCode",	/*	 51	*/
        "removeSTCode",	/*	 52	*/
        "redundantStore",	/*	 53	*/
        "copyPropogation",	/*	 54	*/
        "outCopyPropogation",	/*	 55	*/
        "globalCopyPropogation",	/* 56	*/
        "globalCodeMoving",	/*	 57	*/
        "direct_store_to_load",	/*	 58	*/
        "loopDeadCode",	/*	 59	*/
        "redundantBoolNeg",	/*	 60	*/
        "dataClean",	/*	 61	*/        
        "constantBranch",         /*    62 */
        "constantArrOper",         /*   63  */    
        "varPropagation"         /*   64  */
    };
    
	/**
	 * optFlag records whether addOpt was called since the last cleanOptFlag. allOpt counts per
	 * kind and is sized to opt_dsc, while numberOpt counts all kinds together.
	 */
	public static boolean optFlag = false;
	public static int allOpt[] = new int[opt_dsc.length];
	public static int numberOpt = 0;
	private static CGraph cfGraph = null;
	private static String oldVCGFile = "oldCFG.vcg";

    /**
     * Resets the static counters, so any new instance discards counts collected so far.
     */
    public OptimizationInfo() {
        for (int i=0; i<allOpt.length; i++)
            allOpt[i] = 0;
        numberOpt = 0;
    }

	/**
	 * Starts a new round of change tracking and remembers the graph the round applies to.
	 */
	public static final void cleanOptFlag( CGraph cfg ) {
		optFlag = false;
		cfGraph = cfg;
	}

    /**
     * An opt outside 0 to 64 throws ArrayIndexOutOfBoundsException before numberOpt or optFlag
     * change.
     */
    public static final void addOpt( int opt ) {
        allOpt[opt]++;
        numberOpt++;
        optFlag = true;

        if (BCO.m_options.OPTINF) {
            BCOOut.println("_" + opt_dsc[opt] + "_");
        }
    }
    
    public static final void viewOpt() {
        if (BCO.m_options.OPTINF == false)
            return;
        if (optFlag && cfGraph != null) {
            return;
        }
    }

    /**
     * Prints nothing unless OPTINF is on and at least one optimization was recorded. Each line is
     * "#__name [count]", padded with spaces to 40 characters and then followed by str. Example:
     * "#__redundantGoto [3]" is 20 characters, so 20 spaces follow. A prefix of 40 or more
     * characters gets no padding.
     */
    public static final void printOpt(String str) {
        if (BCO.m_options.OPTINF == false)
            return;
        
        if (numberOpt == 0)
            return;
        for (int i=0; i<opt_dsc.length; i++) {
            String outstr = "#";
            int numOpt = allOpt[i];
            if (numOpt != 0) {
                outstr += "__" + opt_dsc[i] + " [" + numOpt + "]";
                BCOOut.print(outstr);
                int strlen = outstr.length();
                for (int j=0; j<40 - strlen; j++) 
                    BCOOut.print(" ");
                
                BCOOut.println(str);
            }
        }
    }
    
    /**
     * Labels the summary with the node's ConstLabel text, prefixed by "in ".
     */
    public static final void printOpt( Node node ) {
        if (!BCO.m_options.OPTINF)
            return;
        printOpt("in " + node.toString(ConstGraph.ConstLabel));
    }
}
