/*
 * Groups vectors of DFNodes under the CNode they belong to, in two parallel vectors, and addresses
 * all DFNodes with one flat index counted across the groups in insertion order.
 */
package CGraph;

import MelnoVia.DFNode;

import java.util.Vector;

public class StoreCollection {
    Vector arrayDFNodes = new Vector();
    Vector arrayCNodes = new Vector();

    /**
     * The two vectors grow together, so position i of each describes the same group.
     */
    public void add(CNode cnode, Vector dfnodes) {
        arrayCNodes.addElement(cnode);
        arrayDFNodes.addElement(dfnodes);
    }

    public int size() {
        int result = 0;
        for (int i=0; i<arrayDFNodes.size(); i++) {
            Vector elements = (Vector)arrayDFNodes.elementAt(i);
            result += elements.size();
        }
        return result;
    }

    /**
     * Example: groups of sizes 3 and 2, index 4 skips the first group and gives element 1 of the
     * second. An index past the end yields null.
     */
    public DFNode getDFNode(int index) {
        for (int i=0; i<arrayDFNodes.size(); i++) {
            Vector elements = (Vector)arrayDFNodes.elementAt(i);
            if (index < elements.size())
                return (DFNode)elements.elementAt(index);
            index -= elements.size();
        }
        return null;
    }

    /**
     * Uses the same flat index as getDFNode and returns the CNode of the group that index falls
     * in.
     */
    public CNode getCNode(int index) {
        for (int i=0; i<arrayDFNodes.size(); i++) {
            Vector elements = (Vector)arrayDFNodes.elementAt(i);
            if (index < elements.size())
                return (CNode)arrayCNodes.elementAt(i);
            index -= elements.size();
        }
        return null;
    }
}
