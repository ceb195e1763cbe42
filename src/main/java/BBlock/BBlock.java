/*
 * Turns the JVM bytecode of one basic block into a data-flow graph, then turns that graph back
 * into instructions. genMelnoVia walks the bytes from begin_pc to end_pc and tracks operand-stack
 * entries through fromStack and toStack. It threads memory-touching nodes on one chain ending at
 * End, and makes each control-transfer node follow the nodes that feed End at that point.
 * genCodeArray schedules the graph backwards into CodeArray, keeping a stack of values still
 * wanted and adding dup, pop, pop2 and swap nodes where the order needs them. genCode then emits
 * CodeArray from its last element to its first. The three methods depend on each other's results,
 * so they run in that order on one object.
 */
package BBlock;

import CGraph.CNode;

import MelnoVia.Cmd1Node;
import MelnoVia.Cmd2Node;
import MelnoVia.CmdNode;
import MelnoVia.ConstNode;
import MelnoVia.DFGenCodeException;
import MelnoVia.MelnoViaException;
import MelnoVia.MelnoVia;
import MelnoVia.DFNode;
import MelnoVia.StLdRequestException;

import Graph.DuplexList;
import Graph.Edge;
import Graph.Node;

import Opcode.Opcode;
import Opcode.instructions;

import Optimizations.BCOOut;

import Utils.BinaryTree;
import Utils.CodeUtils;

import classfile.jas.CodeAttr;
import classfile.jas.RuntimeConstants;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.Field;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.classfile.Trash;

import java.util.Stack;
import java.util.Vector;

public class BBlock extends MelnoVia implements instructions
{
	/**
	 * Tail of the memory-order chain. new_global moves it forward, changeIinc moves it onto a
	 * replacing store, and genMelnoVia joins it to End at the end.
	 */
	private Node GlobalStore;
	static int tmp = 0; 

	public BBlock(ClassFile cf)
	{
		super(cf);
	}//BBlock(ClassFile)

	/**
	 * Starting GlobalStore at Begin makes the first node passed to new_global hang off Begin under
	 * this constructor.
	 */
	public BBlock(String nBegin, String nEnd)
	{
		 super(nBegin,nEnd);
		 GlobalStore=Begin;
	}//BBlock(String,String)

	/**
	 * Appends node to the chain linked by format-64 edges. GlobalStore is its tail, which
	 * genMelnoVia finally connects to End.
	 */
	private final void new_global(Node node)
	{
		connect(GlobalStore,node,GlobalMemoryEdge);
		GlobalStore=node;
	}//new_global(Node)

	/**
	 * Makes node the latest access to its local variable. Each LocalMemoryEdge that runs into End
	 * from a load, store, iinc or ret on the same index (add_opcode1) is retargeted to node, and
	 * node is then joined to End. End's local-memory in-edges thus hold the last access per
	 * variable, and a later access to index 3 takes the earlier index-3 accesses as predecessors.
	 * node must be a Cmd1Node or Cmd2Node, or the cast fails.
	 */
	private final void new_local(Node node)
	{
		int localvar;
		Node mnode;
		DuplexList list;
		Edge edge;
		if( node instanceof Cmd1Node )
		{
			localvar=((Cmd1Node)node).add_opcode1;
		} else
		{
			localvar=((Cmd2Node)node).add_opcode1;
		}
		// The cursor moves only when the current edge stays put; after reconnectTo the edge is
		// expected to leave End's in-list, so the next edge takes its place without stepping.
		for(list=(DuplexList)End;list.InNext!=(DuplexList)End;)
		{
			edge=(Edge)list.InNext;
			if( edge.hasFormat(LocalMemoryEdge) )
		    {
				mnode=edge.getFrom();
				// The listed opcodes are the JVM local loads and stores, iinc and ret;
				// local-memory edges from any other source are passed over.
				switch( ((CmdNode)mnode).opcode )
			    {
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 132:
					case 169:
                        if( mnode instanceof Cmd1Node )
                        {
							if( ((Cmd1Node)mnode).add_opcode1==localvar )
							{
								reconnectTo(edge,node);
							} else
							{
								list=list.InNext;
							}
						} else
						{
							if( ((Cmd2Node)mnode).add_opcode1==localvar )
							{
								reconnectTo(edge,node);
							} else
							{
								list=list.InNext;
							}
						}
					break;
					default:
						list=list.InNext;
						break;
			    }
		    } else
			{
		        list=list.InNext;
			}
		}//for

		connect(node,End,LocalMemoryEdge);
	}//new_local(Node)

