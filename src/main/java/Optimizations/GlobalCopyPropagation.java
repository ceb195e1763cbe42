/*
 * Extends the inherited copy propagation to work across control-flow nodes (CNode), each holding a
 * graph of commands (melnovia) and the live-variable bit sets in, out, use and def. Take a local
 * variable whose last store in a node is live out but not loaded there. findFirstVarUse looks
 * through successors over data edges for the single node that next needs it, and
 * processGlobalCopyPropagation moves the store's subgraph into that node, merging it with a load
 * there when one exists. processCNode runs the inherited pass, refreshes liveness when needed,
 * then does out-copy propagation and stack-edge cleanup, and, unless RTsafe is set, removes array
 * variables whose elements are never loaded. firstVarUse and checkNodes carry search results and
 * are cleared by the two-argument findFirstVarUse before each search.
 */
package Optimizations;

import CGraph.CGraph;
import CGraph.CNode;

import RalvoTec.RalvoTec;

import MelnoVia.Cmd1Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstMelnoVia;
import MelnoVia.MelnoVia;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;

import bco.BCO;

import com.sun.javawand.classfile.Method;

import java.util.Vector;

import options.Options;

public class GlobalCopyPropagation extends CopyPropagation implements ConstMelnoVia
{
  /**
   * The one node found so far that needs the variable next; null until a search records one.
   */
  private CNode firstVarUse;

  public GlobalCopyPropagation(CGraph cGraph)
  {
	super(cGraph);
	firstVarUse=null;
  }

  /**
   * Maps a command to the slots it reads. Locals are numbered after the nGlobalObjects globals, so
   * iload with add_opcode1 3 and nGlobalObjects 5 yields {8}. lload and dload also take the next
   * slot for the high word. getstatic and getfield map the operand through cpIndex. Any other
   * opcode yields null.
   */
  public int[] reads(Cmd1Node cmdNode) {
	int index[]=null;
	switch (cmdNode.opcode) {
	  case 21:  // iload
	  case 23:  // fload
	  case 25:  // aload
	  case 132: // iinc
	  case 169: // ret
		index = new int[1];  
		index[0] =nGlobalObjects+cmdNode.add_opcode1;
		break;
	  case 22:  // lload
	  case 24:  // dload
		index = new int[2];  
		index[0] =nGlobalObjects+cmdNode.add_opcode1;
		index[1] =nGlobalObjects+cmdNode.add_opcode1+1;
		break;
	  case 178: // getstatic
	  case 180: // getfield
		index = new int[1];  
		index[0] =cpIndex[cmdNode.add_opcode1];
		break;		
	} 	
	return index;  
  }
  
  /**
   * True for edges of either data format, SingleDataEdge or DoubleDataEdge; the successor searches
   * follow only these between CNodes.
   */
  public static boolean isJumpEdge(Edge edge){
	return edge.hasFormat(SingleDataEdge)||edge.hasFormat(DoubleDataEdge);
  }  
  
  /**
   * True when no use was recorded yet or cNode is the recorded one; false when a second, different
   * node needs the variable, which makes the target ambiguous.
   */
  private boolean newVarUse(CNode cNode)
  {
	if(firstVarUse==null)
	{
	  firstVarUse=cNode;
	  return true;
	}
	else
	{
	  if(firstVarUse==cNode)
	  {
		BCOOut.debug("02_globalFindFirstVarUse: two used are identical ");	
		return true;
	  }
	  BCOOut.printDL_("02_globalFindFirstVarUse: ",firstVarUse);
	  BCOOut.printDL_("and ",cNode);	
	}
	return false;
  }
  /**
   * Other predecessors of visited successors that also have the variable live out; each must be
   * reached by the same search.
   */
  private Vector checkNodes=new Vector();

