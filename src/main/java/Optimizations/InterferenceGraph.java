/*
 * Builds an interference graph of a method's local slots from live-variable analysis, then
 * reassigns slots by graph coloring. The constructor links every local that is loaded or stored to
 * the locals live at that point, keeping each variable in a degree bucket of nodes. buildStack
 * then moves non-parameter variables onto stack, always taking from the lowest non-empty bucket it
 * reaches. assignVars pops them back, giving each the lowest slot free of its neighbours, and
 * returns the slot count. Parameters keep their slots, long and double values take two slots, and
 * saveVCG and draw dump the graph as VCG text.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import CodeAnalysis.CodeAnalysis;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Utils.BitSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Interference graph of the local variables of a method.
 * nodes holds the variables grouped by their degree, stack the order
 * in which the variables get their new slots.
 */
final class InterferenceGraph implements ConstMelnoVia {

    /**
     * vars[k] is the node for original slot k; its var field is overwritten with the new slot by
     * assignVars.
     */
    VarNode vars[];
    /**
     * nodes.elementAt(d) holds the variables with exactly d neighbours; stack holds the order in
     * which buildStack removed them.
     */
    Vector nodes,
            stack;
    /**
     * Variables accessed as long or double, each listed once.
     */
    Vector DoubleVars = new Vector();
    /**
     * Stays false when the method has no locals, in which case vars, nodes and stack remain null.
     */
    boolean graphConstructed = false;

    /**
     * One LocVar per loaded parameter slot.
     */
    Vector usedParams = new Vector();


    InterferenceGraph(CGraph base, int nParams, boolean synchrFlag) {
        int nVars = base.sizeLocal();

        if (nVars == 0) {
            return;
        }

        // Ensures every parameter slot has a node, even if sizeLocal reports fewer.
        if (nVars < nParams) {
            nVars = nParams;
        }

        vars = new VarNode[nVars];

        nodes = new Vector(); // = nbe
        Vector first = new Vector(nVars);
        nodes.addElement(first);

        for (int i = 0; i < nVars; i++) {
            VarNode node = new VarNode(i);

            vars[i] = node;
            first.addElement(node);
        }

        stack = new Vector(nVars);

        // Only each block's live-out set (bb.out) from this analysis is used below.
        CodeAnalysis liveVars = new CodeAnalysis(base);

        liveVars.computeLiveVar();

        BitSet live = new BitSet(nVars);

        Node base_begin = base.nodeBegin();
        Node base_end = base.nodeEnd();
        DuplexList it = base_begin;

        // it is the CGraph
        while ((it = it.OutNext) != base_begin) {
            Node nn = ((Edge) it).getTo();

            if (nn == base_end) {
                continue;
            }

            CNode bb = (CNode) nn;
            MelnoVia dfg = bb.melnovia;

            // Each block starts from its live-out set, which is then updated command by command in
            // CodeArray order.
            live.copy(bb.out);

            Vector CodeArray = dfg.CodeArray;

            // it is the MelnoVia ( a BBlock)
            for (int i = 0, size = CodeArray.size(); i < size; i++) {
                nn = (DFNode) CodeArray.elementAt(i);
                if (!(nn instanceof CmdNode)) {
                    continue;
                }

                int opcode = ((CmdNode) nn).opcode;

                // Commands for which Opcode.WasntInGraph holds are ignored.
                if (Opcode.WasntInGraph(opcode)) {
                    continue;
                }

                if (Opcode.isLocalLoad(opcode)) {
                    int var_no = ((Cmd1Node) nn).add_opcode1;
                    VarNode var = vars[var_no];

                    // The slot is cleared before edges are added so it is not linked to itself,
                    // then set again at the end because a load keeps it live.
                    live.clear(var_no);

                    // a loaded parameter is recorded in usedParams, replacing
                    // any earlier entry for the same variable
                    if (var_no < nParams) {
                        for (int u = 0; u < usedParams.size(); u++) {
                            if (((LocVar) usedParams.elementAt(u)).getVar() == var_no) {
                                usedParams.removeElementAt(u);
                            }
                        }
                        // 22 and 24 are LLOAD and DLOAD, so the record is marked double; the
                        // opcode itself goes into the LocVar's uses field.
                        if (opcode != 22 && opcode != 24) {
                            LocVar oneVar = new LocVar(var_no, false, opcode);
                            usedParams.addElement(oneVar);
                        }
                        else {
                            LocVar oneVar = new LocVar(var_no, true, opcode);

                            usedParams.addElement(oneVar);
                        }
                    }

                    // LLOAD / DLOAD use two slots
                    if (opcode == 22 || opcode == 24) {
                        var.doubleUse = true;
                        if (!DoubleVars.contains(var)) {
                            DoubleVars.addElement(var);
                        }

                        live.clear(var_no + 1);
                    }

                    for (int j = 0; j < nVars; j++) {
                        if (live.get(j)) {
                            connect(var, vars[j]);
                        }
                    }

                    // For two-slot values, the second slot is linked to the same live set and
                    // marked live too.
                    if (opcode == 22 || opcode == 24) {
                        var = vars[var_no + 1];

                        for (int j = 0; j < nVars; j++) {
                            if (live.get(j)) {
                                connect(var, vars[j]);
                            }
                        }

                        live.set(var_no + 1);
                    }

                    live.set(var_no);
                } else if (Opcode.isLocalStore(opcode)) {
                    int var_no = ((Cmd1Node) nn).add_opcode1;
                    VarNode var = vars[var_no];

                    // Like a load, a store is linked to whatever is still live, but unlike a load
                    // it leaves its slot cleared.
                    live.clear(var_no);

                    // LSTORE / DSTORE use two slots
                    if (opcode == 55 || opcode == 57) {
                        var.doubleUse = true;
                        if (!DoubleVars.contains(var)) {
                            DoubleVars.addElement(var);
                        }

                        live.clear(var_no + 1);
                    }

                    for (int j = 0; j < nVars; j++) {
                        if (live.get(j)) {
                            connect(var, vars[j]);
                        }
                    }


                    // The second slot of LSTORE or DSTORE gets the same edges and is not set live
                    // either.
                    if (opcode == 55 || opcode == 57) {
                        var = vars[var_no + 1];

                        for (int j = 0; j < nVars; j++) {
                            if (live.get(j)) {
                                connect(var, vars[j]);
                            }
                        }
                    }

                }
            }
        }

        if (synchrFlag) {
            // variable 0 interferes with all other variables
            for (int i = 1; i < nVars; i++) {
                connect(vars[0], vars[i]);
            }
        }

        // Only the parameters' own lists are emptied. Other variables still list them, so
        // assignVars keeps avoiding parameter slots, and the degree buckets are left unchanged.
        for (int i = 0; i < nParams; i++) {
            vars[i].neighbours.removeAllElements();
        }

        graphConstructed = true;
    }