	/**
	 * Replaces an iinc node by load, add constant, store on the same local. The iload and a
	 * constant of the increment feed an iadd, whose result is the first input of an istore. A
	 * global-memory edge keeps the load before the store. All in-edges of the iinc move onto the
	 * load and all out-edges onto the store, so iinc 2 by -1 becomes iload 2, const -1, iadd,
	 * istore 2 within the same neighbours. Other nodes are left alone.
	 */
	private void changeIinc(Node node)
	{
		int index;
		DuplexList list;
		Cmd2Node iincNode;
		Node ldNode, cnstNode, addNode, stNode;
		if( (node instanceof CmdNode) && (((CmdNode)node).opcode==132) )
		{
			iincNode = (Cmd2Node)node;
			index = iincNode.add_opcode1;

			ldNode = newCmd(iload, index);
			cnstNode = newConst(iincNode.add_opcode2);
			addNode = newCmd(iadd, ldNode, cnstNode);
			stNode = newCmd(istore, index);
			connect(addNode, stNode, SingleDataEdge).makeInFirst();
			connect(ldNode, stNode, GlobalMemoryEdge);

			// list is never advanced: each reconnectTo takes the first in-edge off node, so the
			// loop ends when node's in-list is empty, and list is still node for the out-edge loop
			// below.
			for(list = (DuplexList)node;list.InNext != node;)
			{
				Edge edge2 = (Edge)list.InNext;
				reconnectTo(edge2, ldNode);
			}

			for(; list.OutNext != node;)
			{
				Edge edge2 = (Edge)list.OutNext;
				reconnectFrom(edge2, stNode);
			}

			// If the iinc was the chain tail, the store becomes the tail so the final join to End
			// goes through the new nodes.
			if(GlobalStore == node)
				GlobalStore = stNode;
		}
	}

