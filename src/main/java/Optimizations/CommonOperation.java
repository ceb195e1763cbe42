package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import RalvoTec.Expression;

import MelnoVia.CmdNode;

import Graph.DuplexList;
import Graph.Edge;

import com.sun.javawand.classfile.ClassFile;

import java.util.Vector;

/**
 * One repeated operation op found in block, with indices into the shared parents vector and its
 * chosen local, var; init must run before resolveParents or resolveVar.
 */
final class CommonOperation implements ConstCGraph {

  private final static int INITIAL = 2;

  CNode block;
  CmdNode op;

  int[] parents_index;
  int parents_size;

  int var;

  //****************************************************************************

  private static ClassFile cf;
  private static CGraph cgraph;
  private static int base_var;

  private static Expression[] exprs;

  static Vector commons, commons2, parents;

  private static int[] var_counters = new int[INITIAL];
  private static int max_var;

  //****************************************************************************

  CommonOperation(CNode block, CmdNode op) {
    this.block = block;
    this.op = op;
  }

  static final void init(final ClassFile cf,
                         final CGraph cgraph,
                         final Expression[] exprs,
                         final Vector commons,
                         final Vector parents) {
    CommonOperation.cf = cf;
    CommonOperation.cgraph = cgraph;
    CommonOperation.exprs = exprs;
    CommonOperation.commons = commons;
    CommonOperation.parents = parents;
    
    // var holds an offset from the local count at init time, and new locals are taken relative to
    // this base.
    base_var = cgraph.sizeLocal();
  }

  //****************************************************************************

  private final void addParentsCapacity(final int add_size) {
    final int new_size = parents_size + add_size;
    if (new_size <= parents_index.length) return;

    // This grows only when needed, with 2 spare slots; a size of 2 plus 1 more gives a length of
    // 5, and only used entries are copied.
    final int[] new_parents_index = new int[new_size + 2];
    for (int i = 0; i < parents_size; i++) new_parents_index[i] = parents_index[i];

    parents_index = new_parents_index;
  }

  private static final void addVarCountersCapacity(final int new_max_var) {
    final int new_size = new_max_var + 2;
    if (new_size > var_counters.length) {
      final int[] new_var_counters = new int[new_size];
      // Only entries below the old max_var are counted ones; the loop after this zeroes slots up
      // to the new limit, because the reused array may hold counts from an earlier resolveVar.
      for (int i = 0; i < max_var; i++) new_var_counters[i] = var_counters[i];
      var_counters = new_var_counters;
    }

    for (int i = max_var; i < new_max_var; i++) var_counters[i] = 0;
    max_var = new_max_var;
  }

  /**
   * This keeps indices unique with a linear scan; callers must reserve capacity first.
   */
  private final void addIndex(final int index) {
    for (int i = 0; i < parents_size; i++) if (parents_index[i] == index) return;
    parents_index[parents_size++] = index;
  }

  //****************************************************************************

