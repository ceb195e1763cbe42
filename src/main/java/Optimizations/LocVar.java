/*
 * Record for one local slot: its index, a uses value (InterferenceGraph stores the load opcode
 * there), and whether it spans two slots.
 */
package Optimizations;

final class LocVar {
    int var=0, uses=0;
    boolean doubleUse=false;

    LocVar(int v, boolean d, int u) { var =v;uses=u; doubleUse=d;}
    LocVar(int v, boolean d) { var =v; uses =0; doubleUse=d;}
    public final void setUses(int use) { uses=use;}
    protected final int getVar() { return var; }
    protected final int getUses() { return uses; }
    protected final boolean getIsDouble() { return doubleUse; }
}