    /**
     * Every instruction that starts at or before cnode.end_pc is taken, and pc moves by each
     * instruction's size. Most instructions become one node, pushed with the size of its result.
     * Stack-shuffling opcodes create no node and only rearrange the modelled stack. Memory nodes
     * are chained through new_global, and control nodes are ordered after the current feeders of
     * End.
     */
    public void genMelnoVia(byte code[], ClassFile cf, CNode cnode)
    {
        boolean wide;
        int i, pc, size, add_opcode, opcode, OutFormat[];
        ConstantPool cp;
        cp = cf.getConstantPool();
        int start_pc = cnode.begin_pc;
        int end_pc = cnode.end_pc;
        pc = start_pc;
        int number_of_node = 0;
        Node nodes[] = new Node[4];
        // Saved for genCode, which hands it to each node it emits.
        ClassFilePtr = cf;
        size = 0;
        // Set by a nop and cleared after the next real instruction, so only an invoke directly
        // after one or more nops sees it.
        boolean nop_operation = false;
        Node node;
        int j;
        for(; pc <= cnode.end_pc; pc += size)
        {
            opcode = Opcode.opcode(code, pc);
            size = Opcode.Size(opcode);
            // A nop makes no node; continue still runs pc += size, so the walk moves on.
            if(opcode == 0)
			{
				nop_operation = true;
				continue;
			}
			wide=false;
            node = null;
            add_opcode = 0;
            // Under wide the real opcode is the next byte and the operands double. A wide iload
            // takes 2 * 2 = 4 bytes and a wide iinc 2 * 3 = 6, matching the two-byte index and
            // constant.
            if( opcode == 196 )
            {
			    wide=true;
			    opcode=CodeUtils.getOpcode(code, pc + 1);
			    size = 2*Opcode.Size(opcode);
			}

			OutFormat=Opcode.OutFormat(opcode);
			int InFormat[] = Opcode.InFormat(opcode);
			// InFormates gets the size of each input. Formats 1 and 2 are copied as they are,
			// format 3 is resolved from the constant-pool descriptor at pc + 1, and format 4
			// expands into one entry per argument.
			int InFormates[] = new int[InFormat.length];
			j = 0;
			for(i = 0; i < InFormat.length; i++)
			{
				switch(InFormat[i])
				{
				case 1:
				case 2:
					InFormates[j] = InFormat[i];
					break;

				case 3: //'\003'
					String descriptor;
					char type;
					// For a method descriptor the type after ')' decides, and void gives 0, so
					// '(I)V' gives 0; for a field the first descriptor character decides.
					descriptor = cp.getRefDescriptor(CodeUtils.getU2(code, pc + 1));
					if(descriptor.charAt(0) == '(')
					{
						type = descriptor.charAt(descriptor.lastIndexOf(')') + 1);
						InFormates[j] = type != 'V' ? Member.getSize(type) : 0;
					} else
					{
						InFormates[j] = Member.getSize(descriptor.charAt(0));
					}
					break;

				case 4:
                    // Multianewarray gets one entry of 1 per dimension, read from the byte at pc +
                    // 3; other opcodes get the parameter sizes of the referenced method. The
                    // single format-4 slot is replaced, so the array grows by the count minus one:
                    // a format list {4} with 3 dimensions becomes {1, 1, 1}.
                    int AddInFormates[] = null;
					switch(opcode)
					{
					case 197:
						int dimension = CodeUtils.getU1(code,pc + 3);
						AddInFormates = new int[dimension];
						for(int k = 0; k < dimension; k++)
							AddInFormates[k] = 1;
						break;

					default:
						int index = CodeUtils.getU2(code, pc + 1);
						Method method = new Method(null, cp.getRefName(index), cp.getRefDescriptor(index));
						AddInFormates = method.getParameterSizes();
						break;
					}
					int OldInFormates[] = InFormates;
					InFormates = new int[OldInFormates.length + AddInFormates.length - 1];
					int k;
					for(k = 0; k < j; k++)
						InFormates[k] = OldInFormates[k];

					k = 0;
					for(; k < AddInFormates.length; k++)
					{
						InFormates[j] = AddInFormates[k];
						j++;
					}
					break;
				}
				j++;
			}

			switch(opcode)
			{
			case 2: // ICONST_M1        -1
				node = newConst(-1);
				break;
			
			case 3: // ICONST_0        0
				node = newConst(0);
				break;

			case 4: // ICONST_1        1
				node = newConst(1);
				break;

			case 5: // ICONST_2        2
				node = newConst(2);
				break;

			case 6: // ICONST_3        3
				node = newConst(3);
				break;
			
			case 7: // ICONST_4        4
				node = newConst(4);
				break;
			
			case 8: // ICONST_5        5
				node = newConst(5);
				break;
			
			case 9: // LCONST_0        0L
				node = newConst(0L);
				break;

			case 10: // LCONST_1        1L
				node = newConst(1L);
				break;

			case 11: // FCONST_0        0.0f
				node = newConst(0.0F);
				break;

			case 12: // FCONST_1        1.0f
				node = newConst(1.0F);
				break;

			case 13: // FCONST_2        2.0f
				node = newConst(2F);
				break;

			case 14: // DCONST_0        0.0d
				node = newConst(0.0D);
				break;

			case 15: // DCONST_1        1d
				node = newConst(1.0D);
				break;

			case 16: // BIPUSH        int1
				node = newConst(CodeUtils.getS1(code,pc + 1));
				break;

			case 17: // SIPUSH        int2
				node = newConst(CodeUtils.getS2(code, pc + 1));
				break;

			// ldc with a one-byte index. Integer and float constants become constant nodes holding
			// their value, a string stays a command carrying its pool index, and any other tag is
			// rejected.
			case 18: //'\022'
				Object val2;
			    int idx = CodeUtils.getU1(code,pc + 1);
			    val2 = cp.getConstantValue(idx);
			    switch(Trash.getItem(cp, idx).getTag())
			    {
				case RuntimeConstants.CONSTANT_Integer:
					node = newConst(((Integer)val2).intValue());
					break;

				case RuntimeConstants.CONSTANT_Float:
					node = newConst(((Float)val2).floatValue());
					break;

				case RuntimeConstants.CONSTANT_String:
					node = newCmd(opcode, CodeUtils.getU1(code,pc + 1));
					break;

				default:
					throw new RuntimeException("Bad type of constant in \"" + Opcode.Mnemonic(opcode) + "\"");
				}
				break;

            // ldc_w and ldc2_w read a two-byte index and also accept long and double constants.
            case 19:
			case 20:
                int index = CodeUtils.getU2(code, pc + 1);
                val2 = cp.getConstantValue(index);
                switch(Trash.getItem(cp, index).getTag())
                {
				case RuntimeConstants.CONSTANT_Integer:
					node = newConst(((Integer)val2).intValue());
					break;

				case RuntimeConstants.CONSTANT_Float:
					node = newConst(((Float)val2).floatValue());
					break;

				case RuntimeConstants.CONSTANT_Long:
					node = newConst(((Long)val2).longValue());
					break;
				
                case RuntimeConstants.CONSTANT_Double:
					node = newConst(((Double)val2).doubleValue());
					break;

				case RuntimeConstants.CONSTANT_String:
					node = newCmd(opcode, CodeUtils.getU2(code, pc + 1));
					break;

				default:
					throw new RuntimeException("Bad type of constant in \"" + Opcode.Mnemonic(opcode) + "\"");
				}
				break;

			// Explicit local loads, stores and ret carry the local index. Under wide it is the two
			// bytes after the real opcode at pc + 2; otherwise it is the byte at pc + 1.
			case 21: //iload opcode2
			case 22:
			case 23:
			case 24:
			case 25:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 169:
				if(wide)
					node = newCmd(opcode, CodeUtils.getU2(code, pc + 2), InFormates);
				else
					node = newCmd(opcode, CodeUtils.getU1(code, pc + 1), InFormates);
				break;

			// xLOAD_n / xSTORE_n: fall through so that add_opcode ends up as n
			case 29:
			case 33:
			case 37:
			case 41:
			case 45:
			case 62:
			case 66:
			case 70:
			case 74:
			case 78:
				add_opcode++;
			case 28:
			case 32:
			case 36:
			case 40:
			case 44:
			case 61:
			case 65:
			case 69:
			case 73:
			case 77:
				add_opcode++;
			case 27:
			case 31:
			case 35:
			case 39:
			case 43:
			case 60:
			case 64:
			case 68:
			case 72:
			case 76:
				add_opcode++;
			case 26:
			case 30:
			case 34:
			case 38:
			case 42:
			case 59:
			case 63:
			case 67:
			case 71:
			case 75:
				// For example, istore_3 (62) passes three increments and iload_0 (26) none, so
				// each reaches this call with the local index taken from the opcode.
				node = newCmd(Opcode.dfgOpcode(opcode), add_opcode, InFormates);
				break;

			// The second argument of fromStack and toStack is the entry's slot size. dup pushes
			// the same producer twice, so both consumers share one node.
			case 89:
				nodes[0] = fromStack(1);
				toStack(nodes[0], 1);
				toStack(nodes[0], 1);
				break;

			case 92:
				if(stackIsEmpty())
				{
					nodes[0] = fromStack(1);
					nodes[1] = fromStack(1);
					toStack(nodes[1], 1);
					toStack(nodes[0], 1);
					toStack(nodes[1], 1);
					toStack(nodes[0], 1);
				} else
				{
					nodes[0] = fromStack(2);
					toStack(nodes[0], 2);
					toStack(nodes[0], 2);
				}
				break;

			// A two-slot value over a one-slot value comes back as value, other, value from the
			// top down.
			case 93:
				nodes[0] = fromStack(2);
				nodes[1] = fromStack(1);
				toStack(nodes[0], 2);
				toStack(nodes[1], 1);
				toStack(nodes[0], 2);
				break;

			case 94:
				nodes[0] = fromStack(2);
				nodes[1] = fromStack(2);
				toStack(nodes[0], 2);
				toStack(nodes[1], 2);
				toStack(nodes[0], 2);
				break;

			// Three one-slot entries: the top is copied beneath the second one here, and beneath
			// the third in the next case.
			case 90:
				nodes[0] = fromStack(1);
				nodes[1] = fromStack(1);
				toStack(nodes[0], 1);
				toStack(nodes[1], 1);
				toStack(nodes[0], 1);
				break;

			case 91:
				nodes[0] = fromStack(1);
				nodes[1] = fromStack(1);
				nodes[2] = fromStack(1);
				toStack(nodes[0], 1);
				toStack(nodes[2], 1);
				toStack(nodes[1], 1);
				toStack(nodes[0], 1);
				break;

			// pop and pop2 just drop the modelled entry without creating a node.
			case 87:
				fromStack(1);
				break;

			case 88:
				fromStack(2);
				break;

			case 95:
				nodes[0] = fromStack(1);
				nodes[1] = fromStack(1);
				toStack(nodes[0], 1);
				toStack(nodes[1], 1);
				break;
			
			// iinc keeps the index and the signed increment; under wide these are two bytes each,
			// at pc + 2 and pc + 4.
			case 132: //iinc opcode2 opcode3
				if(wide)
					node = newCmd(opcode, CodeUtils.getU2(code, pc + 2), CodeUtils.getS2(code, pc + 4));
				else
					node = newCmd(opcode, CodeUtils.getU1(code, pc + 1), CodeUtils.getS1(code, pc + 2));
				break;

			case 65333: // MASM_LCONST    int2
				// The signed two-byte operand is shifted into the upper half, so 1 gives 65536 and
				// -1 gives -65536.
				node = newConst(CodeUtils.getS2(code, pc + 1) << 16);
				break;

			case 16776967: // MASM_SCART
			case 16776968: // MASM_CCART
			case 16776969: // MASM_LCART
			case 16776970: // MASM_FCART
			case 16776971: // MASM_DCART
			case 16776972: // MASM_ACART
				// The signed two-byte operands at pc + 3 and pc + 5 are boxed and handed to newQM.
				node = newQM(opcode,new Integer(CodeUtils.getS2(code,pc + 3))
									,new Integer(CodeUtils.getS2(code,pc + 5)));
				break;

			case 198: // IFNULL           jumpoffset
			case 199: // IFNONNULL         jumpoffset
			case 153: // IFEQ           jumpoffset
			case 154: // IFNE           jumpoffset
			case 155: // IFLT           jumpoffset
			case 156: // IFGE           jumpoffset
			case 157: // IFGT           jumpoffset
			case 158: // IFLE           jumpoffset
			case 159: // IF_ICMPEQ      jumpoffset
			case 160: // IF_ICMPNE      jumpoffset
			case 161: // IF_ICMPLT      jumpoffset
			case 162: // IF_ICMPGE      jumpoffset
			case 163: // IF_ICMPGT      jumpoffset
			case 164: // IF_ICMPLE      jumpoffset
			case 165: // IF_ACMPEQ      jumpoffset
			case 166: // IF_ACMPNE      jumpoffset
			case 167: // GOTO           jumpoffset
			case 168: // JSR            jumpoffset
				// Branch targets are stored as absolute pcs: a goto at pc 10 with offset -6 gets
				// target 4.
				node = newCmd(opcode, pc + CodeUtils.getS2(code,pc + 1), InFormates);
				break;

			case 170: // TABLESWITCH   default lo hi ....
				// Operands start at the next multiple of 4 after the opcode, (pc | 3) + 1, so pc 5
				// gives 8 and pc 8 gives 12. The array holds the absolute default target, low and
				// high, then hi - low + 1 absolute targets; low 1 and high 3 give 6 entries.
				int pc_table = (pc | 3) + 1;
				int low = CodeUtils.getS4(code, pc_table + 4);
				int hi = CodeUtils.getS4(code, pc_table + 8);
				int n = hi-low + 1;
				int tableswitch[] = new int[n + 3];
				tableswitch[0] = CodeUtils.getS4(code, pc_table) + pc;
				tableswitch[1] = low;
				tableswitch[2] = hi;
				pc_table += 12;
				int i1 = 0;
				for(; i1 < n; i1++)
				{
					tableswitch[i1+3] = CodeUtils.getS4(code,pc_table) + pc;
					pc_table+=4;
				}
				node = newCmd(opcode, InFormates, tableswitch);
				// The length depends on padding and table size, so it is recomputed instead of
				// coming from Opcode.Size.
				size = CodeUtils.switchSize(code, pc);
				break;

			case 171: // LOOKUPSWITCH   default pairs ....
				int pc_table3 = (pc | 3) + 1;
				int n3 = CodeUtils.getS4(code, pc_table3 + 4);
				// Layout is the absolute default target and the pair count, then each key followed
				// by its absolute target; 2 pairs give 6 entries.
				int lookupswitch[] = new int[2 + n3*2];
				lookupswitch[0] = CodeUtils.getS4(code, pc_table3) + pc;
				lookupswitch[1] = n3;
				pc_table3+=8;
				int i2 = 0;
				for(; i2 < n3; i2++)
				{
					lookupswitch[2 + 2*i2] = CodeUtils.getS4(code, pc_table3);
					lookupswitch[2 + 2*i2 + 1] = CodeUtils.getS4(code, pc_table3 + 4) + pc;
					pc_table3 += 8;
				}
				node = newCmd(opcode, InFormates, lookupswitch);
				size = CodeUtils.switchSize(code, pc);
				break;

			default:
				// Any opcode not listed, such as iadd or iaload, becomes a plain command that
				// carries only its input sizes.
				node = newCmd(opcode, InFormates);
				break;

			case 178: // GETSTATIC    indexbyte1 idx
			case 179: // PUTSTATIC    indexbyte1 idx
			case 180: // GETFIELD       indexbyte1 idx
			case 181: // PUTFIELD       indexbyte1 idx
				node = newCmd(opcode, CodeUtils.getU2(code,pc + 1), InFormates);
				break;

			case 182: // INVOKEVIRTUAL   indexbyte1 idx
			case 183: // INVOKESPECIAL   indexbyte1 idx
			case 184: // INVOKESTATIC    indexbyte1 idx
				node = newCmd(opcode, CodeUtils.getU2(code,pc + 1), InFormates);
			    // The cast assumes newCmd gave a Cmd1Node for these invokes.
			    if( nop_operation )
					((Cmd1Node)node).inline=false;
				
				break;

			case 185: // INVOKEINTERFACE indexbyte1 idx count ?
				// invokeinterface also keeps the count byte at pc + 3.
				node = newCmd(opcode, CodeUtils.getU2(code, pc + 1), CodeUtils.getU1(code, pc + 3), InFormates);
				break;

			case 187: // NEW              idx
			case 189: // ANEWARRAY        idx
				node = newCmd(opcode, CodeUtils.getU2(code, pc + 1), InFormates);
				break;

			case 192: // CHECKCAST     class-type
			case 193: // INSTANCEOF      class-type
				node = newCmd(opcode, CodeUtils.getU2(code, pc + 1), InFormates);
				break;

			case 188: // NEWARRAY       type
				node = newCmd(opcode, CodeUtils.getU1(code,pc + 1), InFormates);
				break;

			case 197: // MULTIANEWARRAY    indexbyte1 indexbyte2 dimensions
				node = newCmd(opcode, CodeUtils.getU2(code, pc + 1), InFormates.length, InFormates);
				break;

			case 200: // GOTO_W         offset1
			case 201: // JSR            offset1
				// The four-byte offset is made absolute in the same way as for the short branches.
				node = newCmd(opcode, pc + CodeUtils.getS4(code, pc + 1), InFormates);
				break;
			}

		    // Nodes for local loads and stores, array loads and stores, field access, invokes,
		    // arraylength, iinc, ret and the listed opcodes above 205 join the memory chain in
		    // bytecode order. An iinc is then split by changeIinc after it has joined.
		    if( node instanceof CmdNode )
			{
			    CmdNode cmd=(CmdNode)node;
			    switch( cmd.opcode )
	            {
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 79:
					case 80:
					case 81:
					case 82:
					case 83:
					case 84:
					case 85:
					case 86:
					case 132:
					case 169:
					case 178:
					case 179:
					case 180:
					case 181:
					case 182:
					case 183:
					case 184:
					case 185:
					case 190:
					case 206:
					case 207:
					case 208:
					case 209:
					case 210:
					case 211:
					case 212:
					case 213:
					case 214:
					case 215:
					case 216:
					case 217:
					case 218:
					case 219:
					case 226:
					case 227:
					case 228:
					case 230:
					case 231:
					case 232:
					case 233:
						new_global(node);
						changeIinc(node);
						break;
					
					default:
						break;
			    }
			} 

			// A control-transfer node has to come after what was built before it. Each source of
			// an edge into End that has no edge into node yet gets an OrderEdge to node.
			if(node != null && (Opcode.Control(opcode)) != 0)
			{
				DuplexList list = (DuplexList)End;
				cleanEdges();
				while(list.InNext != End)
				{
					Edge isolated = (Edge)list.InNext;
					Node isolated_node = isolated.getFrom();
					if( node != isolated_node )
					{
						DuplexList list2 = node.InNext;
						// Scans node's in-edges; coming back round to node itself means no edge
						// from isolated_node was found.
						do
						{
							if( list2 == node )
							{
								Edge e_node = node.getInEdge(OrderEdge);
								if( e_node == null || !e_node.getFrom().equals(isolated_node) )
								{
									connect(isolated_node, node, OrderEdge);
								}
								break;
							}
							Edge edge_node = (Edge)list2;
							if( edge_node.getFrom() == isolated_node )
								break;
							list2 = list2.InNext;
						} while(true);
					}
					list = list.InNext;
				}
				cleanEdges();
			}

			// Only instructions with exactly one output push. Formats 1 and 2 give the slot size;
			// format 3 reads it from the constant pool, using the field size for getfield and
			// getstatic and the return size for any other. That size is also stored in the node's
			// OutFormat.
			if(node != null && OutFormat.length == 1)
			{
				switch(OutFormat[0])
				{
				case 1:
				case 2:
					toStack(node, OutFormat[0]);
					break;

				case 3:
					int outFormat;
                    int index2 = CodeUtils.getU2(code, pc + 1);
                    if( opcode==180 || opcode==178 )
					{
						Field field = new Field(null, cp.getRefName(index2), cp.getRefDescriptor(index2));
						outFormat = field.getSize();
					} else
					{
						Method method2 = new Method(null, cp.getRefName(index2), cp.getRefDescriptor(index2));
						outFormat = method2.getReturnSize();
					}
					((Cmd1Node)node).OutFormat=outFormat;
					toStack(node, outFormat);
					break;

				default:
					break;
				}
			}
			nop_operation=false;
			
		}

		// Closes the memory chain at End once the whole block is read.
		connect(GlobalStore, End, GlobalMemoryEdge);
		cleanEdges();
	}