  /**
   * Depth-first walk in which color marks visited nodes, so loops end and a revisited node counts
   * as success. For each successor with var_ind live in, it collects that successor's other
   * live-out predecessors. The successor is then recorded as the use if it reads the variable or
   * defines one of the sg_use sources; otherwise the walk goes on through it. Fails on a second
   * distinct use or on a data predecessor that is not a CNode.
   */
  public boolean findFirstVarUse(CNode srcCNode,int var_ind,int color)
  {
	if(srcCNode.color==color)
	{
	  return true;
	}
	
	srcCNode.color=color;
	DuplexList ed;
	Edge edge;
	CNode firstUse=null;

	for(ed=srcCNode.OutPrev; ed!=srcCNode; ed=ed.OutPrev)
	{
	  edge=(Edge)ed;
	  if(isJumpEdge(edge))
	  {
		Node node=edge.getTo();
		if(node instanceof CNode)
		{
		  CNode cNode=(CNode)node;
		  if(cNode.in.get(var_ind))
		  {
			BCOOut.printDL("02_globalFindFirstVarUse: ",ed);
			DuplexList ed2;
			Edge edge2;
			for(ed2=cNode.InPrev; ed2!=cNode; ed2=ed2.InPrev)
			{
			  // Skips the edge just followed, so only other entries into cNode are collected.
			  if(ed2==ed) continue;	
			  edge2=(Edge)ed2;
			  if(isJumpEdge(edge2))
			  {
				Node node2=edge2.getFrom();
				if(node2 instanceof CNode)
				{
				  CNode cNode2=(CNode)node2;
				  if(cNode2.out.get(var_ind))
				  {
				      checkNodes.addElement(cNode2);
				  }
				}
				else return false;
			  }
			}

			if(!cNode.use.get(var_ind))
			{
			  int i=0;
			  while(i<sg_use.size())
			  {
				if (cNode.def.get(sg_use.getInt(i)))
				{
				  BCOOut.printDL("02_globalFindFirstVarUse: source #"+sg_use.get(i)+" assign in ",cNode);
				  if(!newVarUse(cNode))
				  {
					BCOOut.debug("02_globalFindFirstVarUse: assign to source var on global level is found");
					return false;
				  }
				  break;
				}
				i++;
			  }
			  // A node just recorded as the use is not walked further; otherwise the walk
			  // continues through it, and a failure below makes this call fail too.
			  if(firstVarUse==cNode||findFirstVarUse(cNode,var_ind,color))  continue;
			  return false;
			}
			else
			{
			  BCOOut.printDL("02_globalFindFirstVarUse: var use in ",cNode);
			  if(!newVarUse(cNode))
			  {
				BCOOut.debug("two used are found ");
				return false;
			  }
			}
		  }
		}
	  }
	}
	return true;	
  }
  /**
   * Store that ended the last findVarLoad scan; a scan that reaches the end without a store leaves
   * it unchanged.
   */
  private Node findVarLoad_lastStore;
  
  /**
   * Looks along cNode's memory chain for the single load of var_ind before any store to it. A
   * store ends the scan and returns the load found so far, possibly null. A second load, or a load
   * feeding more than one data edge, gives null. At the end of the chain the load is returned only
   * if the variable is not live out of cNode.
   */
  public Node findVarLoad(CNode cNode,int var_ind)
  {
	MelnoVia dfg= cNode.melnovia;
	Node cfg_begin=dfg.nodeBegin();
	Node graph_end=dfg.nodeEnd();
	Cmd1Node loadCmd=null;
	// walk the global memory chain (edge format 64)
	Node nd=cfg_begin.nextNode(GlobalMemoryEdge);
	while (nd!=graph_end)
	{
	  Node node=nd;
	  nd=nd.nextNode(GlobalMemoryEdge);
	  if(node==null)
	  {
		BCOOut.error("copyPropogation: GlobalMemory edge not found");	
	  }	
	  if(!(node instanceof Cmd1Node))
	  {
		continue;
	  }
	  Cmd1Node op=(Cmd1Node)node;
	  int opcode=op.opcode;

	  boolean isLoad=Opcode.isLocalLoad(opcode);
	  boolean isStore=Opcode.isLocalStore(opcode);
	  if(!(isLoad||isStore)) continue;
	  // iinc and ret name the slot but are neither accepted nor treated as stores.
	  if(opcode==132    // iinc
		||opcode==169) continue; // ret
	  int ind=op.add_opcode1+nGlobalObjects;
	  if(ind!=var_ind) continue;
	  if(!isLoad)
	  {
		findVarLoad_lastStore=op;
		return loadCmd;
	  }

	  if(loadCmd!=null)
	  {
		return null;
	  }

	  if(numberDataOutEdges(node)>1) return null;
	  loadCmd=op;

	} //while
	if(!cNode.out.get(var_ind)) return loadCmd;
	return null;

  }

