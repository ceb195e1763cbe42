/*
 * Rewrites a code attribute's instruction list so that each conditional branch, goto and jsr
 * reaches its label within a signed 16-bit offset. widen stores the environment in static fields.
 * It then alternates collectInfo, which recomputes byte offsets of labels and branches, with
 * checkAndFix, which rewrites the first out-of-range branch, until a full pass finds none. Because
 * all state is static, calls to widen must not overlap.
 */
package classfile.jas;

import Opcode.Opcode;
import Opcode.instructions;

import java.util.Vector;

class BranchWidener implements instructions {
    // environment
    private static ClassEnv classEnv;
    private static  CodeAttr codeAttr;
    private static  Vector insns;
    private static int count;
    // branch info
    private static Vector labelIndexes = new Vector();
    private static Vector labelOffsets = new Vector();
    private static Vector branchIndexes = new Vector();
    private static Vector branchOffsets = new Vector();

    /**
     * Offsets are byte positions from the start of code; a label takes no bytes, so it shares the
     * offset of the next instruction.
     */
    private static void collectInfo() throws jasError {
        labelIndexes.removeAllElements();
        branchIndexes.removeAllElements();
        labelOffsets.removeAllElements();
        branchOffsets.removeAllElements();
        int offset = 0;
	int size = insns.size();
	for (int i = 0 ; i< size; i++) {
	    Insn		insn = (Insn) insns.elementAt(i);
	    if ( insn instanceof Label ) {
	        labelIndexes.addElement( new Integer(i) );
	        labelOffsets.addElement( new Integer(offset) );
	    } else {
       		switch(insn.opc) {
		case ifeq:
		case ifne:
		case iflt:
		case ifge:
		case ifgt:
		case ifle:
		case if_icmpeq:
		case if_icmpne:
		case if_icmplt:
		case if_icmpge:
		case if_icmpgt:
		case if_icmple:
		case if_acmpeq:
		case if_acmpne:
		case goto_:
		case jsr:
		case ifnull:
		case ifnonnull:
	            branchIndexes.addElement( new Integer(i) );
	            branchOffsets.addElement( new Integer(offset) );
		    break;
		}
		if (insn.opc != tableswitch && insn.opc != lookupswitch) {
		    offset += insn.size(classEnv,codeAttr);
		} else {
		    // Switch size is one opcode byte and padding to a multiple of 4. Tableswitch then adds
		    // default, low and high (12 bytes) plus 4 per jump; lookupswitch adds default and
		    // count (8) plus 8 per pair. Example: a tableswitch at offset 5 with 3 jumps goes 6,
		    // padded to 8, then 8+12+12 = 32.
		    offset += 1;
		    // switch operands are aligned to a multiple of 4
		    if ( (offset & 0x3) !=0 ) 
		    offset += 4-(offset & 0x3);
		    if (insn.opc == tableswitch) {
			TableswitchOperand	op = (TableswitchOperand) insn.operand;
		        offset += 12+4*op.jmp.length;
			} else
		    if (insn.opc == lookupswitch) {
			LookupswitchOperand	op = (LookupswitchOperand) insn.operand;
		        offset += 8+8*op.jmp.length;
		    }
		}
		
	    }
	}
    }

    /**
     * Returns the position in labelIndexes of the label with a matching id; the scan has no bound,
     * so the target label must be in the list.
     */
    private static int getLabelIndex(Label label) {
        int index = 0;
        do {
            int i = ((Integer)labelIndexes.elementAt(index)).intValue();
            Label l = (Label)insns.elementAt(i);
            if ( l.id.equals(label.id) ) return index;
            index ++;
        } while (true);
    }

    /**
     * goto and jsr take their wide forms; a conditional has no wide form, so it becomes the
     * inverted condition jumping over a goto_w to the real target, landing on a new label.
     */
    private static void fix(int i) throws jasError {
        int branchInsnIndex = ((Integer)branchIndexes.elementAt(i)).intValue();
        Insn	branch = (Insn)insns.elementAt(branchInsnIndex);
        
        int opcode = branch.opc;
        Label target = ((LabelOperand)branch.operand).target;
        if (opcode == goto_)
            insns.setElementAt( new Insn(goto_w, target), branchInsnIndex);
        else if (opcode == jsr)
            insns.setElementAt( new Insn(jsr_w,  target), branchInsnIndex);
        else {
            opcode = Opcode.revertCondition(opcode);
            Label target2 = new Label("W"+count++,null);
            // Both inserts go at the same index, each pushing the earlier one down, so the final
            // order is inverted branch, goto_w, new label.
            insns.setElementAt(target2, branchInsnIndex);
            insns.insertElementAt( new Insn(goto_w, target), branchInsnIndex);
            insns.insertElementAt( new Insn(opcode, target2), branchInsnIndex);
        }
    }

    private static boolean checkAndFix() throws jasError {
        int size =  branchIndexes.size();
        for (int i=0; i<size; i++) {
            int branchInsnIndex = ((Integer)branchIndexes.elementAt(i)).intValue();
            Insn branch = (Insn)insns.elementAt(branchInsnIndex);
            int branchPC = ((Integer)branchOffsets.elementAt(i)).intValue();
            int labelIndex = getLabelIndex(((LabelOperand)branch.operand).target);
            int labelPC = ((Integer)labelOffsets.elementAt(labelIndex)).intValue();
            int offset = labelPC - branchPC;
            // The offset is measured from the branch instruction's own start; outside the signed
            // short range the branch needs widening.
            if ( offset < -32768  || offset > 32767 ) { // -- wides!!!
                fix(i);
                // One fix shifts every later offset, so the collected data is stale; returning
                // false makes widen collect again.
                return false;
            }
        }
        return true;
    }

    public static void widen(ClassEnv classEnv, CodeAttr codeAttr) throws jasError { 
        BranchWidener.classEnv = classEnv;
        BranchWidener.codeAttr = codeAttr;
        BranchWidener.insns    = codeAttr.insns;
        // Resets the counter so generated label names restart at W0 on each call.
        count = 0;
        do {
            collectInfo();
        } while ( !checkAndFix() );
    }
    
}
