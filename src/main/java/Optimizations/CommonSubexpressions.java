/*
 * Removes repeated computations from a method's dataflow graph, first inside each block and then
 * across blocks. runMelnoVia walks one block's memory chain: it merges repeated local and static
 * loads, then merges equal operations, array loads and field loads that consume the same operand.
 * runBasicBlocks applies runMelnoVia to each block linked from the graph's begin node. runCGraph
 * then runs available-expressions analysis, stores each parent operation's value into a new local
 * after the existing ones, and replaces each common operation with a load of that local. Both
 * paths finish with makeRightOrder, and all state is static, so calls must not overlap.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import RalvoTec.AvailableExpressions;
import RalvoTec.Expression;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import com.sun.javawand.classfile.ClassFile;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Edge-format constants such as SingleDataEdge come from ConstMelnoVia; every member is static.
 */
public final class CommonSubexpressions implements ConstMelnoVia
{
  /**
   * Block graph that resolveCommonOperand and deleteExpression edit; set by runMelnoVia and
   * reassigned for each common operation in runCGraph.
   */
  private static MelnoVia melnovia;
  /**
   * Number of merges in the latest runMelnoVia call: merged static loads and merged operations are
   * counted, while merged local-variable loads in the first pass are not.
   */
  private static int eliminated;
  /**
   * Maps a key from positives or negatives to the first load of that variable still valid on the
   * memory chain; cleared at the start of each block.
   */
  private static Hashtable loads = new Hashtable();
  /**
   * Cached Integer keys for local variables, with key i for index i, grown on demand.
   */
  private static Vector positives = new Vector();
  /**
   * Keys for static fields: index i maps to -i-1, e.g. index 0 to -1 and index 2 to -3, so they
   * never equal a local key in loads.
   */
  private static Vector negatives = new Vector();
  private static AvailableExpressions availableExpressions = new AvailableExpressions();
  private static CommonsEliminator generator = new CommonsEliminator();

  /**
   * CommonOperation entries built from generator.commons, one per distinct operation.
   */
  private static Vector commons = new Vector();
  /**
   * ParentOperation list handed to CommonOperation.init; each entry later gets stores into new
   * locals.
   */
  private static Vector parents = new Vector();

  /**
   * Tells whether opcode, met on the memory chain between two equal loads, may change what load
   * reads. A call kills every field and array load. A typed array load is otherwise killed only by
   * the store of the same element type. Any putfield form kills any getfield form. arraylength is
   * never killed. An unknown load opcode throws.
   */
  private static final boolean killsDynamicLoad( int opcode, int load )
  {
    if ( Opcode.isCall(opcode) && load != 0xBE )
      return true;
    switch ( load )
      {
      case 0xBE:   // arraylength
	return false;
      case 0x2E:   // iaload
	return (opcode == 0x4F);    // iastore
      case 0x2F:   // laload
	return (opcode == 0x50);    // lastore
      case 0x30:   // faload
	return (opcode == 0x51);    // fastore
      case 0x31:   // daload
	return (opcode == 0x52);    // dastore
      case 0x32:   // aaload
	return (opcode == 0x53);    // aastore
      case 0x33:   // baload
	return (opcode == 0x54);    // bastore
      case 0x34:   // caload
	return (opcode == 0x55);    // castore
      case 0x35:   // saload
	return (opcode == 0x56);    // sastore
      case 0xB4:   // getfield
      case 0xCE:   // getfield_quick
      case 0xD0:   // getfield2_quick
      case 0xE3:   // getfield_quick_w
	switch ( opcode )
	  {
	  case 0xB5:   // putfield
	  case 0xCF:   // putfield_quick
	  case 0xD1:   // putfield2_quick
	  case 0xE4:   // putfield_quick_w
            return true;
	  default:
	    return false;
	  }
      default:
	throw new OptimizerException("Unknown dynamic load opcode: "+load+".");
      }
  }