  /**
   * Starts one search with a fresh color and cleared results. If the use found is srcCNode itself
   * and var_ind is the subgraph's only source, a load in srcCNode whose scan stops at
   * lastStore[var_ind] lets that store be deleted (opt 59), and null is returned. Otherwise the
   * use is returned only if every collected predecessor got this color, since an unreached one
   * could supply another value.
   */
  public CNode findFirstVarUse(CNode srcCNode,int var_ind)
  {
	int color=cfGraph.getFreeColor();
	firstVarUse=null;
	checkNodes.removeAllElements();

	BCOOut.debug("sg_use.size() ========== "+sg_use.size());
	if (findFirstVarUse(srcCNode,var_ind,color))
	{
	  BCOOut.printDL("firstVarUse=",firstVarUse);
	  if(firstVarUse==srcCNode)
	  {
		BCOOut.debug("firstVarUse==srcCNode");
		BCOOut.debug("sg_use.size()="+sg_use.size());
		if(sg_use.size()>0) BCOOut.debug("sg_use.get(0)="+sg_use.get(0));
		BCOOut.debug("var_ind="+var_ind);
		if(sg_use.size()==1)
		{
		  if(sg_use.getInt(0)==var_ind)
		  {
			Node loadNode=findVarLoad(srcCNode,var_ind);
			if(loadNode!=null&&findVarLoad_lastStore==lastStore[var_ind])
			{
			  DeadCode.delNode(srcCNode,lastStore[var_ind]);
			  OptimizationInfo.addOpt(59);
			  return null;
			}
		  }
		}
	  }

	  for (int i=0;i<checkNodes.size();i++)
	  {
		Node node=(Node)checkNodes.elementAt(i);
		if(node.color!=color)
		{
			BCOOut.debug("02_globalFindFirstVarUse: another value can be entered");
			return null;
		}
		BCOOut.printDL("cNode color_is_Ok: ",node);
	  }	
	  return firstVarUse;
	}
	return null;
  }

