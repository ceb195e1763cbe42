package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import com.sun.javawand.classfile.Method;

import java.util.Vector;

/**
 * Locals allocation: variables that are never live at the same time share one slot. The
 * parameters (and 'this') keep their slots. With LA0, local 0 is shared with no other variable,
 * as it is in a synchronized method.
 */
public class LocalsAllocator {

    private InterferenceGraph graph;
    private int nParams;
    private int nLocals;

    /**
     * Builds the interference graph of the method's locals and assigns their new slots.
     */
    public void runCGraph(CGraph g, boolean la0) {
        Method method = g.getMethodInfo();
        int sizes[] = method.getParameterSizes();

        nParams = method.isStatic() ? 0 : 1;
        for (int i = 0; i < sizes.length; i++) {
            nParams += sizes[i];
        }
        nLocals = g.sizeLocal();
        graph = new InterferenceGraph(g, nParams, la0 || method.isSynchronized());
        if (graph.graphConstructed) {
            graph.buildStack(nParams);
            nLocals = graph.assignVars();
        }
        // the parameters keep their slots, used or not
        nLocals = Math.max(nLocals, nParams);
    }

    /**
     * Moves every local variable use in the code to its new slot and returns the new number of
     * locals.
     */
    public int runCode(CGraph g) {
        if (!graph.graphConstructed) {
            return nLocals;
        }
        Node begin = g.nodeBegin();
        for (DuplexList it = begin; (it = it.OutNext) != begin;) {
            Node nn = ((Edge) it).getTo();

            if (nn == g.nodeEnd()) {
                continue;
            }
            Vector CodeArray = ((CNode) nn).melnovia.CodeArray;

            for (int i = 0; i < CodeArray.size(); i++) {
                Object node = CodeArray.elementAt(i);

                if (!(node instanceof CmdNode)) {
                    continue;
                }
                int opcode = ((CmdNode) node).opcode;

                if (!Opcode.WasntInGraph(opcode)
                        && (Opcode.isLocalLoad(opcode) || Opcode.isLocalStore(opcode))) {
                    Cmd1Node cmd = (Cmd1Node) node;

                    cmd.add_opcode1 = graph.vars[cmd.add_opcode1].var;
                }
            }
        }
        return nLocals;
    }
}
