/*
 * Computes the gen and kill bit sets of each control graph node, with one bit per entry of the
 * expression array. calculateSets gives each node fresh sets and walks its command graph with
 * walkMelnoVia, whose callbacks fill those sets in. The operation callback moves an expression
 * into gen or kill. The store and call callbacks mark the expressions they invalidate, and
 * killExpressions then spreads those kills to every expression that uses a killed one as an
 * operand. All working state is held in static fields, so calculateSets must set exprs and killed
 * before any callback runs.
 */
package RalvoTec;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.BitSet;

import java.util.Hashtable;

public class SetsGenerator extends CSGraphWalk implements ConstMelnoVia {
    /**
     * Expressions indexed by bit position in every set; set by calculateSets.
     */
    private static Expression[] exprs;
    private static BitSet e_gen;
    private static BitSet e_kill;
    /**
     * Scratch set shared by the store and call callbacks, cleared at the start of each one and
     * reused by killExpressions to avoid killing an expression twice.
     */
    private static BitSet killed;
    /**
     * Maps parent ids (via ExpressionVector.ids) of directly killed expressions to the expression,
     * seeding killExpressions.
     */
    private static Hashtable exprs_killed = new Hashtable();

    // Tells whether the store opcode may overwrite the value read by the given array load opcode
    public final static boolean killsArrayLoad(int opcode, int load) {
        // Each listed load is matched only by its paired store, e.g. load 46 is killed only by
        // store 79. Loads 50 and 190 are killed by any of eight store opcodes, and unlisted loads
        // throw.
        switch(load) {
        case 46:
            return opcode == 79;
        case 47:
            return opcode == 80;
        case 48:
            return opcode == 81;
        case 49:
            return opcode == 82;
        case 50:
        case 190:
            switch(opcode) {
            case 83:
            case 179:
            case 181:
            case 207:
            case 209:
            case 211:
            case 213:
            case 228:
                return true;
            default:
                return false;
            }
        case 51:
            return opcode == 84;
        case 52:
            return opcode == 85;
        case 53:
            return opcode == 86;
        default:
            throw new RalvoTecException("Unknown array load opcode in the Data Flow Analysis Unit: " + load);
        }
    }

    /**
     * Visits the target of every edge in the circular out-edge list of the begin node, skipping
     * the end node. Each CNode gets fresh sets, which the walkMelnoVia callbacks fill in before
     * they are stored.
     */
    final void calculateSets(CGraph cgraph, Expression[] exprs) {
        SetsGenerator.exprs = exprs;
        int size = exprs.length;
        // Allocated once per call and sized to the expression count, so the bit indexes match
        // e_gen and e_kill.
        killed = new BitSet(size);        
        Node cgraph_begin = cgraph.nodeBegin(), cgraph_end = cgraph.nodeEnd();
        DuplexList iterator = cgraph_begin;
        // The begin node's out-edges form a circular list, so the loop ends when the iterator
        // returns to the begin node.
        while((iterator = iterator.OutNext) != cgraph_begin) {
            Node node = ((Edge)iterator).getTo();
            if(node == cgraph_end) continue;
            CNode cnode = (CNode) node;
            // New sets per node, since the callbacks only set and clear bits and would otherwise
            // carry one node's results into the next.
            e_gen = new BitSet(size);
            e_kill = new BitSet(size);
            walkMelnoVia(cnode.melnovia);
            cnode.e_gen = e_gen;
            cnode.e_kill = e_kill;
        }
    }

    /**
     * Kills expressions transitively, one dependency level per call. An expression not yet in
     * killed is killed when an operand of type 3 maps through ExpressionVector.ids to a key of
     * old_killed. Example: a store kills a, b uses a and c uses b, so the first call kills b, the
     * second kills c, the third finds nothing and the fourth returns on the empty table. Recursion
     * ends because each call only adds unset bits.
     */
    private static final void killExpressions(Hashtable old_killed) {
        if (old_killed.isEmpty()) {
            return;
        }
        Hashtable new_killed = new Hashtable();
        for (int i = 0; i < exprs.length; i++) {
            Expression expr = exprs[i];
            // Skipping already killed expressions is what bounds the recursion.
            if(killed.get(i))
                continue;
            if ((expr.op1_type == 3 && 
                   old_killed.containsKey(
                      (ExpressionVector.ids.elementAt((int)expr.op1_id)))) ||
                 (expr.op2_type == 3 && 
                   old_killed.containsKey(
                      (ExpressionVector.ids.elementAt((int)expr.op2_id))))
            ) {
                killed.set(i);
                new_killed.put( (ExpressionVector.ids.elementAt(expr.parent.id)), expr);
            }
        }
        killExpressions(new_killed);
    }