  /**
   * Moves each out edge of base_begin whose target has sg_color to new_begin; ed is advanced
   * before reconnectFrom alters base_begin's edge list.
   */
  protected void moveBeginEdgesTo(Node new_begin)
  {
	DuplexList ed=base_begin.OutPrev;
	while(ed!=base_begin)
	{
	  Edge edge=(Edge)ed;
	  ed=ed.OutPrev;

	  Node node=edge.getTo();
	  if(node.color!=sg_color) continue;	

	  BCOOut.printDL("edge before: ",edge);
	  base.reconnectFrom(edge,new_begin);
	  BCOOut.printDL("edge after:  ",edge);
	}
  }
  /**
   * Walks the stack-edge chain and removes each adjacent pair whose opcodes match one of the two
   * listed combinations, provided neither node links to anything but the other. An order edge
   * leaving a removed node is rerouted: its target gets a SpecialEdge from the begin node if it
   * has no incoming edge left, and an order edge from the surviving stack predecessor unless that
   * predecessor is the begin node.
   */
  public final void cleanStackEdge(CNode cnode)
  {
	MelnoVia melnovia=cnode.melnovia;
	
	// stack edges have format 8
	Edge stackEdge = melnovia.nodeBegin().getOutEdge(StackEdge);
	if(stackEdge != null)
	{
	  Node prevNode = stackEdge.getFrom();
	  Node nextNode = stackEdge.getTo();
	  while(nextNode != melnovia.nodeEnd())
	  {
		// The test needs a command on the left, so the begin node never starts a pair.
		if(prevNode != melnovia.nodeBegin()) 
		{
		  int opNext = ((CmdNode)nextNode).opcode;
		  int opPrev = ((CmdNode)prevNode).opcode;
		  
		  if( (opPrev == 16776962 && opNext == 16776960) ||
			(opPrev == 16776963 && opNext == 16776961)	)
		  {
			//successors of prevNode and predecessors of nextNode
			Vector prevPred = prevNode.getAllSuccessors();		
			Vector nextPred = nextNode.getAllPredecessors();

			int prevPredSize = prevPred.size();
			int nextPredSize = nextPred.size();
			
			// Vector.removeElement drops one occurrence per call, so it is repeated size times to
			// strip every link between the pair; empty vectors then mean no other node is
			// connected.
			for(int i=0;i<prevPredSize;i++)
			  prevPred.removeElement(nextNode);
			for(int i=0;i<nextPredSize;i++)
			  nextPred.removeElement(prevNode);
			  
			if(prevPred.isEmpty() && nextPred.isEmpty())
			{
			  //first - deal with prevNode
			  Node nodeTo = null;
			  
			  if( (nodeTo = prevNode.nextNode(OrderEdge)) != null )
			  {
				prevNode.getOutEdge(OrderEdge).delete();
				if( !nodeTo.hasInEdge() )
				  melnovia.connect(melnovia.nodeBegin(),nodeTo,SpecialEdge);
					
				if( prevNode.prevNode(StackEdge) != melnovia.nodeBegin() )
				  melnovia.connect(prevNode.prevNode(StackEdge), nodeTo, OrderEdge);
			  }
			  prevNode = prevNode.prevNode(StackEdge);
			  melnovia.deleteNode(prevNode.nextNode(StackEdge));
					
			  //second - deal with nextNode
			  nodeTo = null;
			  if( (nodeTo = nextNode.nextNode(OrderEdge)) != null )
			  {
				nextNode.getOutEdge(OrderEdge).delete();
				if( !nodeTo.hasInEdge() )
				  melnovia.connect(melnovia.nodeBegin(),nodeTo,SpecialEdge);
				  
				if( prevNode != melnovia.nodeBegin() )
				  melnovia.connect(prevNode, nodeTo, OrderEdge);
			  }
			  nextNode = nextNode.nextNode(StackEdge);
			  melnovia.deleteNode(nextNode.prevNode(StackEdge));
			  
			  // Skips the advance, so the pair that becomes adjacent is tested too and nested
			  // matching pairs collapse in one pass.
			  continue;
			}	
		  }
		}
		prevNode = nextNode;
		nextNode = nextNode.nextNode(StackEdge);
	  }
	} else BCOOut.println("Can`t find StackEdge in MelnoVia.");
  }
  
