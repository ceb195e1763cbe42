package CGraph;

import Graph.ConstGraph;

/*! CEdge constants ****************************************************/
public interface ConstCGraph extends ConstGraph
{  // types of control flow edges
   // If one plans to write edge from A to B and it is neccessary 
   // to know it this edge is JUMP or FAIL, use this variable 
   // (JumpControlEdge)
   public static final int JumpControlEdge = 1;
   public static final int FailControlEdge = 2;
   /**
    * The kind values are distinct bits and are stored in the edge format.
    */
   public static final int ExceptionControlEdge = 8;
   // types of control flow edges
   public static final int StraightTypeEdge = 1;
   public static final int BackTypeEdge     = 2;
   // options for toString(how,value)
   public static final int ConstPrint           = 0;
   /**
    * Selects VCG output with dataflow node names in CEdge.toString.
    */
   public static final int ConstGenMelnoVia      = 1;
   public static final int ConstGenStoreCollection = 2;
}
