/*
 * Records a command and its block together with a growable, duplicate-free list of variable
 * numbers. A static Vector registered through init holds the shared records, and init must be
 * called before addParent. addParent returns the index of an existing record for the same command,
 * compared by reference, or appends a new record and returns its index.
 */
package Optimizations;

import CGraph.CNode;

import MelnoVia.CmdNode;

import java.util.Vector;

final class ParentOperation
{
    CNode block;
    CmdNode op;
    int vars[];
    int vars_size;
    
    private static final int INITIAL = 2;
	/**
	 * Shared registry set by init. addParent reads and appends to it, so every record index refers
	 * to a position in this Vector.
	 */
	private static Vector parents;
    
    ParentOperation( CNode block, CmdNode op ) {
        this.block = block;
        this.op = op;
        vars = new int[INITIAL];
        vars_size = 0;
    }
    
	static final void init( Vector parents ) {
		ParentOperation.parents = parents;
	}
	
    /**
     * Growth doubles the capacity, starting from INITIAL: 2, 4, 8 and so on.
     */
    private final void doubleVarsCapacity() {
        int size = vars.length;
        int[] new_vars = new int[size * 2];
        for (int i=0; i<size; i++)
            new_vars[i] = vars[i];
        vars = new_vars;
    }
    
    /**
     * The returned index is the new record's position, because size was read before appending.
     */
    static final int addParent( CNode block, CmdNode op ) {
        ParentOperation parent_op;
        int size = parents.size();
        for (int i=0; i<size; i++) {
            parent_op = (ParentOperation)(parents.elementAt(i));
            if (parent_op.op == op)
                return i;
        }
        // not found, add new
        parents.addElement(new ParentOperation(block, op));
        return size;
    }
    
    /**
     * Duplicates are skipped by a linear scan, and the array grows only when every slot is filled.
     */
    final void addVar( int var ) {
        int size = vars_size;
        for (int i=0; i<size; i++)
            if (vars[i] == var)
                return;
        if (vars_size == vars.length)
            doubleVarsCapacity();
        vars[vars_size++] = var;
    }
}