  /**
   * Handles each slot with at most one load whose last store writes its low half, when the value
   * is live out and not loaded here. The store's data subgraph moves into the single successor
   * that needs it next; for two-word values both halves must share the store and the use. If that
   * successor has no matching load, the store's non-memory out edges are cut and its chain goes
   * before the first memory node (opt 57). If it has one, the chain goes at the load and store and
   * load are deleted (opt 56).
   */
  protected void processGlobalCopyPropagation(CNode cNode)
  {
	int i,n_loads;
	boolean twoWordSize;
	BCOOut.printDL_("02_######################## ",cfg_begin);
	BCOOut.printDL("  ",cNode);
	for(i=nGlobalObjects;i<nObjects;i++)
	{
	  n_loads=nLoads[i];	
	  if(n_loads<0||n_loads>1) continue;
	  BCOOut.debug("02_________________________LOCAL VAR "+(i-nGlobalObjects));	

	  Cmd1Node cmdStore=lastStore[i];
	  // A two-word store sits in lastStore at both its slots; the slot past add_opcode1 is its
	  // high part, handled together with the low one.
	  if(cmdStore.add_opcode1+nGlobalObjects!=i)
	  {
		BCOOut.debug("this is high part of store cmd");
		continue;	
	  }

	  twoWordSize=isTwoWordGMCmd(cmdStore.opcode);

	  BCOOut.debug("out="+cNode.out.get(i));
	  if(cNode.out.get(i)&&n_loads==0)
	  {
		if( !findDataSubGraph(cmdStore,true)) continue;

		if(!testSourceVar(cmdStore,base_end))  continue;

		CNode varUse=findFirstVarUse(cNode,i);
		if(varUse==null) 
		{
		  BCOOut.debug("findFirstVarUse failed");
		  continue;
		}

		if(twoWordSize)
		{
		  if(lastStore[i+1]!=cmdStore)
		  {
			BCOOut.debug("findFirstVarUse for high part failed");
			continue;
		  }
		  if(findFirstVarUse(cNode,i+1)!=varUse)
		  {
			BCOOut.debug("var usings are different");
			continue;
		  }
		}

		BCOOut.printNode_("02_moving local var "+(i-nGlobalObjects)+" from ",cNode);
		BCOOut.printDL(" to  ",varUse);
		Node cmdLoad=findVarLoad(varUse,i);
        if(twoWordSize)
		{
		  if (findVarLoad(varUse,i+1)!=cmdLoad) cmdLoad=null;
		}

		MelnoVia newBase=varUse.melnovia;
		Node new_begin=newBase.nodeBegin();
		if (cmdLoad==null)
		{
		  DuplexList ed=cmdStore;
		  Edge edge;
		  // Disconnecting removes the edge from the list, so ed advances only past kept memory
		  // edges.
		  while(ed.OutPrev!=cmdStore)
		  {					
			edge=(Edge)ed.OutPrev;
			if(!MelnoVia.isGMEdge(edge))
			{
			  BCOOut.printDL("02_disconnecting not GM out edge: ",edge);
			  base.disconnect(edge);
			}
			else ed=edge;
		  }



		  Node firstGMNode=MelnoVia.nextGMNode(new_begin);
		  moveGMNodes(cmdStore,firstGMNode);
		  OptimizationInfo.addOpt(57);
		}
		else
		{
		  if(!testSourceVar(new_begin,cmdLoad)) continue;
		  
		  moveGMNodes(cmdStore,cmdLoad);
		  delStoreAndLoad(cmdStore,cmdLoad);
		  OptimizationInfo.addOpt(56);
		}

		moveBeginEdgesTo(new_begin);

		// When newBase's next free color is below sg_color, getFreeColor is called with the gap;
		// newColor 3 and sg_color 7 pass 4.
		int newColor=newBase.getFreeColor();
		if(newColor<sg_color) newBase.getFreeColor(sg_color-newColor);

	  }
	}
  }

  /**
   * For each candidate slot whose value, both halves for two-word types, is not live out of cNode,
   * calls analysePrevValue and counts opt 55 when it returns true.
   */
  protected void processOutCopyPropagation(CNode cNode)
  {
	int i,n_loads;
	boolean twoWordSize;
	
	BCOOut.printDL_("01_######################## ",cfg_begin);
	BCOOut.printDL("  ",cNode);
	for(i=nGlobalObjects;i<nObjects;i++)
	{
	  n_loads=nLoads[i];	
	  if(n_loads<0||n_loads>1) continue;
	  BCOOut.debug("01_________________________LOCAL VAR "+(i-nGlobalObjects));	

	  Cmd1Node cmdStore=lastStore[i];
	  if(cmdStore.add_opcode1+nGlobalObjects!=i)
	  {
		BCOOut.debug("this is high part of store cmd");
		continue;	
	  }

	  twoWordSize=isTwoWordGMCmd(cmdStore.opcode);

	  BCOOut.debug("out="+cNode.out.get(i));
	  if(!cNode.out.get(i)&&(!twoWordSize||!cNode.out.get(i+1)))
	  {
		if(analysePrevValue(i,twoWordSize))
		{
		  OptimizationInfo.addOpt(55);
		}
	  }
	}
  }