	/**
	 * Adds up the slot sizes of the top index entries. With stack.search(x) as index, this counts
	 * the slots from the top down to and including x: a one-slot A over a two-slot B gives
	 * offStack(2) = 3. An index of 0 or -1 gives 0.
	 */
	private final int offStack(int index, Stack stack)
    {
        int result = 0;
        int i, lenStack;
        lenStack = stack.size();
        for(i = 1; i <= index; i++)
        {
            DFNode dfnode = (DFNode)stack.elementAt(lenStack - i);
            result += dfnode.sizeWriteToStack();
        }
        return result;
    }

	/**
	 * Turns the remaining copies of node on the wanted stack into dup nodes. A copy is accepted
	 * only when nothing with slots sits above it, i.e. it is on top; it is removed and dup (one
	 * slot) or dup2 (two slots) is recorded. Since CodeArray is emitted backwards, that dup copies
	 * the value produced earlier at run time. A buried copy stops the loop: with exception set it
	 * throws, otherwise it returns and leaves the stack untouched.
	 */
	private final void insertDup(DFNode node, Stack stack, boolean exception) throws DFGenCodeException
    {
        int index;
        int sizeWriteToStack;
        int result;
        index = stack.search(node);
        sizeWriteToStack = node.sizeWriteToStack();
		while( index >= 0 )
        {
			result = offStack(index, stack);
			int lenStack = stack.size();
			switch(result - sizeWriteToStack)
            {
			default:
				if(exception)
					throw new DFGenCodeException("insertDup(" + node.toString(ConstLabel) + ")");
				else
					return;

			case 0:
				stack.removeElementAt(lenStack - index);
				break;
			}
            switch(sizeWriteToStack)
            {
			case 1:
				CodeArray.addElement(new CmdNode(89));
				break;

			case 2:
				CodeArray.addElement(new CmdNode(92));
				break;

			default:
				throw new MelnoViaException("Unknown sizeWriteToStack = " + sizeWriteToStack);
			}
			index = stack.search(node);
        }
    }