  /**
   * Keeps the block's control operation ordered after its last memory command by moving or adding
   * an order edge that starts at that command. Returns early on an empty chain, a final call or a
   * block with no control operation.
   */
  private static final void makeRightOrder( MelnoVia melnovia )
  {
    Node melnovia_end = melnovia.nodeEnd();
    // The memory edge into the end node comes from the last command of the chain.
    Node node = melnovia_end.getInEdge(64/*memory*/).getFrom();
    if ( node == melnovia.nodeBegin() )
      return;

    int opcode = ((CmdNode)node).opcode;
    if ( Opcode.isCall(opcode) )
      return;

    Node control = null;
    DuplexList iterator;
    // Scans the end node's in-edges backward for the first source that is a command with Control
    // value 1.
    for ( iterator = melnovia_end; (iterator = iterator.InPrev) != melnovia_end; )
      {
	control = ((Edge)iterator).getFrom();
	if ( control instanceof CmdNode && Opcode.Control(((CmdNode)control).opcode)==1 )
	  break;
      }

    // No control operation found.
    if ( iterator == melnovia_end )
      return;

    // Only the first order edge, scanning from the last, whose source is a command is examined;
    // the method returns after it whether or not that source was a store.
    for ( iterator = control; (iterator = iterator.InPrev) != control; )
      {
	Edge order = (Edge)iterator;

	if ( !order.hasFormat(16/*order*/) )
	  continue;

	Node prev = order.getFrom();
	if ( prev instanceof CmdNode )
	  {
	    int prev_op = ((CmdNode)prev).opcode;
	    if ( (Opcode.isLocalStore(prev_op)||Opcode.isGlobalStore(prev_op) )
		 && prev != node )
	      melnovia.reconnectFrom(order, node);
	    return;
	  }
      }

    // Reached only when no command has an order edge into control, so the last command gets one if
    // it is a store.
    if ( Opcode.isLocalStore(opcode)||Opcode.isGlobalStore(opcode) )
      melnovia.connect(node, control, 16/*order*/);
  }

  /**
   * Constants match by value, since equal constants may be separate nodes; other operands match
   * only as the same node. A constant never matches a non-constant.
   */
  private static final boolean areOperandsEqual( Node op1, Node op2 )
  {
    boolean isOp1Const = op1 instanceof ConstNode;
    if ( isOp1Const != op2 instanceof ConstNode )
      return false;
    else
      if ( isOp1Const )
	return (((ConstNode)op1).value.equals(((ConstNode)op2).value));
      else
	return (op1 == op2);
  }