    /**
     * The expression at index id is killed when an operand of type 3 is already set in e_kill, or
     * when the node has a global memory edge and complexNodeCheck finds an intervening store.
     * Otherwise it is generated. The result applies to every expression whose parent id equals
     * this node's id.
     */
    public void doWithOperationNode(Node node) {
        long id = ((CmdNode)node).id;
        boolean reverse;
        Expression expr = exprs[(int)id];
        
        if((expr.op1_type == 3 && e_kill.get((int)expr.op1_id)) ||
           (expr.op2_type == 3 && e_kill.get((int)expr.op2_id))) 
        {
            reverse = true;
        } else {
            reverse = false;                   
            if(node instanceof CmdNode)
            {
                if(node.getOutEdge(GlobalMemoryEdge) != null)
                    if(complexNodeCheck(node, node) == true) 
                        reverse = true;
            }
        }   
        // Applying the flag to every expression with this parent keeps all expressions rooted at
        // the node in the same set.
        for(int i = 0; i < exprs.length; i++)
            if(exprs[i].parent.id == id)
                if (reverse) {
                    e_gen.clear(i);
                    e_kill.set(i);
                } else { 
                    e_gen.set(i);
                    e_kill.clear(i);                    
                }
    }
                
    /**
     * Searches backwards through the single and double data in-edges of currentNode. For every
     * producer that has a global memory edge and is a local or static load, it checks for a
     * matching store between that load and mainNode. It then recurses into the producer, so loads
     * anywhere up the data tree are checked.
     */
    private boolean complexNodeCheck(Node currentNode, Node mainNode) {
        DuplexList iterator = currentNode;
        while ((iterator = iterator.InNext) != currentNode) {
            if (!(iterator instanceof Edge)) {
                System.out.println("!!!!Cast exception (Edge)inerator!!!!");
            }
            if (((Edge)iterator).hasFormat(SingleDataEdge) || ((Edge)iterator).hasFormat(DoubleDataEdge)){
                Node one = ((Edge)iterator).getFrom();
                Edge MemoryLink = one.getOutEdge(GlobalMemoryEdge);
                if (MemoryLink != null){
                    if (!(one instanceof CmdNode)){
                        System.out.println("Not a CmdNode!!! Node: " + one);                
                        continue;
                    } else {
                        int NodeOpcode = ((CmdNode)one).opcode;
                        // if two contiguous LocalLoad, we must check if any LocalStore inside this interval has the same variable that this LocalLoad
                        if (Opcode.isLocalLoad(NodeOpcode))
                            if (checkLocalLoad( one, mainNode ) == true) return true;

                        // if two contiguous StaticLoad, we must check if any StaticStore inside this interval has the same variable that this StaticLoad
                        if (Opcode.isStaticLoad(NodeOpcode))
                            if (checkStaticLoad( one, mainNode ) == true) return true;
                    }
                }
                if (complexNodeCheck( one, mainNode ) == true) {return true;}
            }
        }       
        return false;
    }
        
    /**
     * Follows the global memory chain from the load towards mainNode, and returns true if a local
     * store on the way writes the same add_opcode1 operand. The loop stops only at mainNode.
     */
    private boolean checkLocalLoad( Node node, Node mainNode ){
        if (!(node instanceof Cmd1Node)) {System.out.println("LocalLoad Node isn't a Cmd1Node! :("); return false;}
        int operand = ((Cmd1Node)node).add_opcode1;
        Node MemoryInerator = node;
        while ((MemoryInerator = MemoryInerator.getOutEdge(GlobalMemoryEdge).getTo()) != mainNode) {
            if ((MemoryInerator instanceof CmdNode)) {
                if (Opcode.isLocalStore((((CmdNode)MemoryInerator)).opcode)) {
                    // continue still advances, because the step to the next memory node sits in
                    // the loop condition.
                    if (!(MemoryInerator instanceof Cmd1Node)) {System.out.println("LocalStore is not a Cmd1Node");continue;}
                    if (((Cmd1Node)MemoryInerator).add_opcode1 == operand) {return true;}
                }
            } else {
                System.out.println("Not CmdNode in GlobalMemoryList");
                System.out.println(MemoryInerator);
            }
        }
        return false;    
    }
    