    /**
     * Only CmdNodes with opcode 16776962 or 16776963 count; genCodeArray keeps these on its stack
     * model as reads.
     */
    private final boolean isReadStack(Object node)
    {
        if(node instanceof CmdNode)
        {
            CmdNode cmd = (CmdNode)node;
            if(cmd.opcode == 16776962 || cmd.opcode == 16776963)
                return true;
        }
        return false;
    }

    private final boolean isLocalLoad(DFNode node)
    {
        if(node instanceof CmdNode)
        {
            CmdNode cmd = (CmdNode)node;
            return Opcode.isLocalLoad(cmd.opcode);
        } else
        {
            return false;
        }
    }

    /**
     * For a read node, walks the read chain from Begin along StackEdges. It returns the first read
     * that has a data out-edge other than a lone first edge to a local store. The argument itself
     * only decides whether the walk happens.
     */
    private final DFNode getLdStSubject(Node node)
    {
        if(!isReadStack(node))
            return (DFNode)node;
        CmdNode rd = (CmdNode)Begin.nextNode(StackEdge);
        do
        {
            int counter = 0;
            DuplexList list = (DuplexList)rd;
            do
            {
                list=list.OutNext;
                if( list==(DuplexList)rd ) break;
                Edge edge = (Edge)list;
                // ++counter runs only for data edges, so just the first data edge may be skipped,
                // and only when it goes to a local store.
                if( !edge.hasFormat(SingleDataEdge) && !edge.hasFormat(DoubleDataEdge) ||
                    ++counter <= 1 && Opcode.isLocalStore(((CmdNode)edge.getTo()).opcode) )
                    continue;
                else
					return (DFNode)rd;
            } while(true);
            rd = (CmdNode)rd.nextNode(StackEdge);
        } while(true);
    }

