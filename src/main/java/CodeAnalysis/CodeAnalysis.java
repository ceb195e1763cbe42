/*
 * Computes per-block def and use sets over local-variable indices, then solves backward liveness
 * on the control-flow graph until nothing changes. computeDefAndUse scans each block's commands
 * from last to first to fill def and use. It also narrows cfGraph.booleanVar to variables assigned
 * only 0 or 1. A call to an analysable method of the current class is folded into def through that
 * callee's globalWrite list, and the callee is analysed on demand. computeLiveVar runs
 * computeDefAndUse first, then repeats in = (out - def) | use, where out is the union of the
 * successors' in-sets.
 */
package CodeAnalysis;

import CGraph.CGraph;
import CGraph.CNode;
import CGraph.ConstCGraph;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.MelnoVia;
import MelnoVia.QMNode;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import Optimizations.BCOOut;
import Optimizations.GlobalOptimizations;

import Utils.BitSet;
import Utils.IntegerVector;

import bco.BCO;

import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Method;

import java.util.Vector;

public class CodeAnalysis extends GlobalOptimizations {

  public CodeAnalysis(CGraph cfGraph ) {
    super( cfGraph );
  }

  /**
   * Reuses bs when it already has the requested size, clearing it, so a rerun or restart begins
   * from empty sets; a null or differently sized set is replaced by a new one.
   */
  public BitSet newBitSet(final BitSet bs, final int size) {
    if( bs == null ) {
      return( new BitSet(size) );
    } else {
      if( bs.size() != size ) {
        return( new BitSet(size) );
      } else {
        bs.clear();
        return( bs );
      }
    }
  }

  /**
   * True only for a Cmd1Node whose opcode and first extra operand both match, e.g. opc 25 with
   * opc1 0; any other node type gives false.
   */
  public final boolean cmpCmd1Node(final Node node, final int opc, final int opc1) {
    if( !(node instanceof Cmd1Node ) ) {
      return( false );
    }
    final Cmd1Node cmd1 = (Cmd1Node)node;
    return( (cmd1.opcode == opc) && (cmd1.add_opcode1 == opc1) );
  }

  public final void computeDefAndUse() {
    computeDefAndUse( false );
  }

