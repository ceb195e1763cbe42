/*
 * Merges copy-propagation facts from a control-flow node's predecessors into its cp_in, then
 * derives cp_out through cp_genkill, as one step of an iterative dataflow pass. A slot holds null
 * for no information, its own array for "not found", or a value. The state is static and shared:
 * reset and setLength must run before doWith, and changed reports afterwards whether any cp_out
 * slot moved.
 */
package Optimizations;

import CGraph.CNode;
import CGraph.ConstCGraph;

import Graph.DuplexList;
import Graph.Edge;

import Utils.Action;

//==============================================================================
class PropagateAction implements Action, ConstCGraph {

	private static boolean change;
	private static int length;

	static final void reset(){
		change = false;
	}
	static final boolean changed(){
		return change;
	}
	static final void setLength(int length){
		PropagateAction.length = length;
	}

	//-------------------------------------------------------------------------
	public final void doWith(Object obj) {
		CNode cnode = (CNode)obj;
		// InNext equals InPrev when the node has at most one in-edge, so there is nothing to
		// merge.
		if( cnode.InNext == cnode.InPrev )//for it no copy propagation information is needed  
			return;
		Edge special = cnode.getInEdge(SpecialEdge);
		if( special == null )
			return;
		Object[] cp_in = cnode.cp_in;
		Object[] cp_genkill = cnode.cp_genkill;
		DuplexList iterator = cnode.InPrev;

		if( iterator == special)
			iterator = iterator.InPrev;
		// A slot pointing to its own array means "not found"
		// After that in will be propagated to out
		Object[] cp_out = ((CNode)(((Edge)iterator).getFrom())).cp_out; // first non-control edge
		for(int i = 0; i < length; i++){
			Object value = cp_out[i];
			// Each array marks "not found" with itself, so the marker is rewritten to cp_in's own
			// reference when copied.
			if( value == cp_out )
				cp_in[i] = cp_in;
			else
				cp_in[i] = cp_out[i];
		}
		while( ( iterator = iterator.InPrev ) != cnode ){
			if( iterator == special)
				continue;
			cp_out = ((CNode)(((Edge)iterator).getFrom())).cp_out;
			for(int i = 0; i < length; i++){
				Object outValue = cp_out[i];
				if( outValue == null )
					continue;
				if( outValue == cp_out )
					cp_in[i] = cp_in;
				else{
					Object inValue = cp_in[i];
					if( inValue == cp_in )
						continue;
					if( inValue == null )
						cp_in[i] = outValue;
					else if( !outValue.equals(inValue) )
						cp_in[i] = cp_in;
				}
			}
			
		}
// cp_out = NOT_FOUND, IF in_value is NOT_FOUND 
		cp_out = cnode.cp_out;
		for(int i = 0; i < length; i++){
			Object prev_out = cp_out[i];
			Object value = cp_genkill[i];
			// A null cp_genkill slot passes cp_in through, while a self-marker kills the value.
			if( value == null ){
				Object o_in = cp_in[i];
				if( o_in == cp_in )
					cp_out[i] = cp_out;
				else
					cp_out[i] = o_in;
			}else if (value == cp_genkill )
				cp_out[i] = cp_out;
			else
				cp_out[i] = value;
			Object new_out = cp_out[i];
			if ((prev_out == null && new_out != null) ||
					prev_out != null && !prev_out.equals(new_out) )
				change = true;
		} // for(..)
	}//doWith
}