    /**
     * Puts the read nodes on the wanted stack back into OrderStack order, working down from a read
     * on top. A lower entry already in order becomes the new reference. Otherwise it must be
     * second from the top with both entries one slot each, and it is swapped with the top. If that
     * does not hold, StLdRequestException names the node that needs a store and load: the lower
     * entry unless it is in OrderStack, a local load or a constant.
     */
    public final void reOrderStack(Stack stack, Stack oStack) throws StLdRequestException
    {
        if(oStack.size() == 0)
            return;
        int lenStack = stack.size();
        DFNode nodeNew = null;
        DFNode nodeOld = (DFNode)stack.elementAt(lenStack - 1);
        if(!isReadStack(nodeOld))
            return;
        for(int stackIndex = lenStack - 2; stackIndex >= 0; stackIndex--)
        {
            nodeNew = (DFNode)stack.elementAt(stackIndex);
            int indexOld = oStack.search(nodeOld);
            int indexNew = oStack.search(nodeNew);
            if(indexNew != -1 && indexOld <= indexNew)
            {
                nodeOld = nodeNew;
            } else
            {
                int index = stack.search(nodeNew);
                if(offStack(index, stack) != 2)
                {
                    BCOOut.println(" stack = " + stack + "\noStack = " + oStack);
                    DFNode subject;
                    if(indexNew == -1 && !isLocalLoad(nodeNew) && !(nodeNew instanceof ConstNode))
                        subject = nodeNew;
                    else
                        subject = nodeOld;
                    throw new StLdRequestException(getLdStSubject(subject));
                }
                // A commutative instruction next at run time takes its operands in either order,
                // so the swap can be left out.
                if(!(CodeArray.lastElement() instanceof CmdNode) || 
				   !Opcode.isCommutative(((CmdNode)CodeArray.lastElement()).opcode))
                    CodeArray.addElement(new CmdNode(95));
                Object top0 = stack.pop();
                Object top1 = stack.pop();
                stack.push(top0);
                stack.push(top1);		
				if(indexNew == -1)
					return;//no need to reOrder the stack
            }
        }

    }

