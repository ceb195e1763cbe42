/*
 * Loop pass that runs the inherited loop optimizations first and then rewrites array element loads
 * and stores inside the loop that use a loop-invariant array local. For each such access, code
 * appended to the loop preheader computes the element's address once and stores it in a freshly
 * allocated local. The access in its block is then replaced by commands that go through that
 * local. Wherever the loop writes the index variable, extra commands add the scaled step to the
 * local so the address keeps pace with the index. The NAAs option decides which of the two
 * conversion methods a loop is given to.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.DFEdge;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;
import MelnoVia.ConstMelnoVia;

import Debug.Debug;

import Graph.DuplexList;

import CalviVex.LTNode;

import Utils.Action;

import bco.BCO;

import java.util.Vector;

public class NativeLO extends LoopOptimizations
{
    /**
     * Passes the control-flow graph to the parent class; cfGraph, used below to allocate new
     * locals, is inherited from there.
     */
    public NativeLO(CGraph cfGraph)
    {
        super(cfGraph);
    }
    
    /**
     * The parent's loop processing runs first, so the conversion works on the loop as the parent
     * left it. With NAAs set, only loops whose getOutEdge() is null go to convertArrayMngToPJ, and
     * loops with an out edge get no conversion at all. Without NAAs, every loop goes to
     * convertArrayMngToPJ_.
     */
    public void processLoop(LTNode loop)
    {
        // first call parent
        super.processLoop( loop );
        
        if (BCO.m_options.NAAs) {
            if (loop.getOutEdge() == null) {
                Debug.println("Inserting safe native instructions", printFlags );
                convertArrayMngToPJ( loop);
            }
        }
        else {
        	convertArrayMngToPJ_( loop );
        }
    }

    /**
     *  Not supported; always throws.
     **/
    public void convertArrayMngToPJ( LTNode loop ) {
        CNode ndLastCond[] = {loop.preheader};
        throw new RuntimeException();
    }

    
    /**
     *  Convert all modifications of local element relative to array
     *  of fixed size to the set of PJ instructions.
     **/
    public void convertArrayMngToPJ_( final LTNode loop ) {
        // Visits every block in loop.nodes and walks the load/store commands that the block's
        // graph reports; each qualifying access is converted independently with its own new local.
        loop.nodes.forEachElement(new Action() {
            public final void doWith( Object obj ) {
                final CNode bb = (CNode)obj;
                
               Vector vLdStNodes = bb.melnovia.getLdStNodes();
                
                for (int i=0; i<vLdStNodes.size(); i++) {
                    CmdNode ndCmd = (CmdNode)vLdStNodes.elementAt(i);
                    // Element size as a shift: 2 scales an index by 4, and the double-width cases
                    // below raise it to 3, scaling by 8. Every index term is turned into a byte
                    // offset with this shift.
                    int nShift = 2;
                    boolean bDouble = false;
                    boolean bDStore = false;
                    boolean bSStore = false;
                    // the cases fall through: double stores are also double and store accesses
                    switch (ndCmd.opcode) {
                    	// Opcodes 80 and 82 set all three flags. Opcodes 47 and 49 set bDouble and
                    	// bSStore, and 79, 81 and 83 set only bSStore. Opcodes 46, 48 and 50 set
                    	// none of them. Only bDStore, or bSStore without bDouble, selects the
                    	// store branch below, so 47 and 49 are converted as double loads even
                    	// though bSStore is set. Other opcodes reach default and are left
                    	// unchanged.
                    	case 80:
                    	case 82:
                            bDStore = true;
                        case 47:
                        case 49:
                            nShift++;
                            bDouble = true;
                        case 79:
                        case 81:
                        case 83:
                            bSStore = true;
                        case 46:
                        case 48:
                        case 50:
                            // Source 0 supplies the array and source 1 the index expression. A
                            // source 0 that is not a Cmd1Node makes the break leave the switch,
                            // and the access is not converted.
                            Vector vSrcs = ndCmd.getAllSrcs();
                            Cmd1Node ndAddress;
                            try {
                                ndAddress = (Cmd1Node)vSrcs.elementAt(0);
                            } catch (ClassCastException ex) {
                                // no such loop invariant with fixed size
                                break;
                            }
                            // The access qualifies only if all of these hold: the array local is
                            // loop-invariant, it is not reported dynamic, getTriple can describe
                            // the index, and a start value n exists. Any failed test leaves the
                            // access unchanged.
                            if (ndAddress.bLoopInvariant) {
                                int nAddress = reads(ndAddress)[0]; // value of const -> array
                                if (!isDynamic( nAddress )) {
                                    // The index is treated as c times variable i plus d. Here
                                    // offset.i is the variable number, and c and d are SemiConsts
                                    // that may or may not be constant.
                                    Triple offset = getTriple( (DFNode)vSrcs.elementAt(1), loop );
                                    if (offset != null) {
                                        SemiConst n;
                                        // n is the value of variable i on loop entry. When
                                        // offset.i is negative, n is taken from d instead, so the
                                        // d term enters the offset twice. For example, i = -1, c =
                                        // 2 and d = 3 give n = 3 and nConstOffset = 6 + (3<<2) +
                                        // (6<<2) = 42.
                                        if (offset.i >= 0)
                                            n = getStartValue( offset.i, loop );
                                        else
                                            n = offset.d;
                                        if (n != null) {
                                            Debug.println("Going to convert read/write from array " 
                                                          + nAddress + " at offset " + offset, LoopOptimizations.printFlags);
                                            // The allocated local number carries an nGlobalObjects
                                            // offset here. Every newCmd that names the local
                                            // subtracts it again, while SemiConst operands use the
                                            // offset value.
                                            int newLocal = cfGraph.getNewLocal(1) + nGlobalObjects;
                                            // first we need to calculate address of element
                                            MelnoVia dfPreheader = loop.preheader.melnovia;

                                            // calc size of full offset
                                            int nConstOffset = 6;
                                            // The constant part of the byte offset starts at 6,
                                            // and each constant term is added after scaling.
                                            // Example for a single-word access (nShift 2) with d =
                                            // 3, c = 2 and n = 5: 6 + (3<<2) + (10<<2) = 58.
                                            if (offset.d.isConst())
                                            	nConstOffset += offset.d.i << nShift;
                                            if (offset.c.isConst() && n.isConst())
                                                nConstOffset += (offset.c.i * n.i) << nShift;
                                            
                                            // Combines nConstOffset with the invariant array local
                                            // using opcode 96 in the preheader. Terms that could
                                            // not be folded are combined onto result the same way
                                            // below.
                                            DFNode result = createOperation(dfPreheader, 96,
                                                                                                 new SemiConst(nConstOffset),
                                                                                                 new SemiConst(nAddress,SemiConst.INVAR));
                                            // A non-constant d is shifted by nShift with opcode
                                            // 120 at run time instead of being folded into
                                            // nConstOffset.
                                            if (!offset.d.isConst()) {
                                                DFNode temp = createOperation(dfPreheader, 120, 
                                                		 offset.d, new SemiConst(nShift) );
                                                result = createOperation(dfPreheader, 96, result, temp );
                                            }
                                            // When c times n could not be folded, the term is
                                            // built in the preheader and then shifted and combined
                                            // like d. If c is not a unit, an opcode-104 operation
                                            // on n and c produces it; if c is a unit, n alone is
                                            // loaded.
                                            if (!offset.c.isConst() || !n.isConst()) {
                                            	DFNode temp;
                                                if (!offset.c.isUnit())
                                                    temp = createOperation(dfPreheader, 104, n, offset.c );
                                                else { // offset.c is unit
                                                    temp = createLoadNode(dfPreheader, n);
                                                    // Unlike the results of createOperation, this load
                                                    // node is explicitly appended to the preheader here.
                                                    dfPreheader.insertToEnd(temp);
                                                }

                                                temp = createOperation(dfPreheader, 120, temp,
                                                                     createLoadNode( dfPreheader, new SemiConst(nShift) ));
                                                result = createOperation(dfPreheader, 96, result, temp );
                                            }
                                            
                                            // The finished address is stored into the new local at
                                            // the end of the preheader, so it is computed once,
                                            // before the loop body runs.
                                            DFNode ndStore = createStoreNode(dfPreheader, new SemiConst( newLocal, SemiConst.INVAR));
                                            dfPreheader.connect( result, ndStore, ConstMelnoVia.SingleDataEdge );
                                            dfPreheader.insertToEnd( ndStore );
                                            dfPreheader.cleanEdges();
                                            
                                            // now we convert access with address
                                            if (bDStore || (bSStore && !bDouble)) {
                                                // remove store & calculation and remember source
                                                DFNode ndStoreWord1 = null, ndStoreWord2 = null;
                                                DFNode ndValue = (DFNode)ndCmd.op(2);
                                                // A double store becomes a single command 16776974
                                                // that names the local and is fed the value over a
                                                // double-width data edge.
                                                if (bDouble) {
                                                    ndStoreWord2 = (DFNode)bb.melnovia.newCmd(16776974,
                                                                                            newLocal - nGlobalObjects);
                                                    bb.melnovia.insertBefore( ndCmd, ndStoreWord2 );
                                                    bb.melnovia.connect( ndValue, ndStoreWord2, ConstMelnoVia.DoubleDataEdge );
                                                } else {
                                                    // The single-word store takes the address from the
                                                    // new local and the value from the old source. Both
                                                    // are one-word data edges (format 1); the value,
                                                    // connected first, is operand 0.
                                                    DFNode temp = (DFNode)bb.melnovia.newCmd(25, newLocal - nGlobalObjects);
                                                    bb.melnovia.insertBefore( ndCmd, temp );
                                                    // connect old value and converted one
                                                    ndStoreWord2 = (DFNode)bb.melnovia.newCmd(65316);
                                                    bb.melnovia.connect( ndValue, ndStoreWord2, ConstMelnoVia.SingleDataEdge );
                                                    bb.melnovia.connect( temp, ndStoreWord2, ConstMelnoVia.SingleDataEdge );
                                                    bb.melnovia.insertBefore( ndCmd, ndStoreWord2 );
                                                }
                                                result = ndStoreWord2;
                                            } else {
                                                // create load instructions
                                            	DFNode ndLoadWord1 = null;
                                                // Load branch: a double load reads two words,
                                                // ndLoadWord1 at the address plus 4 and ndLoadWord2
                                                // at the address itself, and joins them with command
                                                // 16776966. A single load reads only ndLoadWord2.
                                                if (bDouble) {
                                                    DFNode temp = (DFNode)bb.melnovia.newCmd(25, newLocal - nGlobalObjects);
                                                    bb.melnovia.insertBefore( ndCmd, temp );
                                                    temp = createOperation(bb.melnovia, 96, temp,
                                                                                         createLoadNode(bb.melnovia, new SemiConst(4)) );
                                                    ndLoadWord1 = (DFNode)bb.melnovia.newCmd(65284);
                                                    bb.melnovia.connect( temp, ndLoadWord1, ConstMelnoVia.SingleDataEdge);
                                                    bb.melnovia.insertBefore( ndCmd, ndLoadWord1 );
                                                }
                                                DFNode temp = (DFNode)bb.melnovia.newCmd(25, newLocal - nGlobalObjects);
                                                bb.melnovia.insertBefore( ndCmd, temp );
                                                DFNode ndLoadWord2 = (DFNode)bb.melnovia.newCmd(65284);
                                                bb.melnovia.connect( temp, ndLoadWord2, ConstMelnoVia.SingleDataEdge );
                                                bb.melnovia.insertBefore( ndCmd, ndLoadWord2 );
                                                if (bDouble) {
                                                    result = (DFNode)bb.melnovia.newCmd(16776966, ndLoadWord1, ndLoadWord2);
                                                    // Besides the two operands passed to newCmd, a
                                                    // GlobalMemoryEdge is added from ndLoadWord2 to the
                                                    // joining command.
                                                    bb.melnovia.connect( ndLoadWord2, result, ConstMelnoVia.GlobalMemoryEdge );
                                                } else
                                                    result = ndLoadWord2;
                                                
                                                // Moves every outgoing edge of the original access
                                                // onto result, repeating until ndCmd's OutPrev link
                                                // points back at ndCmd itself.
                                                DuplexList list = ndCmd;
                                                while (list.OutPrev != ndCmd) {
                                                    DFEdge dfedge = (DFEdge)list.OutPrev;
                                                    bb.melnovia.reconnectFrom( dfedge, result );
                                                }
                                            }
                                            // The original access is removed only after its users
                                            // have been redirected (load case) or its replacement
                                            // has been inserted before it (store case).
                                            bb.melnovia.killNode(ndCmd);
                                            bb.melnovia.cleanEdges();
                                            
    										// With c zero the address does not depend on the
    										// index, so no update code is needed, and continue
    										// moves on to the next load/store command of the
    										// block.
    										if (offset.c.isZero())
    											continue; // just use constant
                                            
                                            // update the address local wherever the index variable
                                            // is written inside the loop
                                            for (int j=0; j<cfgNodes.length; j++) {
                                                if ( loop.nodes.search(cfgNodes[j]) != null
                                                    && cfgNodes[j].def.get(offset.i) ) {
                                                    CNode ndTemp = cfgNodes[j];
                                                    MelnoVia dfgTemp = ndTemp.melnovia;
                                                    Vector vLdStNodes1 = dfgTemp.getLdStNodes();
                                                    for (int k=0; k<vLdStNodes1.size(); k++) {
                                                        CmdNode ndStore1 = (CmdNode)vLdStNodes1.elementAt(k);
                                                        int writes[] = null;
                                                        // If writes throws, the block's graph is dumped to
                                                        // error1.vcg before the exception is rethrown.
                                                        try {
														    writes = NativeLO.this.writes(ndStore1);
                                                        } catch ( RuntimeException e ) {
                                                            dfgTemp.draw("error1.vcg");
                                                            throw e;
                                                        }
                                                        if (writes != null) {
                                                            if (writes[0] == offset.i) {
                                                                // getIncrement gives the step by which ndStore1
                                                                // changes i. The step is loaded, shifted with opcode
                                                                // 120, and added with opcode 96 to the value loaded
                                                                // from the new local.
                                                                SemiConst scIncrement = getIncrement(ndStore1);
                                                                
                                                                // Commands 21 and 54 name the local without the
                                                                // nGlobalObjects offset, like the other newCmd calls
                                                                // above.
                                                                DFNode ndLoadTemp = (DFNode)dfgTemp.newCmd(21, newLocal - nGlobalObjects);
                                                                DFNode ndLoadInc = createLoadNode( dfgTemp, scIncrement );
                                                                DFNode ndShift = (DFNode)dfgTemp.newConst(nShift);
                                                                ndLoadInc = createOperation(dfgTemp, 120, ndLoadInc, ndShift);
                                                                DFNode ndStoreTemp = (DFNode)dfgTemp.newCmd(54, newLocal - nGlobalObjects);
                                                                BCOOut.println("Creating store for local " + (newLocal-nGlobalObjects));
                                                                DFNode ndAdd = createOperation(dfgTemp, 96, ndLoadTemp, ndLoadInc );
                                                                dfgTemp.connect( ndAdd, ndStoreTemp, ConstMelnoVia.SingleDataEdge );
                                                                dfgTemp.insertBefore( ndStore1, ndLoadTemp );
                                                                dfgTemp.insertBefore( ndStore1, ndLoadInc );
                                                                dfgTemp.insertBefore( ndStore1, ndStoreTemp );
                                                                dfgTemp.cleanEdges();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        break;
                        default:
                        break;
                    }
                }
            }
        });
    }
}