  /**
   * Fills def and use for every block; the restart passes hasStore0 as true so that no virtual
   * call on local 0 is trusted.
   */
  public final void computeDefAndUse(
      boolean hasStore0 /* true once local 0 may have been overwritten */
      )
  {
    final ConstantPool cp = BCO.gclass.getClassFile().getConstantPool();
    boolean wasVirtCall = false; /* as one more label to repeat analisys */

    // A callee is analysed only while its globalWrite is null, so resetting this list first stops
    // a callee that calls back into this graph from starting this analysis again.
    cfGraph.globalWrite = new IntegerVector();
    cfGraph.noExternalCalls = true;
    final Vector selfCalls = new Vector(); /* CallNodes calling this method recurcivelly. */
                                     /* Storing them is a trick to prevent 'zero' call-graphs. */
    /* mark all as potentially boolean; */
    cfGraph.booleanVar = newBitSet( cfGraph.booleanVar, nObjects );
    // Every variable starts out assumed boolean; the scan below only ever clears bits.
    cfGraph.booleanVar.set();

    for( int i=0; i < cfgNodes.length; i++ ) {
      final CNode cNode = cfgNodes[i];

      cNode.def = newBitSet( cNode.def, nObjects );
      cNode.use = newBitSet( cNode.use, nObjects );
      final Vector CodeArray = cNode.melnovia.CodeArray;

      // Because the scan runs backward, a read counts as a use only if no write of the same index
      // was met earlier in this scan of the block.
      for( int k = CodeArray.size()-1; k >= 0; k-- ) {
        if( CodeArray.elementAt(k) instanceof CmdNode ) {
          final CmdNode cmdNode = (CmdNode) CodeArray.elementAt(k);
          final int opcode = cmdNode.opcode;
          if( Opcode.WasntInGraph( opcode ) ) {
            continue;
          }
          // Commands that neither load nor store a local are skipped.
          if( !(Opcode.isLocalStore( opcode ) ||
                Opcode.isLocalLoad( opcode ))
            ) {
            continue;
          }
          /** inter graph dependence analysis;
          find who the callee is. */
          if( cmdNode.isCall() ) {
            int cp_index = ((Cmd1Node)cmdNode).add_opcode1;
            // Calls into java/lang/ from a class outside it are skipped without marking external
            // calls. The exceptions are Object.wait, Thread.yield and Thread.sleep, which go on
            // like other calls.
            if( cp.getRefClass( cp_index ).regionMatches( 0, "java/lang/", 0, 10 ) &&
                !BCO.gclass.getClassFile().getName().regionMatches( 0, "java/lang/", 0, 10 ) ) {
              final String method_name = cp.getRefName( cp_index );
              final String class_name = cp.getRefClass( cp_index );
              if(
                   !(( class_name.equals( "java/lang/Object" ) && 
                       method_name.equals( "wait" )    
                      ) 
                     || 
                     ( class_name.equals( "java/lang/Thread" ) &&
                       method_name.equals("yield") 
                     )
                     ||
                     ( class_name.equals( "java/lang/Thread" ) &&
                       method_name.equals("sleep" )
                     )
                   )
                ) {
                BCOOut.debug( new StringBuffer().append(cp.getRefClass(cp_index)).
                                append(" skipped").toString()
                            );
                continue;
              }
            }
            boolean fromThisClass = false;
            if( cp.getRefClass( cp_index ).equals( BCO.gclass.getClassFile().getName() ) &&
                BCO.gclass.getClassFile().getMethod( cp.getRefName(cp_index), cp.getRefDescriptor(cp_index)) != null &&
                BCO.gclass.getCGraph_CP( cp_index ) != null 
              ) { // if call is to a method of the current class
               //and method is found in the current class
               //and this call refers to a method whose call graph exists
               // then indirect modification of fields can take place.
              fromThisClass = true;
            }
            if( fromThisClass ) {
              final CGraph met_cfg = BCO.gclass.getCGraph_CP( cp_index );
              final Method met_info = met_cfg.getMethodInfo();
              // A call back into this same graph has no finished summary yet, so the block is
              // remembered and receives the completed globalWrite after the scan.
              if( met_cfg == cfGraph ) {
                selfCalls.addElement( cNode );
                continue;
              } else {
                // Abstract or native callees have no body to analyse, so the call counts as
                // external.
                if( met_info.isAbstract() || met_info.isNative() ) {
                  fromThisClass = false;
                } else {
                  if( met_info.isStatic() || met_info.isFinal() || met_info.isPrivate() ) {
                     // 'guaranteed' equality to muthods of this class
                  } else {
                    // virtual call: only trusted when invoked on an unmodified 'this' (aload_0)
                    fromThisClass = !hasStore0 && cmpCmd1Node(
                                      MelnoVia.dataSource( cmdNode ),
                                      25, 0
                                    );
                    // Remembers that a virtual call was trusted, so a later write to local 0
                    // forces a restart.
                    if( fromThisClass ) {
                      wasVirtCall = true;
                    }
                  }
                }
              }
              if( fromThisClass ) {
                // The callee is analysed on demand if no globalWrite list exists for it yet.
                if( met_cfg.globalWrite == null ) {
                  BCOOut.printDL( "CALL computeDefAndUse on ",
                                met_cfg.nodeBegin()
                              );
                  (new CodeAnalysis( met_cfg )).computeDefAndUse();
                  BCOOut.printDL( "RET  computeDefAndUse on ",
                                met_cfg.nodeBegin()
                              );
                }
                // if computed globals for the current call is successfull
                if( met_cfg.codeanalysis && met_cfg.noExternalCalls ) {
                  // Each callee global write is added to this graph's list, and when cpIndex maps
                  // it to a slot (value >= 0) that slot is marked defined in this block.
                  for( int j=0; j < met_cfg.globalWrite.size(); j++ ) {
                    final int ind = met_cfg.globalWrite.getInt( j );
                    cfGraph.globalWrite.chackedAdd( ind );
                    final int loc_ind = cpIndex[ind];
                    if( loc_ind >= 0 ) {
                      cNode.def.set( loc_ind );
                    }
                  }
                } else {
                  // A callee that is not yet analysed, or that makes external calls itself, gives
                  // no usable summary.
                  fromThisClass = false;
                }
              }
            }
            // Any call not resolved to a trusted summary marks both this block and the whole graph
            // as having external calls.
            if( !fromThisClass ) {
              cfGraph.noExternalCalls = false;
              cNode.hasExternalCalls = true;
            }
            // A trusted call reaches the local read/write step below only when the block has
            // isCondCode set.
            if( !fromThisClass || !cNode.isCondCode ) {
              continue;
            }
            /** end of inter graph dependency analysis. */
          }
          // compute def and use on local level
          int nodeReads[];
          if( cmdNode instanceof Cmd1Node ) {
            nodeReads = reads( (Cmd1Node)cmdNode );
          } else {
            nodeReads = null;
          }
          // Only the first two indices returned by reads are examined.
          if( nodeReads != null ) {
            if( !(cNode.def.get( nodeReads[0] )) ) {
              cNode.use.set( nodeReads[0] );
            }
            if( nodeReads.length > 1 ) {
              if( !(cNode.def.get( nodeReads[1] )) ) {
                cNode.use.set( nodeReads[1] );
              }
            }
          }
          // Each written index goes into def, whether one or two are returned.
          final int nodeWrites[] = writes( cmdNode );
          if( nodeWrites != null ) {
            for( int j=0; j < nodeWrites.length; j++ ) {
              final int varind = nodeWrites[j];
              cNode.def.set( varind );
              // If a virtual call was already trusted, the whole analysis restarts with hasStore0
              // true, and newBitSet clears the sets. Otherwise only virtual calls met later in
              // this scan lose trust.
              if( varind == 0 ) {
                if( wasVirtCall ) {
                  computeDefAndUse( true );
                  return;
                } else {
                  hasStore0 = true;
                }
              }
            }
            // A two-slot write can't hold a boolean, so both indices lose the flag.
            if( nodeWrites.length > 1 ) {
              cfGraph.booleanVar.clear( nodeWrites[0] );
              cfGraph.booleanVar.clear( nodeWrites[1] );
            } else {
              final int varind = nodeWrites[0];
              // One slot stays boolean only if its source is the integer constant 0 or 1, or a
              // ?-node whose two integer values are each 0 or 1. E.g. storing 1 keeps the bit,
              // while storing 5 clears it for good.
              if( cfGraph.booleanVar.get( varind ) ) {
                boolean isbool = false;
                final Node src0 = MelnoVia.dataSource( cmdNode );
                if( src0 instanceof ConstNode ) {
                  ConstNode constNode = (ConstNode)src0;
                  if( constNode.Type == ConstNode.IntegerType ) {
                    int constVal = constNode.value.intValue();
                    if( constVal == 0 || constVal == 1 ) {
                      isbool = true;
                    }
                  }
                } else if( src0 instanceof QMNode ) {
                  final QMNode iQMark = (QMNode)src0;
                  if( Opcode.isQMark( iQMark.opcode ) &&
                      iQMark.Type == QMNode.IntegerType
                    ) {
                    int constVal0 = iQMark.add_opcode1.intValue();
                    int constVal1 = iQMark.add_opcode2.intValue();
                    if( (constVal0 == 0 || constVal0 == 1) &&
                        (constVal1 == 0 || constVal1 == 1)
                      ) {
                      isbool = true;
                    }
                  }
                }
                if( !isbool ) {
                  cfGraph.booleanVar.clear( varind );
                }
              }
            }
          }
        }
      }
    }
    // Blocks with self-calls get this graph's completed globalWrite, mapped to local slots in the
    // same way.
    for( int i = 0; i < selfCalls.size(); i++ ) {
      final CNode cNode = (CNode)selfCalls.elementAt(i);

      for( int j=0; j < cfGraph.globalWrite.size(); j++ ) {
        final int ind = cfGraph.globalWrite.getInt( j );
        final int loc_ind = cpIndex[ind];
        if( loc_ind >= 0 ) {
          cNode.def.set( loc_ind );
        }
      }
    }
    // Marks this graph's summary as usable by the callers handled above.
    cfGraph.codeanalysis = true;
  }