    /**
     * Lists the variables bucket by bucket, from degree 0 upward.
     */
    public final String toString() {
        String res = new String("\n" + vars.length + " vars:\n");

        for (int i = 0, size1 = nodes.size(); i < size1; i++) {
            res += "nodesLevel = " + i + "\n";

            Vector v = (Vector) nodes.elementAt(i);

            for (int j = 0, size2 = v.size(); j < size2; j++) {
                res += v.elementAt(j) + "\n";
            }
        }

        return res;
    }

    /**
     * Adds an undirected edge once, ignoring self-loops and existing edges, and moves both ends up
     * one degree bucket. If either end is already in the top bucket, a new bucket is added first;
     * for example, with buckets 0..2, linking a degree-2 node adds bucket 3.
     */
    private final void connect(VarNode node1, VarNode node2) {
        if (node1.var == node2.var) {
            return;
        }

        Vector neighbours1 = node1.neighbours;

        if (neighbours1.indexOf(node2) >= 0) {
            return;
        }

        Vector neighbours2 = node2.neighbours;
        int degree = nodes.size() - 1;
        int degree1 = neighbours1.size();
        int degree2 = neighbours2.size();

        // matrix resizing
        if ((degree1 == degree) || (degree2 == degree)) {
            nodes.addElement(new Vector());
        }

        ((Vector) nodes.elementAt(degree1)).removeElement(node1);
        ((Vector) nodes.elementAt(degree1 + 1)).addElement(node1);

        neighbours1.addElement(node2);

        ((Vector) nodes.elementAt(degree2)).removeElement(node2);
        ((Vector) nodes.elementAt(degree2 + 1)).addElement(node2);

        neighbours2.addElement(node1);
    }