  /**
   * Empty here; processCNode calls it after stack-edge cleanup.
   */
  protected void qmark_to_ixor()
  {
  }

  /**
   * Counter 60 is read before the inherited pass. If that pass raised it, or out sets are absent,
   * liveness is recomputed, because the steps below read out.
   */
  protected void processCNode(CNode cNode)
  {
	int old_bneg=OptimizationInfo.allOpt[60];

	super.processCNode(cNode);
	if(cNode.out==null||OptimizationInfo.allOpt[60]>old_bneg)
	{
	  RalvoTec ralvoTec=new RalvoTec(cfGraph);
	  ralvoTec.computeLiveVar();
	}


	processOutCopyPropagation(cNode);

	cleanStackEdge(cNode);
	qmark_to_ixor();
	Method info = cfGraph.getMethodInfo();
	Options opt = BCO.cfOptions.getMethodOptions(info);
	if(!opt.RTsafe)
		checkArr();
  }
  /**
   * Returns the CNode right after the graph's begin node whose begin_pc is 0, or null if there is
   * none.
   */
  protected CNode getFirstCNode(CGraph cfg)
  {
	DuplexList ed;
	Node cfg_begin,node;
	cfg_begin=cfg.nodeBegin();

	for(ed=cfg_begin.OutPrev; ed!=cfg_begin; ed=ed.OutPrev) {
	  node=((Edge)ed).getTo();
	  if(node instanceof CNode&&
		 ((CNode)node).begin_pc==0) return (CNode)node;
	}
	return null;
  } 

  /**
   * For each store in the current node whose value comes from a newarray command, checks how the
   * variable is used across the graph. If no array load reads through it, each of its loads, with
   * the load's consumer, and each of its stores is deleted.
   */
  protected void checkArr()
  {
	Node nd,node,newarr;
	int  opcode,varind;
	for(nd=MelnoVia.nextGMNode(base_begin);nd!=base_end;)
	{
	  node=nd; if(node==null) break;
	  nd=MelnoVia.nextGMNode(nd);
	  
	  varind=indOfStore(node);
	  if(varind<0) continue;
	  newarr=MelnoVia.dataSource(node);
	  if(!(newarr instanceof CmdNode)) continue;
	  opcode=((CmdNode)newarr).opcode;
	  if(opcode!=188) continue; // newarray
	  BCOOut.printDL("07_newarray is found: ",MelnoVia.dataOutEdge(newarr));

	  if(!findArrOperations(cfGraph,varind)) 
	  {
		BCOOut.debug("07_findArrOperations failed");
		continue;
	  }
	  BCOOut.debug("07_num_var_stores="+num_var_stores+
				   "  num_arr_loads="+num_arr_loads);

	  if(num_arr_loads==0)
	  {
		removeLocalVariable(cfGraph,varind);
	  }
	}
  }
  /**
   * Filled by findArrOperations; static, so shared by all instances and reset only by the CGraph
   * overload.
   */
  static int num_arr_loads=0;
  static int num_arr_stores=0;
  static int num_var_stores=0;
  