  /**
   * For each pair of foldable operations, array loads or field loads with the same opcode reading
   * node, moves the later one's consumers to the kept one and deletes it. If anything merged, it
   * recurses into every data consumer, because consumers of a merged operation may now share an
   * operand.
   */
  private static final void resolveCommonOperand( Node node )
  {
    boolean noCommons = true;

    l1:
    for ( DuplexList iterator1 = node; iterator1.OutNext != node; )
      {
	Edge edge1 = (Edge)iterator1.OutNext;

	if ( edge1.hasFormat(SingleDataEdge)||edge1.hasFormat(DoubleDataEdge) )
	  {
	    CmdNode operation1 = (CmdNode)edge1.getTo();
	    int opcode = operation1.opcode;
	    boolean isArrayLoad = Opcode.isArrayLoad(opcode);
	    boolean isDynamicLoad = Opcode.isDynamicLoad(opcode);

	    if ( !Opcode.isFoldable(opcode) && !isArrayLoad && !isDynamicLoad )
	      {
		iterator1 = edge1;
		continue;
	      }

	    // Starts at edge1 itself, so pairs are only compared forward; the operation1 != operation2
	    // test skips the self pair.
	    l2:
	    for ( DuplexList iterator2 = iterator1; iterator2.OutNext != node; )
	      {
		Edge edge2 = (Edge)iterator2.OutNext;

		if ( edge2.hasFormat(SingleDataEdge)||edge2.hasFormat(DoubleDataEdge) )
		  {
		    CmdNode operation2 = (CmdNode)edge2.getTo();
		    if ( operation1 != operation2 && opcode == operation2.opcode )
		      {
			if ( Opcode.isBinary(opcode) )
			  {
			    Node op11, op12, op21, op22;

			    // Operand position comes from which in-edge holds node: if edge1 is the
			    // operation's last in-edge, node is op11 and the other operand comes from the edge
			    // before it.
			    if ( edge1 == operation1.InPrev )
			      {
				op11 = node;
				op12 = ((Edge)edge1.InPrev).getFrom();
			      }
			    else
			      {
				op11 = ((Edge)edge1.InNext).getFrom();
				op12 = node;
			      }

			    if ( edge2 == operation2.InPrev )
			      {
				op21 = node;
				op22 = ((Edge)edge2.InPrev).getFrom();
			      }
			    else
			      {
				op21 = ((Edge)edge2.InNext).getFrom();
				op22 = node;
			      }

			    // Skips the pair unless the operands match in order or, for a commutative opcode,
			    // crossed; e.g. a+b and b+a merge only when the opcode is commutative.
			    if ( !(areOperandsEqual(op11, op21)
				   && areOperandsEqual(op12, op22))
				 && !(Opcode.isCommutative(opcode)
				      && (areOperandsEqual(op11, op22)
					  && areOperandsEqual(op12, op21))) )
			      {
				iterator2 = edge2;
				continue;
			      }
			  }

			// Field loads must also agree on add_opcode1, the operand of the field instruction.
			if ( isDynamicLoad
			     && ((Cmd1Node)operation1).add_opcode1 !=
			     ((Cmd1Node)operation2).add_opcode1 )
			  {
			    iterator2 = edge2;
			    continue;
			  }

			int op1id = operation1.id;
			int op2id = operation2.id;
			boolean hardMerge = false;
			if ( isArrayLoad||isDynamicLoad )
			  {
			    CmdNode iterator;
			    // Ids from the first pass give chain order, and the earlier load is kept. If the
			    // earlier one is operation2, the two are swapped and hardMerge records that
			    // edge1's operation will be deleted.
			    if ( op1id < op2id )
			      iterator = operation1;
			    else
			      {
				iterator = operation2;
				operation2 = operation1;
				operation1 = iterator;
				hardMerge = true;
			      }
			    // Walks the memory chain from the kept load to the other one. Any command that
			    // killsDynamicLoad reports cancels the merge, and the swap is undone so operation1
			    // is again edge1's consumer.
			    while ((iterator = (CmdNode)iterator.getOutEdge(64/*memory*/).getTo()) != operation2)
			      {
				if ( killsDynamicLoad(iterator.opcode, opcode) )
				  {
				    if ( hardMerge )
				      operation1 = operation2;

				    iterator2 = edge2;
				    continue l2;
				  }
			      }

			    Edge outEdge = operation2.getOutEdge(64/*memory*/);
			    // The removed load is unlinked from the memory chain by joining its predecessor to
			    // its successor.
			    melnovia.reconnectTo(operation2.getInEdge(64/*memory*/), outEdge.getTo());
			    melnovia.disconnect(outEdge);
			  }

			while ( operation2.OutNext != operation2 )
			  melnovia.reconnectFrom((Edge)operation2.OutNext, operation1);

			melnovia.deleteNode(operation2);
			eliminated++;
			noCommons = false;

			// edge1 was deleted with its operation, so the outer loop resumes from iterator1,
			// whose next edge is now the following one. Otherwise edge2 was deleted, and the inner
			// loop continues from iterator2.
			if ( hardMerge )
			  continue l1;
			continue;
		      }
		  }
		iterator2 = edge2;
	      }
	  }
	iterator1 = edge1;
      }

    if ( noCommons )
      return;

    for ( DuplexList iterator = node; (iterator = iterator.OutNext) != node; )
      {
	Edge edge = (Edge)iterator;
	if ( edge.hasFormat(SingleDataEdge)||edge.hasFormat(DoubleDataEdge) )
	  resolveCommonOperand(edge.getTo());
      }
  }