  private final void searchThrough(final CNode cnode, final int id, final int stop_color) {
    // A colour at or above stop_color marks a block already visited in this search.
    if (cnode.color >= stop_color) return;
    cnode.color = stop_color;

    final int first = cnode.expr_first, last = cnode.expr_last;
    // Expressions are scanned from last to first, so the nearest earlier occurrence wins; reaching
    // op itself ends this path.
    exprs:
    for (int i = last - 1; i >= first; i--) {
      // find this command in this block
      final CmdNode operation = exprs[i].parent;

      // search is hitted block first parent
      if (operation == op) return;

      // search is hitted another parent
      if (id == operation.id) {
        // checks this parent in "commons" list
        int size = commons.size();
        for (int j = 0; j < size; j++) {
          final CommonOperation common_op = (CommonOperation)commons.elementAt(j);
          // One never resolved is resolved lazily before its parents are merged. One still being
          // resolved (a loop leads back to it), or left without parents, is passed through to
          // the predecessors, as in commons2.
          if (common_op.op == operation) {
            // if this parent has no childs relation then resolve its now
            if (common_op.parents_index == null) resolveParents(j);
            if (common_op.parents_size == 0) break exprs;

            // move parents to this operation parents
            final int move_size = common_op.parents_size;
            addParentsCapacity(move_size);
            for (int k = 0; k < move_size; k++) addIndex(common_op.parents_index[k]);

            return; //------------------------->>>>>
          }
        }

        // checks this parent in "commons2" list
        size = commons2.size();
        // An operation in commons2 is passed through, and the search continues into its
        // predecessors.
        for (int j = 0; j < size; j++) {
          final CmdNode node = (CmdNode)commons2.elementAt(j);
          if (node == operation) {
            // continue search in parent block
            for (DuplexList iterator = cnode; (iterator = iterator.InPrev) != cnode; ) {
              final Edge edge = (Edge)iterator;
              // Edges of format 4 are never followed back.
              if (edge.hasFormat(SpecialEdge)) continue;
              searchThrough((CNode)edge.getFrom(), id, stop_color);
            }
            return; //------------------------->>>>>
          }
        }

        // parent not found in all parent lists
        addParentsCapacity(1);
        // An occurrence found in no list is registered as a new ParentOperation.
        addIndex(ParentOperation.addParent(cnode, operation));
        return ;  //------------------------->>>>>
      }
    }

    // continue search in parent block
    for (DuplexList iterator = cnode; (iterator = iterator.InPrev) != cnode; ) {
      final Edge edge = (Edge)iterator;
      if (edge.hasFormat(SpecialEdge)) continue;
      searchThrough((CNode)edge.getFrom(), id, stop_color);
    }
  }

  //****************************************************************************
  // Collects the parent operations of the common operation at index i
  // by searching backwards through the predecessor blocks.
  //****************************************************************************

  static final void resolveParents(final int i) {
    final CommonOperation common_op = (CommonOperation)commons.elementAt(i);

    common_op.parents_index = new int[INITIAL];
    common_op.parents_size = 0;

    final CNode block = common_op.block;
    for (DuplexList iterator = block; (iterator = iterator.InPrev) != block; ) {
      final Edge edge = (Edge)iterator;
      if (edge.hasFormat(SpecialEdge)) continue;
      // A fresh colour per resolve means blocks visited in earlier searches are scanned again.
      common_op.searchThrough((CNode)edge.getFrom(), common_op.op.id, cgraph.getFreeColor());
    }
  }

  //****************************************************************************
  // Chooses the local variable for the common operation at index i:
  // the one most used by its parents, or a newly allocated local.
  //****************************************************************************

  static final void resolveVar(final int i) {
    final CommonOperation common_op = (CommonOperation)commons.elementAt(i);

    // var_counters[n] counts how many parents already use local n; for example, parent vars {1,3}
    // and {3} give 3 the highest count.
    max_var = 0;
    final int size = common_op.parents_size;
    for (int j = 0; j < size; j++) {
      final ParentOperation parent_op = (ParentOperation)parents.elementAt(common_op.parents_index[j]);
      final int vars_size = parent_op.vars_size;
      for (int k = 0; k < vars_size; k++) {
        final int n = parent_op.vars[k];
        if (max_var <= n) addVarCountersCapacity(n+1);
        var_counters[n] ++;
      }
    }

    if (max_var > 0) {
      // pick the most frequent var
      int max = 0;
      // A strict greater-than means ties go to the lowest local index.
      for (int j = 0; j < max_var; j++)
        if (var_counters[j] > max) {
          max = var_counters[j];
          common_op.var = j;
        }
    } else {
      final int opcode = common_op.op.storeFor();
      // lstore and dstore need two local slots
      if (opcode == 55 || opcode == 57) {
        // JVM opcodes 55 (lstore) and 57 (dstore) store two-slot values, so two locals are
        // reserved.
        common_op.var = cgraph.getNewLocal(2) - base_var;
      } else {
        common_op.var = cgraph.getNewLocal(1) - base_var;
      }
    }

    // Every parent records the chosen local so later common operations can count it.
    for (int j = 0; j < size; j++) {
      final ParentOperation parent_op = (ParentOperation)parents.elementAt(common_op.parents_index[j]);
      parent_op.addVar(common_op.var);
    }
  }
}