  /**
   * Points the inherited base_begin and base_end at this node's graph, then counts stores of
   * varind and the array loads and stores its loads feed. Fails when a load has other than exactly
   * one data target, or when that target is no array access.
   */
  private boolean findArrOperations(CNode cNode,int varind)
  {
	Node nd,node,op;
	int  opcode;


	MelnoVia base=cNode.melnovia;
	base_begin=base.nodeBegin();
	base_end=base.nodeEnd();

	for(nd=MelnoVia.nextGMNode(base_begin);nd!=base_end;)
	{
	  node=nd; if(node==null) break;
	  nd=MelnoVia.nextGMNode(nd);
  
 	  if(indOfStore(node)==varind)
	  {
		num_var_stores++;
	  }
	  else if(indOfLoad(node)==varind)
	  {
		if(MelnoVia.numberDataTargets(node)!=1)
		{
		  BCOOut.debug("07_ >1");
		  return false;
		}
		op=MelnoVia.dataTarget(node);
		opcode=cmdOpcode(op);
		if(Opcode.isArrayLoad(opcode))
		  num_arr_loads++;
		else if(Opcode.isArrayStore(opcode))
		  num_arr_stores++;
		else
		{
		  BCOOut.printDL_("07_unsupp arr op: ",op);	
		  if(	op instanceof Cmd1Node)
		  {
			BCOOut.debug(" add_opcode1="+((Cmd1Node)op).add_opcode1);	
		  }
		  else
		  {
			BCOOut.debug(" (CmdNode)");	
		  }
		  return false;
		}
	  } 
	}
	return true;
  }

  /**
   * Resets the counters and checks each CNode reached by an out edge of the graph's begin node;
   * fails at the first failing node or once more than one store of the variable has been counted.
   */
  boolean findArrOperations(CGraph cfg,int varind){
	DuplexList ed;
	Node cfg_begin,cfg_end,node;
	num_arr_loads=0;
	num_arr_stores=0;
	num_var_stores=0;

	cfg_begin=cfg.nodeBegin();
	cfg_end=cfg.nodeEnd();

	for(ed=cfg_begin.OutPrev; ed!=cfg_begin; ed=ed.OutPrev) 
	{
	  node=((Edge)ed).getTo();
	  if(node!=cfg_end&&node instanceof CNode)
	  {
		if(!findArrOperations((CNode)node,varind)) return false;
		if(num_var_stores>1)
		{
		  BCOOut.debug("07_num_var_stores > 1");
		  return false;
		}
	  }
	}
	return true;
  }

  /**
   * Deletes each load of varind with its data target, and each store of it. nd is advanced first
   * so deleting does not break the walk, and the target is fetched while the load still links to
   * it.
   */
  void removeLocalVariable(CNode cNode,int varind)
  {
	Node nd,node;
	int  s=0;

	MelnoVia base=cNode.melnovia;
	base_begin=base.nodeBegin();
	base_end=base.nodeEnd();

	for(nd=MelnoVia.nextGMNode(base_begin);nd!=base_end;)
	{
	  node=nd; if(node==null) break;
	  nd=MelnoVia.nextGMNode(nd);
	  
	  if(indOfLoad(node)==varind)
	  {
		BCOOut.printDL("07_deleting ",MelnoVia.dataTarget(node));
		DeadCode.delNode(cNode,MelnoVia.dataTarget(node));
		BCOOut.printDL("07_deleting ",node);
		DeadCode.delNode(cNode,node);
	  } 
	  else if(indOfStore(node)==varind)
	  {
		BCOOut.printDL("07_deleting ",node);
		DeadCode.delNode(cNode,node);
	  }
	}
  }

  /**
   * Applies the per-node removal to each CNode reached by an out edge of the graph's begin node.
   */
  void removeLocalVariable(CGraph cfg,int varind)
  {
	DuplexList ed;
	Node cfg_begin,cfg_end,node;

	cfg_begin=cfg.nodeBegin();
	cfg_end=cfg.nodeEnd();

	for(ed=cfg_begin.OutPrev; ed!=cfg_begin; ed=ed.OutPrev) 
	{
	  node=((Edge)ed).getTo();
	  if(node!=cfg_end&&node instanceof CNode)
	  {
		removeLocalVariable((CNode)node,varind);
	  }
	}
  }


}