  /**
   * Finds the memory edge after which a command using op's value sits. For a non-foldable command
   * other than newarray, anewarray and multianewarray, that is its own outgoing memory edge;
   * otherwise the first data consumer is followed recursively. Returns null when a consumer chain
   * ends without one.
   */
  private static final Edge getDownMemoryEdge( Node node )
  {
    int opcode = ((CmdNode)node).opcode;

    if ( !Opcode.isFoldable(opcode)
	 && opcode != 188    // newarray
	 && opcode != 189    // anewarray
	 && opcode != 197 )  // multianewarray
      return node.getOutEdge(64/*memory*/);

    Edge edge;
    for ( DuplexList iterator = node; (iterator = iterator.OutNext) != node; )
      {
	edge = (Edge)iterator;
	if ( edge.hasFormat(SingleDataEdge)||edge.hasFormat(DoubleDataEdge) )
	  return getDownMemoryEdge(edge.getTo());
      }

    return null;
  }

  /**
   * Finds the incoming memory edge of the first non-foldable command feeding an expression,
   * searching the last operand and then the one before it and recursing through foldable
   * operations. Constants give null.
   */
  private static final Edge getUpMemoryEdge( Node node )
  {
    if ( node instanceof ConstNode )
      return null;

    if ( !Opcode.isFoldable(((CmdNode)node).opcode) )
      return node.getInEdge(64/*memory*/);

    DuplexList inEdge = node.InPrev;
    Edge edge = getUpMemoryEdge(((Edge)inEdge).getFrom());
    if ( edge != null )
      return edge;

    return getUpMemoryEdge(((Edge)inEdge.InPrev).getFrom());
  }

  /**
   * Removes edge and then, if its source has no data consumers left, deletes the source. Local and
   * static loads are also unlinked from the memory chain; for array loads, field loads and other
   * commands, operand edges are deleted recursively, so an unused expression tree goes away.
   */
  private static final void deleteExpression( Edge edge )
  {
    Node node = edge.getFrom();
    melnovia.disconnect(edge);

    if ( node instanceof ConstNode )
      {
	Edge outEdge1 = node.getOutEdge(SingleDataEdge);
	Edge outEdge2 = node.getOutEdge(DoubleDataEdge);

	if ( outEdge1 == null && outEdge2 == null )
	  melnovia.deleteNode(node);

	return;
      }

    int opcode = ((CmdNode)node).opcode;

    if ( Opcode.isLocalLoad(opcode) || Opcode.isStaticLoad(opcode) )
      {
	Edge outEdge1 = node.getOutEdge(SingleDataEdge);
	Edge outEdge2 = node.getOutEdge(DoubleDataEdge);

	if ( outEdge1 == null && outEdge2 == null )
	  {
	    melnovia.reconnectTo(node.getInEdge(64/*memory*/),
				node.getOutEdge(64/*memory*/).getTo());
	    melnovia.deleteNode(node);
	  }

	return;
      }
    else if ( Opcode.isArrayLoad(opcode) || Opcode.isDynamicLoad(opcode) )
      {
	Edge outEdge1 = node.getOutEdge(SingleDataEdge);
	Edge outEdge2 = node.getOutEdge(DoubleDataEdge);

	if ( outEdge1 == null && outEdge2 == null )
	  {
	    melnovia.reconnectTo(node.getInEdge(64/*memory*/),
				node.getOutEdge(64/*memory*/).getTo());
	    // Walks in-edges from the last: a data edge is removed by the recursive call, so the
	    // iterator stays put, while other edges are stepped over.
	    for ( DuplexList iterator = node; iterator.InPrev != node; )
	      {
		edge = ((Edge)iterator.InPrev);
		if ( edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge) )
		  deleteExpression((Edge)node.InPrev);
		else
		  iterator = edge;
	      }
	    melnovia.deleteNode(node);
	  }

	return;
      }
    else
      {
        Edge outEdge1 = node.getOutEdge(SingleDataEdge);
        Edge outEdge2 = node.getOutEdge(DoubleDataEdge);
        if ( outEdge1 == null && outEdge2 == null )
	  {
	    for ( DuplexList iterator = node; iterator.InPrev != node; )
	      {
		edge = (Edge)iterator.InPrev;
		if ( edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge) )
		  deleteExpression((Edge)node.InPrev);
		else
		  iterator = edge;
	      }

	    melnovia.deleteNode(node);
	  }