    /**
     * Same walk as checkLocalLoad, but it matches static stores against the static load's operand.
     */
    private boolean checkStaticLoad( Node node, Node mainNode ){
        if (!(node instanceof Cmd1Node)) {System.out.println("StaticLoad Node isn't a Cmd1Node! :("); return false;}
        int operand = ((Cmd1Node)node).add_opcode1;
        Node MemoryInerator = node;
        while ((MemoryInerator = MemoryInerator.getOutEdge(GlobalMemoryEdge).getTo()) != mainNode) {
            if ((MemoryInerator instanceof CmdNode)) {
                if (Opcode.isStaticStore((((CmdNode)MemoryInerator)).opcode)) {
                    if (!(MemoryInerator instanceof Cmd1Node)) {System.out.println("LocalStore is not a Cmd1Node");continue;}
                    if (((Cmd1Node)MemoryInerator).add_opcode1 == operand) {return true;}
                }
            } else {
                System.out.println("Not CmdNode in GlobalMemoryList");
                System.out.println(MemoryInerator);
            }
        }
        return false;    
    }

    /**
     * Directly kills expressions with an operand of type 2 equal to the stored variable, spreads
     * the kills, then adds them to kill and removes them from gen.
     */
    public void doWithLocalStoreNode(Node node) {
        Expression expr;
        // The shared scratch state must be reset because the previous callback left its own marks.
        killed.clear();
        exprs_killed.clear();
        int variable = ((Cmd1Node)node).add_opcode1;

        for(int i = 0; i < exprs.length; i++){
            expr = exprs[i];
            if(    (expr.op1_type == 2 && expr.op1_id == variable) 
                || (expr.op2_type == 2 && expr.op2_id == variable))
            {
                killed.set(i);
                exprs_killed.put( (ExpressionVector.ids.elementAt(expr.parent.id)), expr);
            }
        }

        killExpressions(exprs_killed);
        e_kill.or(killed);
        e_gen.sub(killed);
    }

    public void doWithStaticStoreNode(Node node) {
        Expression expr;
        killed.clear();
        exprs_killed.clear();
        int variable = ((Cmd1Node)node).add_opcode1;

        // Only static loads of the same operand are hit; other expressions die only through
        // dependency propagation.
        for(int i = 0; i < exprs.length; i++){
            expr = exprs[i];
            if( Opcode.isStaticLoad(expr.opcode) &&
                expr.op1_id == variable) 
            {
                killed.set(i);
                exprs_killed.put( (ExpressionVector.ids.elementAt(expr.parent.id)), expr);
            }
        }

        killExpressions(exprs_killed);
        e_kill.or(killed);
        e_gen.sub(killed);
    }

    /**
     * Matches every non-foldable expression against the store opcode through killsArrayLoad.
     */
    public void doWithDynamicStoreNode(Node node) {
        Expression expr;
        killed.clear();
        exprs_killed.clear();
        int store_opcode = ((CmdNode)node).opcode;
        int opcode;
        for(int i = 0; i < exprs.length; i++) {
            expr = exprs[i];
            // foldable operations are never killed by a store
            opcode = expr.opcode;
            // Every non-foldable expression must reach killsArrayLoad with an opcode it accepts,
            // otherwise RalvoTecException aborts the walk.
            if(Opcode.isFoldable(opcode)) {
                continue;
            }
            if(Opcode.isStaticLoad(opcode) || Opcode.isDynamicLoad(opcode)) {
                 // Static and dynamic loads are treated like load 50, so store 181 kills them (it
                 // is in the list for 50) while store 79 does not.
                 opcode = 50;
            }
            if(killsArrayLoad(store_opcode, opcode)) {
                killed.set(i);
                exprs_killed.put( (ExpressionVector.ids.elementAt(expr.parent.id)), expr);
            }
        }
        killExpressions(exprs_killed);
        e_kill.or(killed);
        e_gen.sub(killed);
    }

    /**
     * A call kills every static, array and dynamic load, whatever it reads, along with the
     * expressions built on them.
     */
    public void doWithCallNode(Node node) {
        Expression expr;
        killed.clear();
        exprs_killed.clear();
        for(int i = 0; i < exprs.length; i++) {
            expr = exprs[i];
            int opcode = expr.opcode;
            if( Opcode.isStaticLoad(opcode) ||
                Opcode.isArrayLoad(opcode) ||
                Opcode.isDynamicLoad(opcode))
            {
                killed.set(i);
                exprs_killed.put( (ExpressionVector.ids.elementAt(expr.parent.id)), expr);                
            }
        }
        killExpressions(exprs_killed);    
        e_kill.or(killed);
        e_gen.sub(killed);
    }
}