    /**
     * Runs once per variable, scanning upward from the current degree to the first non-empty
     * bucket and taking its last node. A parameter is only dropped from its bucket. Any other node
     * is removed from each neighbour's list and pushed, but keeps its own list, which ends up
     * holding only parameters and neighbours pushed after it.
     */
    final void buildStack(int nParams) {
        int degree = 0;

        for (int i = 0, size = vars.length; i < size; i++) {
            while (true) {
                Vector v = (Vector) nodes.elementAt(degree);

                int v_size = v.size();
                if (v_size != 0) {
                    VarNode node = (VarNode) v.elementAt(v_size - 1);

                    v.removeElementAt(v_size - 1);
                    if (node.var < nParams) {
                        // parameters keep their slot and are not put on the stack
                        break;
                    }

                    Vector neighbours = node.neighbours;

                    for (int j = 0, size2 = neighbours.size(); j < size2; j++) {
                        VarNode node2 = (VarNode) neighbours.elementAt(j);
                        Vector neighbours2 = node2.neighbours;

                        if (neighbours2.removeElement(node)) {
                            // k is the neighbour's degree before the removal; with 3 neighbours
                            // left, it moves from bucket 4 to bucket 3.
                            int k = neighbours2.size() + 1;

                            ((Vector) nodes.elementAt(k)).removeElement(node2);
                            ((Vector) nodes.elementAt(k - 1)).addElement(node2);
                        }
                    }

                    stack.addElement(node);

                    // A removal lowers each neighbour by at most one bucket, so the scan can
                    // resume one bucket lower.
                    if (degree != 0) {
                        degree--;
                    }

                    break;
                }

                degree++;
            }
        }
    }

    /**
     * Pops the stack from the top, so each node's list holds only already-placed neighbours and
     * parameters. A slot clashes if a neighbour has it, if this node is double and a neighbour has
     * the next slot, or if a double neighbour has the previous one. Returns one past the highest
     * slot used, counting a double's second slot; for example, a single at 0 and an interfering
     * double at 1 return 3.
     */
    final int assignVars() {
        int max = -1;

        for (int i = stack.size() - 1; i >= 0; i--) {
            VarNode node = (VarNode) stack.elementAt(i);
            boolean doubleUse = node.doubleUse;
            int var = 0;
            Vector neighbours = node.neighbours;
            int n_size = neighbours.size();

            l1:
            while (true) {
                for (int j = 0; j < n_size; j++) {
                    VarNode n = (VarNode) neighbours.elementAt(j);
                    int n_var = n.var;

                    if (n_var == var
                            || (doubleUse && (n_var == var + 1))
                            || (n.doubleUse && (n_var == var - 1))) {
                        var++;
                        continue l1;
                    }
                }

                for (int k = i + 1; k < stack.size(); k++) {
                    VarNode varNode = ((VarNode) stack.elementAt(k));

                    // Two double variables already placed are never given adjacent slots, even
                    // without an interference edge.
                    if ((varNode.doubleUse)
                            && (doubleUse)
                            && (varNode.var == var + 1 || varNode.var == var - 1)) {
                        var++;
                        continue l1;
                    }
                }

                node.var = var;

                if (var >= max) {
                    max = var;
                    if (node.doubleUse) {
                        max++;
                    }
                }

                break;
            }
        }
        return max + 1;
    }

    /**
     * Empty hook for extra attributes, called inside the graph block and inside every edge.
     */
    private void saveVCGDetails(OutputStream out) throws IOException {
    }

    /**
     * Writes each node's own entry, then an edge only from the end with the larger var, so a pair
     * listed on both sides appears once; all labels use the current var values.
     */
    public final void saveVCG(OutputStream out) throws IOException {
        out.write("graph: {\n".getBytes());
        saveVCGDetails(out);
        int size = vars.length;

        for (int i = 0; i < size; i++) {
            VarNode node = vars[i];

            node.saveVCG(out);
            Vector Neighbours = node.neighbours;

            for (int j = 0; j < Neighbours.size(); j++) {
                VarNode varNode = (VarNode) Neighbours.elementAt(j);

                if (node.var > varNode.var) {
                    saveVCGEdge(out, node.var, varNode.var);
                }
            }
        }


        out.write("}\n".getBytes());
    }

    public final void saveVCGEdge(OutputStream out, int sourceVar, int targetVar) throws IOException {
        out.write("  edge: {\n".getBytes());
        out.write("    sourcename: \"".getBytes());
        out.write(Integer.toString(sourceVar).getBytes());
        out.write("\"\n".getBytes());
        out.write("    targetname: \"".getBytes());
        out.write(Integer.toString(targetVar).getBytes());
        out.write("\"\n".getBytes());
        saveVCGDetails(out);
        out.write("  }\n".getBytes());
    }

    /**
     * Writes the saveVCG output into the file name_out.
     */
    public final void draw(String name_out) {
        try {
            // Write errors are only reported.
            FileOutputStream out = new FileOutputStream(name_out);

            saveVCG(out);
            out.close();
        } catch (IOException e) {
            BCOOut.println("Error in new PrintWriter(new FileOutputStream(" + name_out + "))");
        }
    }

}   // class InterferenceGraph