  /**
   * Repeats full passes over all blocks until one pass leaves every in-set unchanged.
   */
  public final void computeLiveVar() {

    // compute def and use
    computeDefAndUse();
    // allocate in/out data structures
    for( int i=0; i < cfgNodes.length; i++ ) {
      final CNode cNode = cfgNodes[i];
      cNode.in = newBitSet( cNode.in, nObjects );
      cNode.out = newBitSet( cNode.out, nObjects );
    }
    boolean change = true;
    final BitSet oldIn = new BitSet( nObjects );
    int nIterations = 0;
    while( change ) {
      nIterations++;
      change = false;
      for( int i=0; i < cfgNodes.length; i++ ) {
        final CNode bb = cfgNodes[i];
        oldIn.copy( bb.in );
        final Vector bbSuccessors = bb.getAllSuccessors();
        // A block with no successors has in equal to its use set.
        if( bbSuccessors.size() == 0 ) {
          bb.in.copy( bb.use );
        } else {
          CNode sBB;
          // If the first successor is not a CNode, the cast fails and use is merged into in. The
          // next successor then takes its place after the first is removed; with no other
          // successor the block is done for this pass.
          try {
            sBB  = (CNode) bbSuccessors.elementAt( 0 );
          } catch( ClassCastException e ) {
            bb.in.or( bb.use );
            if( !bb.in.equals( oldIn ) )  {
              change = true;
            }
            if( bbSuccessors.size() > 1 ) {
              bbSuccessors.removeElementAt( 0 );
              sBB = (CNode) bbSuccessors.elementAt( 0 );
            } else {
              continue;
            }
          }
          // E.g. successor in-sets {1} and {2} give out {1,2}; with def {2} and use {3}, the new
          // in is {1,3}.
          bb.out.copy( sBB.in );
          for( int j=1; j < bbSuccessors.size(); j++ ) {
            sBB  = (CNode) bbSuccessors.elementAt( j );
            bb.out.or( sBB.in );
          }
          bb.in.copy( bb.out );
          bb.in.sub( bb.def );
          bb.in.or( bb.use );

          // exception handler flow: merge the in-set of every successor
          // reached from the current node by an exception handler edge
          for(int j=0;j<bbSuccessors.size(); j++) {
            // When a successor is reached from this block by an exception edge, its in-set is
            // merged straight into this block's in. Variables live at the handler then count as
            // live on entry here too.
            sBB = (CNode)bbSuccessors.elementAt( j );
            for( DuplexList list = sBB.InPrev; list != sBB; list = list.InPrev ) {
              Edge ed = (Edge) list;
              if( ed.hasFormat( ConstCGraph.ExceptionControlEdge ) && ed.getFrom() == bb ) {
                bb.in.or( sBB.in );
              }
            }
          }  
        }
        // Any change to an in-set forces one more full pass.
        if( !bb.in.equals( oldIn ) ) {
          change = true;
        }
      }
    }
  }

}