    /**
     * Schedules the graph into CodeArray from the last instruction to the first, inserting stack
     * fix-ups. A node is taken only when its countOut is 0, and taking it calls decPrevCountOut.
     * stack models the producers that already chosen nodes still want. The method ends when aNodes
     * is empty, and it throws when the wanted order cannot be reached with dup, pop and swap.
     */
    public final void genCodeArray() throws DFGenCodeException,StLdRequestException
    {
        DFNode node;
        int sizeWriteToStack;
        BinaryTree aNodes;
        Vector allNodes;
        int size;
        DFNode lastWanted;
        DFNode node_neo;
        DuplexList list;
        removeMultyEdge();
        addMultyEdge();
        aNodes=new BinaryTree();
        allNodes=getAllNodes();
        size=allNodes.size();
        // Nodes with an empty in-list get a SpecialEdge from Begin, and each node's countOut is
        // set up before scheduling.
        for(int i1 = 0; i1 < size; i1++)
        {
            Node graphNode = (Node)allNodes.elementAt(i1);
            if(graphNode.InPrev == graphNode)
                connect(Begin, graphNode, SpecialEdge);
            graphNode.initCountOut();
        }

        check();
        // Numbers nodes by their place in allNodes and files them in aNodes, which holds the nodes
        // not yet scheduled.
        for(int order_index = size - 1; order_index >= 0; order_index--)
        {
            node = (DFNode)allNodes.elementAt(order_index);
            node.n_number = order_index;
            aNodes.insert(node);
        }

        // Releasing End's predecessors first lets the nodes that feed End be scheduled first,
        // which is where the backward walk starts.
        End.decPrevCountOut();
        Stack OrderStack;
        OrderStack = new Stack();
        // OrderStack records the chain of reads hanging off Begin through StackEdges, the first
        // read ending on top; reOrderStack restores this order.
        for(Edge edgeStack = Begin.getOutEdge(StackEdge);
                edgeStack != null && edgeStack.getTo() != End;
                edgeStack = node.getOutEdge(StackEdge))
        {
            node = (DFNode)edgeStack.getTo();
            if(!isReadStack(node))
                break;
            OrderStack.insertElementAt(node, 0);
        }

        CodeArray = new Vector();
        Stack stack = new Stack();
        lastWanted = null;
        DFNode node_z;
        // *** *** *** Main loop of genCodeArray() *** *** ***
        while(aNodes.min() != null) 
        {
            // With more than one wanted entry, copies directly beneath the top become dups, and a
            // read on top triggers reordering.
            if(stack.size() > 1)
            {
                node_z = (DFNode)stack.pop();
                insertDup(node_z,stack,false);
                if(isReadStack(node_z))
                {
                    stack.push(node_z);
                    reOrderStack(stack,OrderStack);
                } else
                {
                    stack.push(node_z);
                }
            }

			// A wanted top whose consumers are all placed is taken next. If it still waits on
			// consumers, it is kept as lastWanted for the error report and aNodes.min() is taken
			// instead. A read on top or an empty stack also falls back to aNodes.min().
			if(!stack.empty() && !isReadStack(stack.peek()))
            {
                node = (DFNode)stack.peek();
                if(node.countOut > 0)
                {
                    if(lastWanted == null)
                        lastWanted = node;
                    node = (DFNode)aNodes.min();
                }
            } else
            {
                node = (DFNode)aNodes.min();
                lastWanted = null;
            }

            // A node with an unplaced consumer cannot be scheduled yet; reaching one here means
            // the schedule is stuck.
            if(node.countOut > 0)
            {	
				BCOOut.println(node.toString(ConstLabel) + " = " + node);
                throw new RuntimeException("node.CountOut > 0");
            }

            sizeWriteToStack = node.sizeWriteToStack();
            final int first_index = stack.search(node);

            if(node instanceof CmdNode)
            {
                int index2;
                CmdNode cmd=(CmdNode)node;
                switch(cmd.opcode)
                {
                // For opcodes 16776960 and 16776961 the first operand goes to the bottom of the
                // wanted stack, and the node is placed without the usual stack checks.
                case 16776960:
                case 16776961:
                    stack.insertElementAt(cmd.op(0),0);
                    CodeArray.addElement(node); 
					aNodes.delete(node);
                    node.decPrevCountOut();
                    continue;

                case 16776962:
                case 16776963:
                    // Reads stay on the stack model. An unwanted read gets a pop or pop2 after it
                    // at run time and is pushed. A wanted read on top has its further copies
                    // turned into dups and goes back on.
                    if(first_index < 1)
                    {
                        switch(sizeWriteToStack)
                        {
                        case 1:
                            CodeArray.addElement(new CmdNode(87));
                            break;

                        case 2:
                            CodeArray.addElement(new CmdNode(88));
                            break;
                        }
                        stack.push(node);
                    } else if(first_index == 1)
                    {
                        node_neo = (DFNode)stack.pop();
                        insertDup(node_neo,stack,true);
                        stack.push(node_neo);
                    }
                    CodeArray.addElement(node);
                    aNodes.delete(node);
                    node.decPrevCountOut();
                    continue;

                case 16776966:
                    // Each occurrence of this node is replaced in place by its two operands, with
                    // op(1) above op(0).
                    while((index2 = stack.indexOf(node)) != -1)
                    {
                        stack.removeElementAt(index2);
                        stack.insertElementAt(cmd.op(1), index2);
                        stack.insertElementAt(cmd.op(0), index2);
                    }
                    CodeArray.addElement(node);
                    aNodes.delete(node);
                    node.decPrevCountOut();
                    continue;
                }
            }

            // The node is wanted one entry below the top, as with stack [.., X, Y] and node X.
            // This is allowed only when X and Y take one slot each (offStack 2). A swap is
            // recorded unless the next instruction at run time, the last one added, is
            // commutative, and X is removed.
            if(first_index > 1)
            {
                if(offStack(first_index, stack) != 2) 
                {
                    throw new DFGenCodeException("first index in Stack = " + first_index + "\n" + "stack = " + stack + "\n" + "node = " + node.toString(ConstLabel),lastWanted);
                } 

                if(!(CodeArray.lastElement() instanceof CmdNode) || 
					!Opcode.isCommutative(((CmdNode)CodeArray.lastElement()).opcode)) 
				{
                    CodeArray.addElement(new CmdNode(95));
                }

                stack.removeElementAt(stack.size()-first_index);
            } else 
            if(first_index == 1)
            {
                // On top, the node must be exactly the entry popped; any other size or entry means
                // the model is broken.
                switch(sizeWriteToStack)
                {
                default:
                    throw new MelnoViaException("Unknown sizeWriteToStack = " + sizeWriteToStack);

                case 1:
                case 2:
                    if(stack.pop() != node)
                        throw new MelnoViaException("stack.pop() != node");
                    break;
                }
            }

            insertDup(node, stack, true);
            // A value nobody wants is dropped by pop or pop2. It is recorded before the node, so
            // at run time it follows the node.
            if(first_index < 1)
            {
                switch(sizeWriteToStack)
                {
                case 1:
                    CodeArray.addElement(new CmdNode(87));
                    break;

                case 2:
                    CodeArray.addElement(new CmdNode(88));
                    break;
                }
            }
            node.decPrevCountOut();
            aNodes.delete(node);
            CodeArray.addElement(node);
            // Pushes the producers of node's data inputs, following InPrev until an edge with
            // neither data format, so they become the next wanted values.
            list=node.InPrev;
			while( list!=node ) {
				Edge edge = (Edge)list;
				if( !edge.hasFormat(SingleDataEdge) && !edge.hasFormat(DoubleDataEdge) ) break;
				node_neo = (DFNode)edge.getFrom();
				stack.push(node_neo);
				list=list.InPrev;
			}
        }
        // Reads left on the stack are put into OrderStack order, and the depth counters are zeroed
        // for genCode.
        reOrderStack(stack, OrderStack);
        DeltaStack = 0;
        MaxDeltaStack = 0;
    }

    /**
     * Emits CodeArray from its last element to its first, giving each node the class file saved by
     * genMelnoVia. DeltaStack sums each node's deltaStack(), and MaxDeltaStack keeps the highest
     * DeltaStack plus the node's own DeltaStack field. genCodeArray must run first, since it
     * builds CodeArray and zeroes both counters.
     */
    public final void genCode(CodeAttr code)
    {
        for(int i = CodeArray.size() - 1; i >= 0; i--)
        {
            DFNode node = (DFNode)CodeArray.elementAt(i); 
            node.genCode(code, ClassFilePtr);
            DeltaStack += node.deltaStack();
            if(MaxDeltaStack < DeltaStack + node.DeltaStack)
                MaxDeltaStack = DeltaStack + node.DeltaStack;
        }

    }


}
