package RalvoTec;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Utils.Action;
import Utils.BitSet;

/**
 * Expression vector is created by method "calculateExpressions". Then in-out sets of
 * each node is calculated by method "calculateSets". This calculations are made by
 * iterating through the all C graph. <P>
 * For each node there is in-out sets according to the expression vector. Each element
 * of this sets correspond to the expression of the latter.<P>
 * Let <tt>nodeN</tt> be the current node and it have N predecessors. Let <tt>pred_0...pred_N</tt>
 * be list of this predecessors. Then
 * <UL>
 * <LI>If <tt>nodeN</tt> is an entry node then
     <tt>nodeN.e_in=0;<br>
     nodeN.e_out= all set exept nodeN.e_kill</tt>
 * <LI>Else
     <tt>nodeN.e_in=pred_0.e_out &amp; pred_1.e_out &amp;... pred_N.e_out<br><br>
     nodeN.e_out= (nodeN.e_in &amp; ~nodeN.e_kill) | nodeN.e_gen;<br></tt>
 * </UL>
 */

public class AvailableExpressions implements Action, ConstCGraph {
	private static ExpressionVector expressions=new ExpressionVector();
	private static SetsGenerator generator = new SetsGenerator();
	private static BitSet new_out;
	private static boolean change;
	
	
	public AvailableExpressions() {
	}
	
	/**
	 * Skips nodes without a format-4 in-edge. For the rest, e_in is the intersection of e_out over
	 * all other in-edges, starting from all ones.
	 */
	public void doWith(Object obj) {
		CNode cnode = (CNode)obj;
		if(cnode.getInEdge(SpecialEdge) == null)
			return ;
		BitSet e_in = cnode.e_in;
		e_in.set();
		DuplexList iterator  = cnode;
		while((iterator = iterator.InPrev) != cnode) {
			Edge edge = (Edge)iterator;
			if(edge.hasFormat(SpecialEdge))
				continue;
			e_in.and(((CNode)(edge.getFrom())).e_out);
		}
		new_out.copy(e_in);
		new_out.sub(cnode.e_kill);
		new_out.or(cnode.e_gen);
		// Only a real change in e_out sets change, which ends the fixpoint loop once nothing
		// moves.
		if(!new_out.equals(cnode.e_out)) {
			cnode.e_out.copy(new_out);
			change = true;
		}
	}
	
        /** Returns an array of expressions occuring in the C graph. */
  	public final Expression[] runCGraph(CGraph cgraph) {
      	Expression result[] = expressions.calculateExpressions(cgraph);
        generator.calculateSets(cgraph, result);
        Node entry = cgraph.nodeBegin();
        Node end = cgraph.nodeEnd();
        
		int size = result.length;
		
        DuplexList iterator = entry;
        // Entry successors reached by a format-4 edge start with everything available except
        // e_kill. Other entry successors start with e_gen.
        while((iterator = iterator.OutNext) != entry) {
        	Edge edge = (Edge) iterator;
            if(edge.hasFormat(SpecialEdge)) {
            	Node node = edge.getTo();
            	if(node == end)
            		continue;
            	CNode cnode = (CNode) node;
        		cnode.e_in = new BitSet(size);
        		BitSet e_out = new BitSet(size);
        		e_out.set();
        		e_out.sub(cnode.e_kill);
        		cnode.e_out = e_out;
            } else {
            	CNode cnode = (CNode) edge.getTo();
            	cnode.e_in = new BitSet(size);
            	cnode.e_out = (BitSet)(cnode.e_gen.clone());
            }
        }
    	// All state here is static and shared, so one runCGraph must finish before another starts.
    	new_out = new BitSet(size);
        change = true;
		while(change) {
			change = false;
			cgraph.forEachNode(this);
		}
        return result;
  	}	
}
