/*
 * Walks every block of a CGraph, builds an Expression for each operation node and numbers the
 * nodes so that equal expressions share one id. Per block, expr_first and expr_last bound the
 * slice of the returned array that holds that block's expressions. Store and call nodes are passed
 * over.
 */
package RalvoTec;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.CmdNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import java.util.Vector;

public class ExpressionVector extends CSGraphWalk {
    /**
     * One Expression per visited operation node in visit order, duplicates included, so an entry's
     * index equals the counter value when it was added.
     */
    private Vector exprs;
    /**
     * Static and shared by all instances; each constructor replaces it, and calculateExpressions
     * only appends, so it holds Long(k) for every id k issued so far.
     */
    public static Vector ids;
    private int counter;
    /**
     * Next unused id; reset to 0 for each graph, so ids run 0, 1, 2, … per call.
     */
    private int next_id;

    ExpressionVector() {
	exprs = new Vector();
	ids = new Vector();
    }

    final Expression[] calculateExpressions(CGraph cgraph) {
	exprs.removeAllElements();
	next_id = 0;
	counter = 0;
	Node cgraph_begin = cgraph.nodeBegin();
	Node cgraph_end = cgraph.nodeEnd();
	DuplexList iterator = cgraph_begin;
	// The out edges of the begin node form a ring, so the walk stops when it returns to
	// cgraph_begin.
	while((iterator=iterator.OutNext) != cgraph_begin) {
	    Node node = ((Edge)iterator).getTo();
	    if(node == cgraph_end) { continue; }
	    CNode cnode = (CNode)node;
	    // The block's expressions end up in res[expr_first] through res[expr_last - 1]; a block
	    // with no operations gets expr_first == expr_last.
	    cnode.expr_first = counter;
	    walkMelnoVia(cnode.melnovia);
	    cnode.expr_last = counter;
	}
	// Adds entries only for ids not yet present, e.g. ids.size() 3 and next_id 5 add Long(3) and
	// Long(4).
	for(int i=ids.size(); i<next_id; i++) {
	    ids.addElement(new Long(i));
	}
	Expression[] res = new Expression[exprs.size()];
	exprs.copyInto(res);
	return res;
    }
    
    public void doWithOperationNode(Node node) {
	CmdNode cmd_node = (CmdNode)node;
	Expression expr = new Expression(cmd_node);
	int size = exprs.size();
	int i = 0;
	// Linear search, so the first earlier equal expression wins and a graph of n operations costs
	// about n²/2 comparisons.
	for( ; i < size; i++) {
	    if(expr.equals(exprs.elementAt(i))) {
		break;
	    }
	}
	// Counted for duplicates too, keeping counter equal to the index of the entry added below.
	counter++;
	if(i == size) {
	    cmd_node.id = next_id++;
	} else {
	    // A repeat copies the first match's id: if a+b was given id 2, a later b+a also gets id 2
	    // and next_id does not advance.
	    cmd_node.id = ((Expression)exprs.elementAt(i)).parent.id;
	}
	// Duplicates are stored as well so each block's expr_first..expr_last range stays aligned with
	// the array.
	exprs.addElement(expr);
    }
    public void doWithLocalStoreNode(Node node) {}
    public void doWithStaticStoreNode(Node node) {}
    public void doWithDynamicStoreNode(Node node) {}
    public void doWithCallNode(Node node) {}
}