	return;
      }
  }

  /**
   * Returns whether eliminated is nonzero. The ids assigned in the first pass are what
   * resolveCommonOperand uses to order loads.
   */
  public static final boolean runMelnoVia( MelnoVia base )
  {
    eliminated = 0;
    loads.clear();

    int counter = 0;
    Node melnovia_end = base.nodeEnd();
    Node melnovia_begin = base.nodeBegin();
    // First pass along the memory chain. It numbers each command for later ordering and merges
    // repeated loads of the same local variable or static field. A store to it forgets the earlier
    // load, and a call forgets every static field load.
    for ( Node node = melnovia_begin.getOutEdge(64/*memory*/).getTo(); node != melnovia_end; )
      {
	((CmdNode)node).id = counter++;
	Edge outEdge = node.getOutEdge(64/*memory*/);
	Node next_node = outEdge.getTo();
	int opcode = ((CmdNode)node).opcode;
	boolean isStatic = false;

	// isStatic is assigned only when the local-variable test fails, so it is true exactly for
	// static loads.
	if ( Opcode.isLocalVarLoad(opcode) || (isStatic=Opcode.isStaticLoad(opcode)) )
	  {
	    int add_opcode1 = ((Cmd1Node)node).add_opcode1;

	    Object key;
	    if ( isStatic )
	      {
		if ( negatives.size() <= add_opcode1 )
		  for ( int i=negatives.size(); i<=add_opcode1; i++ )
		    negatives.addElement(new Integer(-i-1));

		key = negatives.elementAt(add_opcode1);
	      }
	    else
	      {
		if ( positives.size() <= add_opcode1 )
		  for ( int i=positives.size(); i<=add_opcode1; i++ )
		    positives.addElement(new Integer(i));

		key = positives.elementAt(add_opcode1);
	      }

	    Cmd1Node load = (Cmd1Node)loads.get(key);
	    if ( load == null )
	      loads.put(key, node);
	    else
	      {
		if ( isStatic )
		  eliminated++;

		// A later load of the same variable is spliced out of the memory chain, and its consumers
		// are moved to the first load.
		base.reconnectTo(node.getInEdge(64/*memory*/), next_node);
		base.disconnect(outEdge);
		while ( node.OutNext != node )
		  base.reconnectFrom((Edge)node.OutNext, load);
		base.deleteNode(node);
	      }
	  }
	else
	  if ( Opcode.isLocalVarStore(opcode) || (isStatic=Opcode.isStaticStore(opcode)) )
	    {
	      int add_opcode1 = ((Cmd1Node)node).add_opcode1;

	      Object key;
	      if ( isStatic )
		{
		  if ( negatives.size() <= add_opcode1 )
		    for ( int i=negatives.size(); i<=add_opcode1; i++ )
		      negatives.addElement(new Integer(-i-1));

		  key = negatives.elementAt(add_opcode1);
		}
	      else
		{
		  if ( positives.size() <= add_opcode1 )
		    for ( int i=positives.size(); i<=add_opcode1; i++ )
		      positives.addElement(new Integer(i));

		  key = positives.elementAt(add_opcode1);
		}

	      loads.remove(key);
	    }
	  else
	    if ( Opcode.isCall(opcode) )
	      for ( int i=0; i<negatives.size(); i++ )
		loads.remove(negatives.elementAt(i));
	node = next_node;
      }

    // Second pass: each local or static load left on the chain is a root from which equal consumer
    // operations are merged.
    melnovia = base;
    for ( Node node = melnovia_begin; (node = node.getOutEdge(64/*memory*/).getTo()) != melnovia_end; )
      {
	int opcode = ((CmdNode)node).opcode;

	if ( Opcode.isLocalLoad(opcode) || Opcode.isStaticLoad(opcode) )
	  resolveCommonOperand(node);
      }

    makeRightOrder(melnovia);
    return eliminated != 0;
  }

  /**
   * Runs runMelnoVia on each node the begin node has an out-edge to, skipping the end node, and
   * reports whether any block had merges.
   */
  public static final boolean runBasicBlocks( CGraph base )
  {
    int count = 0;
    Node cgraph_begin = base.nodeBegin();
    Node cgraph_end = base.nodeEnd();

    for ( DuplexList iterator = cgraph_begin; (iterator = iterator.OutNext) != cgraph_begin; )
      {
	Node node = ((Edge)iterator).getTo();
	if ( node == cgraph_end )
	  continue;

	runMelnoVia(((CNode)node).melnovia);
	count += eliminated;
      }
    return count != 0;
  }

  /**
   * Runs block-local elimination first; available expressions then feed computeCommons, whose
   * result drives the insertion of stores and loads of new local variables.
   */
  public static final boolean runCGraph( ClassFile classFile, CGraph base )
  {
    System.gc();
    runBasicBlocks(base);
    Expression[] exprs = availableExpressions.runCGraph(base);

    generator.computeCommons(base, exprs);

    commons.removeAllElements();
    parents.removeAllElements();

    CNode cnode = null;
    // generator.commons mixes CNode markers and edges: each CNode sets the block for the edges
    // after it, and each edge's source becomes one CommonOperation, with duplicates skipped.
    for ( int i=0; i<generator.commons.size(); i++ )
      {
        Object obj = generator.commons.elementAt(i);
	if ( !(obj instanceof CNode) )
	  {
	    CmdNode op = (CmdNode)((Edge)obj).getFrom();
	    int j;
	    for ( j=0; j<commons.size(); j++ )
	      if ( ((CommonOperation)commons.elementAt(j)).op == op )
		break;
            if ( j == commons.size() )
              commons.addElement(new CommonOperation(cnode, op));
          }
	else
          cnode = (CNode)obj;
      }

    CommonOperation.init(classFile, base, exprs, commons, parents);
    ParentOperation.init(parents);
    CommonOperation.commons2 = generator.commons2;

    // New variables are numbered from sizeLocal() up, after the method's existing locals; e.g.
    // with 5 locals, var 0 becomes local 5.
    int base_var = base.sizeLocal();

    int commons_size = commons.size();
    // Parent indices are resolved for all common operations before any variable is assigned.
    for ( int commonIdx=0; commonIdx<commons_size; commonIdx++ )
      {
	CommonOperation common_op = (CommonOperation)commons.elementAt(commonIdx);
        if ( common_op.parents_index == null )
          CommonOperation.resolveParents( commonIdx );
      }

    for ( int commonIdx=0; commonIdx<commons_size; commonIdx++ )
      CommonOperation.resolveVar( commonIdx );

    int count = 0;
    for ( int parentIdx=0, parents_size=parents.size(); parentIdx<parents_size; parentIdx++ )
      {
	ParentOperation parent_op = (ParentOperation)parents.elementAt(parentIdx);
	MelnoVia melnovia = parent_op.block.melnovia;
	CmdNode op = parent_op.op;
        int opcode = op.storeFor();
        for ( int j=0, vars_size=parent_op.vars_size; j<vars_size; j++ )
          {
            Node store = melnovia.newCmd(opcode, parent_op.vars[j]+base_var);
            // The special edges made by newCmd are removed, so the store is linked only by the
            // data and memory edges added here.
            melnovia.disconnect(store.getInEdge(SpecialEdge));
            melnovia.disconnect(store.getOutEdge(SpecialEdge));
            // Opcodes 55 and 57, lstore and dstore, take a two-slot value and so need a
            // DoubleDataEdge.
            if ( opcode == 55 || opcode == 57 )    // lstore, dstore
              melnovia.connect(op, store, DoubleDataEdge);
            else
              melnovia.connect(op, store, SingleDataEdge);

            Edge memoryEdge = getDownMemoryEdge(op);
            if ( memoryEdge == null )
              memoryEdge = melnovia.nodeEnd().getInEdge(64/*memory*/);

            // If the insertion point follows a call, the store moves in front of the call.
            Node nodeFrom = memoryEdge.getFrom();
            if ( Opcode.isCall(((CmdNode)nodeFrom).opcode) )
              {
                memoryEdge = nodeFrom.getInEdge(64/*memory*/);
                nodeFrom = memoryEdge.getFrom();
              }
            // The memory edge now starts at store, and a new edge runs from nodeFrom to store,
            // placing store between them on the chain.
            melnovia.reconnectFrom(memoryEdge, store);
            melnovia.connect(nodeFrom, store, 64/*memory*/);
          }
      }

    for ( int commonIdx=0; commonIdx<commons_size; commonIdx++ )
      {
	CommonOperation common_op = (CommonOperation)commons.elementAt(commonIdx);
        // Sets the static field, not a local, so deleteExpression edits this block.
        melnovia = common_op.block.melnovia;
        CmdNode op = common_op.op;

        Node load = melnovia.newCmd(op.loadFor(), common_op.var+base_var);
        melnovia.disconnect(load.getInEdge(SpecialEdge));
        melnovia.disconnect(load.getOutEdge(SpecialEdge));

	// The load is placed on the memory chain just before the first command feeding op's operands.
	Edge memoryEdge = getUpMemoryEdge(op);
        Node nodeFrom = memoryEdge.getFrom();
        melnovia.reconnectFrom(memoryEdge, load);
        melnovia.connect(nodeFrom, load, 64/*memory*/);

        // Every data consumer of op is redirected to the load; the iterator advances only over
        // non-data edges, because moved edges leave the list.
        for ( DuplexList iterator = op; iterator.OutNext != op; )
          {
            Edge edge = (Edge)iterator.OutNext;
            if ( edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge) )
              melnovia.reconnectFrom(edge, load);
            else
              iterator = edge;
          }

        // op's operand expressions are deleted wherever they have no other consumer.
        for ( DuplexList iterator = op; iterator.InPrev != op; )
          {
            Edge edge = (Edge)iterator.InPrev;
            if ( edge.hasFormat(SingleDataEdge) || edge.hasFormat(DoubleDataEdge) )
	      deleteExpression(edge);
            else
              iterator = edge;
          }

        // Only a command on the memory chain has an incoming memory edge, and it is unlinked
        // before deletion.
        memoryEdge = op.getInEdge(64/*memory*/);
        if ( memoryEdge != null )
          melnovia.reconnectTo(memoryEdge, op.getOutEdge(64/*memory*/).getTo());

        melnovia.deleteNode(op);

        count ++;
      }

    Node cgraph_begin = base.nodeBegin();
    Node cgraph_end = base.nodeEnd();
    for ( DuplexList iterator = cgraph_begin; (iterator = iterator.OutNext) != cgraph_begin; )
      {
	Node node = ((Edge)iterator).getTo();
	if ( node == cgraph_end )
	  continue;
	cnode = (CNode)node;
        // Order is restored in every block, since stores and loads were inserted.
        makeRightOrder(cnode.melnovia);

        // Drop the block's data-flow sets.
        cnode.e_gen = null;
        cnode.e_kill = null;
        cnode.e_in = null;
        cnode.e_out = null;
      }

    return count != 0;
  }
}
