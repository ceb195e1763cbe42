/*
 * Pads a method's instruction vector with nop instructions so that the code after unconditional
 * control transfers starts at offsets where fold groups are less likely to cross a cache line.
 * DoOptimization first deletes labels that no branch, switch or catch entry names.
 * AlignIndependentBlocks then visits each transfer, asks CalculateOptimalOffset for a nop count
 * and inserts that many in place. Scoring weights each label by the frequency of its control-flow
 * node and calls isBreakInsn, which combines GetOffset byte offsets, foldGroupSize and getType
 * categories. All passes share the edited myInsns vector and cacheLineSize, and byte offsets are
 * recomputed from index zero on each query.
 */
package classfile.jas;

import Graph.DuplexList;
import Graph.Edge;

import Opcode.instructions;

import Opcode.Opcode;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Every pass addresses myInsns by element index, so any index a method stores stays valid only
 * until the next insertion or removal.
 */
public class AlignChain implements instructions {
    /**
     * Insn and Label objects in program order, taken from the CodeAttr and edited in place;
     * positions are element indices, not byte offsets.
     */
    private Vector      myInsns;
    private ClassEnv    env;
    private CodeAttr    code;
    /**
     * Bytes per cache line, set by DoOptimization; every alignment formula takes an offset modulo
     * this value, so it must be positive before any pass runs.
     */
    private int cacheLineSize;
    /**
     * Written by PresentInCatchtableEnd with the catch-table Label that matched, and read by
     * fixLabelRangeMain as the label to rename when a range is merged.
     */
    private Label       lastCatchtableEntry;
    /**
     * removeUnusedLabels compares isTarget entries to these objects with ==, so CollectLabelsSets
     * must store these exact instances.
     */
    private Boolean     trueValue,
                        falseValue;
    /**
     * While true, Dump prints nothing; insertNop clears it, so the next Dump lists the padded code
     * once.
     */
    private boolean     dumped;

    // instruction categories used to estimate folding groups
    private int         NF = 0;
    /**
     * Categories returned by getType; foldGroupSize combines up to four consecutive categories to
     * decide how many instructions form one group.
     */
    private int         LV = 1;
    private int         OP = 2;
    private int         BG1 = 3;
    private int         BG2 = 4;
    private int         MEM = 5;

    /**
     * dumped starts true, so Dump stays silent until nops have been inserted.
     */
    public AlignChain(ClassEnv classEnv, CodeAttr codeAttr) {
        myInsns = codeAttr.getInstrs();
        env = classEnv;
        code = codeAttr;
        lastCatchtableEntry = null;
        dumped = true;
    }

	public void DoOptimizationForPicoJavaII() throws jasError {
		// Runs the whole optimization with 8-byte cache lines.
		DoOptimization(8);
	}

	public void DoOptimization(int cacheLS) throws jasError {
		cacheLineSize = cacheLS;

		// Runs before alignment so that unused labels neither add to the frequency score nor shift
		// the transfer indices that AlignIndependentBlocks records.
		removeUnusedLabels2();
		AlignIndependentBlocks();
	}

    /**
     * Each of the N nops is inserted at currentNumber + 1, so all of them land directly after the
     * element at currentNumber; with N = 0 nothing changes and dumped keeps its value.
     */
    private void insertNop(int currentNumber, int N) throws jasError {
        for (int i = 0; i < N; i++) {
            dumped = false;

            // Opcode 0 is the JVM nop, which does nothing.
            Insn NOP = new Insn(0);
            myInsns.insertElementAt(NOP, currentNumber + 1);
        }
    }

    /**
     * Removes labels that are neither jump targets nor catch table entries.
     */
    private void removeUnusedLabels() {
        // Walks the labels from last to first and passes each index range that ends just before
        // the next target label to fixLabelRangeMain. For example, with isTarget = [F, T, F, F],
        // the call covers 1..3, then deuxieme becomes 0 and the final call is skipped.
        Vector  labels = new Vector(),
                firstIndex = new Vector(),
                secondIndex = new Vector();
        Vector  isTarget = new Vector();
        int     premier,
		        deuxieme,
		        l;

		trueValue = new Boolean(true);
		falseValue = new Boolean(false);

		//Set #1: Label1 ... Label2 (not jump target)
		//Set #2: Label3 ... Label4 (jump target)
		CollectLabelsSets(labels, firstIndex, secondIndex, isTarget);
		// Both bounds start at the last label, so the first range closes at the end of the list.
		premier = labels.size() - 1;
		deuxieme = labels.size() - 1;

		for (l = labels.size() - 1; l >= 0; l--) {
		    if (isTarget.get(l) == trueValue) {
			    premier = l;
                if (premier != deuxieme) {
				    fixLabelRangeMain(firstIndex, secondIndex, premier, deuxieme);
                }
		        deuxieme = l - 1;
		    }
		}

        if (deuxieme > 0)
		    fixLabelRangeMain(firstIndex, secondIndex, 0, deuxieme);

	}

    /**
     * Labels are taken in pairs: an opening label goes into labels and firstIndex, and the next
     * label closes the pair in secondIndex. An opening label is marked as a target if a jsr
     * precedes it, or if any branch or switch names its id, which the final loop checks.
     */
    private void CollectLabelsSets(Vector labels, Vector firstIndex, Vector secondIndex, Vector isTarget) {
        Vector usedLabels = new Vector();
        Label  target;
        int    i;
        boolean waitCloseLabel = false,
                jsrFlag = false;

        for (i = 0; i < myInsns.size(); i++) {
            if (myInsns.get(i) instanceof Label) {
                // The label closing a pair is recorded only by position and is never tested for
                // being a target.
                if (waitCloseLabel) {
                    secondIndex.add(new Integer(i));
                    waitCloseLabel = false;
                }
                else {
                    labels.add(myInsns.get(i));
                    firstIndex.add(new Integer(i));
                    // jsrFlag marks the next opening label as a target, because the jsr return
                    // point follows it.
                    if (jsrFlag) {
                        isTarget.add(trueValue);
                        jsrFlag = false;
                    }
                    else isTarget.add(falseValue);
                    waitCloseLabel = true;
                }
            }
            else {
                if ((target = isSingleBranch((Insn)myInsns.get(i))) != null) {
                    usedLabels.add(target);
                }
                // Java binds each else to the nearest unmatched if, so the message belongs to the
                // operand test, and the following else belongs to the LookupswitchInsn test.
                if (myInsns.get(i) instanceof LookupswitchInsn)
                if (((Insn)myInsns.get(i)).operand instanceof LookupswitchOperand) {
                    Label list[] = ((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                    int size = list.length;
                    for (int j=0; j < size; j++)
                        usedLabels.add(list[j]);
                    usedLabels.add(((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).dflt);
                } else System.out.println("Error. Lookuptable.");
                else
                if (myInsns.get(i) instanceof TableswitchInsn)
                if (((Insn)myInsns.get(i)).operand instanceof TableswitchOperand) {
                    Label list[] = ((TableswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                    int size = list.length;
                    for (int j = 0; j < size; j++)
                        usedLabels.add(list[j]);
                    usedLabels.add(((TableswitchOperand) ((Insn)myInsns.get(i)).operand).dflt);
                } else System.out.println("Error. Lookuptable.");
                // jsr, jsr_w
                else if (((Insn)myInsns.get(i)).getOpcode() == 168 || ((Insn)myInsns.get(i)).getOpcode() == 201)
                    jsrFlag = true;
            }
        }

        // Matching is by id string, so distinct Label objects that share an id count as one
        // target.
        for (int l=0; l < labels.size(); l++)
            for (int m = usedLabels.size() - 1; m >= 0; m--)
                if (((Label)usedLabels.get(m)).id.equals(((Label)labels.get(l)).id)) {
                    isTarget.set(l, trueValue);
                    break;
                }
    }

    /**
     * Splits the pair range from..to1000 at labels that appear in the catch table, so that no
     * merge removes a catch-table label. Pairs are visited from high to low, and last marks the
     * top of the range still waiting to be merged.
     */
    private void fixLabelRangeMain(Vector firstIndex, Vector secondIndex, int from, int to1000) {
	    int     last = to1000;
		boolean two, one;
		Label   tmpLabel = null;
		//Note: position of labels in firstIndex and secondIndex will be invalidated
		//after fixLabelRange

	    for (int i = to1000; i >= from; i--) {
		// Carries any catch-table label found at a higher pair into this iteration, so a merge
		// below it can rename that entry.
		tmpLabel = lastCatchtableEntry;
		two = PresentInCatchtableEnd(
		    ((Label)myInsns.elementAt(((Integer)secondIndex.elementAt(i)).intValue())).id);
		// A closing label that is in the catch table ends the pending range just above it: pairs
		// i+1..last merge on their own.
		if (two) {
		    if (last != i) {
			fixLabelRange(firstIndex, secondIndex, i + 1, last, tmpLabel);
			last = i;
		    }
		    tmpLabel = lastCatchtableEntry;
		}
		one = PresentInCatchtableStart(
		    ((Label)myInsns.elementAt(((Integer)firstIndex.elementAt(i)).intValue())).id);
		// An opening label that is in the catch table closes the range at i, and the search starts
		// again below it.
		if (one) {
		    fixLabelRange(firstIndex, secondIndex, i, last, tmpLabel);
		    last = i - 1;
		    lastCatchtableEntry = null;
		}
	    }
	    // Merges whatever is left below the last catch-table split.
	    if (from < last)
		fixLabelRange(firstIndex, secondIndex, from, last, tmpLabel);
    }

    /**
     * Copies the closing label of pair from into the slot of the closing label of pair to1000,
     * then deletes every label in between. Pairs are removed from the highest index down, closing
     * label before opening label, so the stored indices of the lower pairs stay correct.
     */
    private void fixLabelRange(Vector firstIndex, Vector secondIndex, int from, int to1000, Label endLabel) {
        int from1000ID;
	    Object newEnd;

        from1000ID = ((Integer)secondIndex.elementAt(to1000)).intValue();
        newEnd = myInsns.elementAt(((Integer)secondIndex.elementAt(from)).intValue());

        myInsns.setElementAt(newEnd, from1000ID);
        // A catch entry that pointed at the overwritten label is renamed to the surviving id so
        // that it still resolves.
        if (endLabel != null)
            endLabel.id = ((Label)newEnd).id;

	    for (int i = to1000; i>=from; i--) {
            // The slot at to1000 now holds newEnd and is kept, as is the opening label of pair
            // from.
            if (i != to1000)
	            myInsns.removeElementAt(((Integer)secondIndex.get(i)).intValue());
            if (i != from) {
		String labelSting = ((Label)myInsns.elementAt(((Integer)firstIndex.get(i)).intValue())).id;

	                myInsns.removeElementAt(((Integer)firstIndex.get(i)).intValue());
	    }
	}
    }

    /**
     * Returns true if s equals the start, end or handler label id of any catch entry; with no
     * catch table it returns false.
     */
    private boolean PresentInCatchtableStart(String s) {
        if (code.ctb == null)
            return false;
        for (int i = 0; i < code.ctb.entries.size(); i++) {
            if (((CatchEntry) code.ctb.entries.elementAt(i)).start_pc.id.equals(s))
                return true;
            if (((CatchEntry) code.ctb.entries.elementAt(i)).end_pc.id.equals(s))
	        return true;
            if (((CatchEntry) code.ctb.entries.elementAt(i)).handler_pc.id.equals(s))
	        return true;
        }
        return false;
    }

    /**
     * Applies the same three tests as PresentInCatchtableStart, but also stores the matching Label
     * in lastCatchtableEntry. Entries are checked in order, and within an entry start comes before
     * end and end before handler.
     */
    private boolean PresentInCatchtableEnd(String s) {
        if (code.ctb == null)
            return false;
        for (int i = 0; i < code.ctb.entries.size(); i++) {
            if (((CatchEntry) code.ctb.entries.elementAt(i)).start_pc.id.equals(s))
	    {
                lastCatchtableEntry = ((CatchEntry) code.ctb.entries.elementAt(i)).start_pc;
		return true;
	    }
            if (((CatchEntry) code.ctb.entries.elementAt(i)).end_pc.id.equals(s))
	    {
                lastCatchtableEntry = ((CatchEntry) code.ctb.entries.elementAt(i)).end_pc;
	        return true;
	    }
            if (((CatchEntry) code.ctb.entries.elementAt(i)).handler_pc.id.equals(s))
	    {
                lastCatchtableEntry = ((CatchEntry) code.ctb.entries.elementAt(i)).handler_pc;
	        return true;
	    }
        }
        return false;
    }

    /**
     * Returns the single target label of a one-target jump. Any other opcode yields null, as does
     * a listed opcode whose operand is not a LabelOperand, after an error is printed.
     */
    private Label isSingleBranch(Insn br) {
        int opcode = br.getOpcode();

        switch (opcode) {
        // ifeq .. if_acmpne, goto, jsr
        case 153:
        case 154:
        case 155:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
        case 161:
        case 162:
        case 163:
        case 164:
        case 165:
        case 166:
        case 167:
        case 168:
        // ifnull, ifnonnull, goto_w, jsr_w
        case 198:
        case 199:
        case 200:
        case 201:
            if (br.operand instanceof LabelOperand)
                return ((LabelOperand) br.operand).target;
            else
                System.out.println("Error");
        break;
        default:
            return null;
        }
        return null;
    }

    /**
     * Keeps a running byte offset that already includes each visited element. After a goto whose
     * next element begins an inner loop, it pads so that the element starts on a cache line.
     */
    private void AlignInnerLoops() throws jasError {
        int offset = 0;

        for (int n = 0; n < myInsns.size(); n++) {
            Object o = myInsns.elementAt(n);
            offset += GetOffset(offset,o);
            // goto
            if (o instanceof Insn && ((Insn)o).opc == 167 && IsInnerLoop(n + 1)) {
                // The trailing modulo turns a full line into 0. For example, with a line size of
                // 8, offset 13 needs (8 - 5) % 8 = 3 nops, and offset 16 needs none.
                int nops = (cacheLineSize - offset % cacheLineSize) % cacheLineSize;
                insertNop(n, nops);
                n++;
            }
        }
    }

    /**
    * Checks if we are in a beginning of a inner loop
    * @param n - label sequential number
    */
    private boolean IsInnerLoop(int n) {
        //each Insn corresponds to one Object; index - order number
        if (n < myInsns.size() && myInsns.elementAt(n) instanceof Label) {
            // True only when the first single-target jump after this label jumps back to it;
            // switches are not counted.
            String s = ((Label)myInsns.elementAt(n)).id;
            int p;
            for (p = n+1; p < myInsns.size(); p++) {
                Label target;
                if ((target = isSingleBranch((Insn)myInsns.elementAt(p))) != null)
                    break;
            }
            // Reaching the end without finding a jump means there is no loop.
            if (p >= myInsns.size()) return false;
            Label target = isSingleBranch((Insn)myInsns.elementAt(p));
            if (target.id.equals(s)) return true;
        }
        return false;
    }

    /**
     * Returns the byte size of element i when it starts at initialOffset; anything other than an
     * Insn counts as 0 bytes. A switch pads its operands to a 4-byte boundary, so its size depends
     * on where it starts.
     */
    private int GetOffset(int initialOffset, Object i) throws jasError {
        if (i instanceof Insn) {
            Insn insn = (Insn)i;
            int opcode = insn.getOpcode();
            // tableswitch (170) and lookupswitch (171) depend on alignment
            if ((opcode != 171) & (opcode != 170))
                return insn.size(env,code);
            else {
                // Example: a tableswitch with 3 targets at offset 5 gives 6 after the opcode, then
                // 8 after padding, then 8 + 12 + 12 = 32, so its size is 27.
                int newOffset = initialOffset;
                newOffset++; //skip opcode
                if ((newOffset & 3) != 0)
                    newOffset += 4-(newOffset & 3);
                if (insn.opc == 170) {
                    TableswitchOperand op = (TableswitchOperand) insn.operand;
                    // tableswitch operands are default, low and high (12 bytes) plus 4 bytes per
                    // jump target.
                    newOffset += 12 + 4*op.jmp.length;
                }
                else
                if (insn.opc == 171) {
                    LookupswitchOperand op = (LookupswitchOperand) insn.operand;
                    // lookupswitch operands are default and the pair count (8 bytes) plus a match
                    // and an offset (8 bytes) per pair.
                    newOffset += 8 + 8*op.jmp.length;
                }
                return newOffset - initialOffset;
            }
        }
        else
            return 0;
    }

    /**
     * Keeps a label only if a jump, a switch or the catch table names its id. Jumps are indexed
     * first, then the list is swept from the end so that removals do not shift the indices still
     * to be visited.
     */
    private void removeUnusedLabels2() {
        Hashtable usedLabels = new Hashtable();
        Label  target;
        int    i;
        for (i = 0; i < myInsns.size(); i++) {
            // The switch checks run only when isSingleBranch returns null; each else binds to the
            // nearest open if.
            if (myInsns.elementAt(i) instanceof Insn)
            if ((target = isSingleBranch((Insn)myInsns.elementAt(i))) != null) {
                String s = target.id;
                usedLabels.put(s, s);
            }
            else
            if (myInsns.get(i) instanceof LookupswitchInsn)
            if (((Insn)myInsns.get(i)).operand instanceof LookupswitchOperand) {
                Label list[] = ((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                int size = list.length;
                for (int j=0; j < size; j++)
                    usedLabels.put(list[j].id, list[j].id);
                usedLabels.put(((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id,
                               ((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id);
            } else System.out.println("Error. Lookuptable.");
            else
            if (myInsns.get(i) instanceof TableswitchInsn)
            if (((Insn)myInsns.get(i)).operand instanceof TableswitchOperand) {
                Label list[] = ((TableswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                int size = list.length;
                for (int j = 0; j < size; j++)
                    usedLabels.put(list[j].id, list[j].id);
                usedLabels.put(((TableswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id,
                               ((TableswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id);
            } else System.out.println("Error. Lookuptable.");
        }
        for (i = myInsns.size() - 1; i >= 0; i--) {
            // Hashtable.contains searches the values, which here equal the keys.
            if (myInsns.elementAt(i) instanceof Label &&
                !usedLabels.contains(((Label)myInsns.elementAt(i)).id) &&
                !PresentInCatchtableStart(((Label)myInsns.elementAt(i)).id)) {
                myInsns.removeElementAt(i);
            }
        }
    }

    /**
     * Collects the indices of transfers after which execution does not fall through. For each one
     * it inserts the nop count chosen by CalculateOptimalOffset right after that instruction.
     */
    private void AlignIndependentBlocks() throws jasError {

        // goto, goto_w, areturn, athrow, dreturn, freturn, ireturn, lreturn, ret, return
        Vector gotoInsns = new Vector();
        for (int i = 0; i < myInsns.size(); i++) {
            int tmp;
            if ((tmp = ((Insn)myInsns.get(i)).opc) == 167 ||
                tmp == 200 ||
                tmp == 176 ||
                tmp == 191 ||
                tmp == 175 ||
                tmp == 174 ||
                tmp == 172 ||
                tmp == 173 ||
                tmp == 169 ||
                tmp == 177)
                gotoInsns.addElement(new Integer(i));
        }
        // The indices were recorded before any insertion, so each later index is shifted by the
        // nops already added. For example, with transfers at 4 and 10, inserting 3 nops after the
        // first moves the second to 13.
        int DeltaInsn = 0;
        for (int i = 0; i < gotoInsns.size(); i++) {
            // Two elements past the transfer; insertNop at number1 - 2 therefore places the nops
            // directly after the transfer.
            int number1 = ((Integer)gotoInsns.elementAt(i)).intValue() + 2;
            number1 += DeltaInsn;
            // A transfer among the last two elements has nothing to align, and every later
            // transfer lies further on, so the loop stops.
            if (number1 >= myInsns.size())
                break;
            int number2;
            if (i + 1 < gotoInsns.size())
                number2 = ((Integer)gotoInsns.elementAt(i+1)).intValue() + DeltaInsn;
            else number2 = myInsns.size() - 1;

            // 0 marks the last transfer; CalculateOptimalOffset then scans to the end of the list.
            int nextGoto = 0;
            if (i < gotoInsns.size() - 1)
                nextGoto = ((Integer)gotoInsns.elementAt(i + 1)).intValue() + DeltaInsn;

            int delta = CalculateOptimalOffset(number1, number2, nextGoto);
            insertNop(number1 - 2, delta);
            DeltaInsn += delta;
        }
    }

    /** first and last point on last jump insn and next jump insn or break */
    private int CalculateOptimalOffset(int first, int last, int nextGoto) throws jasError {
        // Tries each extra offset from cacheLineSize - 1 down to 0 and returns the one with the
        // lowest frequency-weighted count of labels whose fold group would cross a cache line.
        // Because the comparison is <=, ties go to the smaller count.
        int blockOffset = 0;

        // This prefix offset is used only for the printed nopsToCacheLine.
        for (int i = 0; i < first; i++)
            blockOffset += GetOffset(blockOffset, myInsns.elementAt(i));

        int nopsToCacheLine = (cacheLineSize - blockOffset % cacheLineSize) % cacheLineSize;

        int optima = 0;

        if (nextGoto == 0) nextGoto = myInsns.size();

        // Moves the scan start back from transfer + 2 to the element just after the transfer.
        if (first != 0) first--;

        int bestExtra = 0;
        // A score above this start value is never accepted, so in that case the result stays 0.
        double bestMinimumScore = 100000000;

        for (int extraOff = cacheLineSize - 1; extraOff >= 0; extraOff--) {
            double totalFreq = 0.0;
            Label  prevLabel = null;
            double totalScore = 0.0;

            int currentInsn = first;

            // A label counts only if some element follows it before the next transfer; the score
            // is measured at that element.
            while (currentInsn < nextGoto) {
                if (myInsns.elementAt(currentInsn) instanceof Label &&
                    currentInsn + 1 < nextGoto) {

                    double freq = 0.0;
                    Label currentLabel = (Label)myInsns.elementAt(currentInsn);

                    if (currentLabel.cnode != null) {
                        freq = currentLabel.cnode.getFrequency();
                    } else System.out.println("Empty cnode field in Label! :( "+currentLabel.id);

                    if (prevLabel != null && currentLabel.cnode != null && prevLabel.cnode != null) {
                        // The outgoing edges of the previous label's node form a circular list
                        // whose head is the node itself, so the walk ends when it comes back to
                        // that node.
                        DuplexList d = prevLabel.cnode.OutPrev;
                        while (d != prevLabel.cnode) {
                            Edge e = (Edge)d;
                            if (e.getTo() == currentLabel.cnode) {
                                // Removes the flow arriving from the previous labeled block. For
                                // example, a node with frequency 10 fed by a predecessor of
                                // frequency 8 along an edge of probability 0.5 keeps 10 - 4 = 6.
                                freq -= prevLabel.cnode.getFrequency()*e.getProbability();
                                if (freq < -0.000000001) System.out.println("Frequency < -0.000000001 !!! f="+freq);
                                break;
                            }
                            d = d.OutPrev;
                        }
                    }
                    totalFreq += freq;
                    // Each label adds its frequency if, with extraOff bytes added, its first fold
                    // group crosses a line boundary; otherwise it adds 0.
                    totalScore += isBreakInsn(currentInsn+1,extraOff)*freq;
                    prevLabel = (Label)myInsns.elementAt(currentInsn);
                }
                currentInsn++;
            }
            if (totalScore <= bestMinimumScore)  {
                bestMinimumScore = totalScore;
                bestExtra = extraOff;
            }
        }
        optima = bestExtra;
        System.out.println("N="+optima+" nopsToCacheLine="+nopsToCacheLine);
        return optima;
    }

    /**
     * Returns 1 when element first, shifted by extraOff bytes, starts a fold group that does not
     * fit before the next cache line boundary. For example, offset 13 with a line size of 8 leaves
     * 3 bytes, so a 4-byte group returns 1; offset 16 leaves 0 bytes and returns 0.
     */
    int isBreakInsn(int first, int extraOff) throws jasError {
        int blockOffset = 0;
        for (int i = 0; i < first; i++)
            blockOffset += GetOffset(blockOffset, myInsns.elementAt(i));

        blockOffset += extraOff;

        int nopsToCacheLine = (cacheLineSize - blockOffset % cacheLineSize) % cacheLineSize;
        if (nopsToCacheLine != 0 && nopsToCacheLine < foldGroupSize(first, blockOffset))
            return 1;
        else return 0;
    }

    /**
     * Returns 0 only when successive instructions from first end exactly on the next line
     * boundary. For example, with 3 bytes left, sizes 1 and 2 give 0, while sizes 2 and 2
     * overshoot and give 1.
     */
    int isBreakInsn2(int first, int extraOff) throws jasError {
        int blockOffset = 0;

        for (int i = 0; i < first; i++)
            blockOffset += GetOffset(blockOffset, myInsns.elementAt(i));

        blockOffset += extraOff;

        int nopsToCacheLine = (cacheLineSize - blockOffset % cacheLineSize) % cacheLineSize;

        int current = first;
        int curOffset = blockOffset;
        int InsnSize;
        int toCacheLine = nopsToCacheLine;

        // The loop body runs at least once, so a start already on a boundary still subtracts one
        // size and normally returns 1.
        do {
            InsnSize = GetOffset(curOffset, myInsns.elementAt(current++));
            // At the end of the list the last size is not subtracted.
            if (myInsns.size() == current) break;
            curOffset = curOffset + InsnSize;
            toCacheLine -= InsnSize;
        }
        while (toCacheLine > 0);
        if (toCacheLine != 0) return 1;
        else return 0;
    }

    /**
     * Returns 7 if any jump or switch at or after this label's index names its id, and 1
     * otherwise. The label index must hold a Label.
     */
    int isBackEdgeTarget(int label) {
        int backEdge = 7;
        String labelID = ((Label)myInsns.elementAt(label)).id;

        for (int i = label; i < myInsns.size(); i++) {
            Label target;

            if (myInsns.elementAt(i) instanceof Insn)
                if ((target = isSingleBranch((Insn)myInsns.elementAt(i))) != null) {
                    String s = target.id;
                    if (s.equals(labelID)) return backEdge;
                }
                else if (myInsns.get(i) instanceof LookupswitchInsn)
                    if (((Insn)myInsns.get(i)).operand instanceof LookupswitchOperand) {
                        Label list[] = ((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                        int size = list.length;
                        for (int j = 0; j < size; j++)
                        if (list[j].id.equals(labelID)) return backEdge;
                        if (((LookupswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id.equals(labelID))
                            return backEdge;
                    } else System.out.println("Error. Lookuptable.");
                    else
                    if (myInsns.get(i) instanceof TableswitchInsn)
                    if (((Insn)myInsns.get(i)).operand instanceof TableswitchOperand) {
                        Label list[] = ((TableswitchOperand) ((Insn)myInsns.get(i)).operand).jmp; //list of labels
                        int size = list.length;
                        for (int j = 0; j < size; j++)
                            if (list[j].id.equals(labelID)) return backEdge;
                        if (((TableswitchOperand) ((Insn)myInsns.get(i)).operand).dflt.id.equals(labelID))
                        return backEdge;
                    } else System.out.println("Error. Lookuptable.");
        }
        return 1;
    }

    /**
     * Prints the method's name, each label id, and each instruction's byte offset and mnemonic,
     * once after each set of nop insertions. The name is found by matching this CodeAttr object to
     * a method of the class.
     */
    private void Dump() throws jasError {
        if (dumped) return;
        dumped = true;
        int i;
        String name = "Unknown method";
        for (i = 0; i < env.methods.size(); i++) {
            if (((Method) env.methods.elementAt(i)).code == code) {
                name =((Method) env.methods.elementAt(i)).name.toString();
                break;
            }
        }

        System.out.println("*********************");
        System.out.println(name);

        int offset = 0;

        for (i = 0; i < myInsns.size(); i++) {
            String line;
            if (myInsns.elementAt(i) instanceof Label) {
                line = "***\t" + ((Label)myInsns.elementAt(i)).id;
            }
            else {
                line = offset + ":\t";
                line += Opcode.Mnemonic(((Insn)myInsns.elementAt(i)).opc);
            }
            System.out.println(line);
            offset += GetOffset(offset, myInsns.elementAt(i));
        }
    }

    /**
     * Maps the opcode of the Insn at index n to a fold category; any opcode not listed falls to
     * NF.
     */
    private int getType(int n) {
        int opcode = ( (Insn) myInsns.elementAt(n)).opc;
        switch (opcode) {
            case 96: case 98: case 100: case 102:
            case 104: case 106: case 108: case 110:
            case 112: case 114: case 120: case 122:
            case 124: case 126: case 128: case 130:
            case 149: case 150:
                return OP;
            case 46: case 47: case 48: case 49:
            case 50: case 51: case 52: case 53:
            case 79: case 80: case 81: case 82:
            case 84: case 85: case 86: case 90:
            case 91: case 93: case 94: case 95:
            case 159: case 160: case 161: case 162:
            case 163: case 164: case 165: case 166:
            case 207: case 231:
                return BG2;
            case 54: case 56: case 58: case 59:
            case 60: case 61: case 62: case 67:
            case 68: case 69: case 70: case 75:
            case 76: case 77: case 78:
                return MEM;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 16:
            case 17:
            case 21:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 34:
            case 35:
            case 36:
            case 37:
            case 42:
            case 43:
            case 44:
            case 45:
                return LV;
            case 116: case 118: case 145: case 146:
            case 147: case 153: case 154: case 155:
            case 156: case 157: case 158: case 172:
            case 174: case 176: case 190: case 198:
            case 199: case 206: case 208: case 211:
            case 229: case 230: case 233: case 65333:
                return BG1;
            default:
                return NF;
        }
    }


    /**
     * Returns the byte length of the fold group starting at element first, or 0 past the end. Only
     * LV and OP can begin a multi-instruction group. For example, LV, LV, OP, MEM gives all four
     * sizes, while LV followed by BG1 gives two. Each size is taken at its running offset, so
     * switch padding is counted correctly.
     */
    private int foldGroupSize(int first, int currentOffset) throws jasError {
        int count, two, three,
            four, firstSize, twoSize, threeSize, fourSize, one;

        count = myInsns.size() - first;

        if (count <= 0)
            return 0;

        one = getType(first);

        firstSize = GetOffset(currentOffset, myInsns.elementAt(first));
        threeSize = twoSize = 0;
        // Positions past the end stay NF and size 0, so the tests below treat them as a group
        // ending.
        three = two = four = NF;

        if ( (one != LV) && (one != OP))
            return firstSize;

        if (one == LV) {
            if (count > 1) {
                two = getType(first + 1);
                twoSize = GetOffset(currentOffset + firstSize, myInsns.elementAt(first + 1));

                if (count > 2) {
                    three = getType(first + 2);
                    threeSize = GetOffset(currentOffset + firstSize + twoSize, myInsns.elementAt(first + 2));
                }

                // LV followed by a consumer, or by OP not followed by MEM, makes a group of two.
                if ( (two == BG1) || (two == BG2) || (two == MEM) ||
                     ( (two == OP) && (three != MEM))) {
                    return (firstSize + twoSize);
                }

                four = NF;
                fourSize = 0;

                if (count > 3) {
                    four = getType(first + 3);
                    fourSize = GetOffset(currentOffset + firstSize + twoSize + threeSize, myInsns.elementAt(first + 3));
                }

                if ( (two == LV) || (two == OP)) {
                    if ( (two == LV) && (three == OP) && (four == MEM)) {
                        return (firstSize + twoSize + threeSize + fourSize);
                    }

                    if ( (two == LV) && (three == OP) && (four != MEM)) {
                        return (firstSize + twoSize + threeSize);
                    }

                    if ( (two == LV) && (three == BG2)) {
                        return (firstSize + twoSize + threeSize);
                    }

                    if ( (two == OP) && (three == MEM)) {
                        return (firstSize + twoSize + threeSize);
                    }
                    return firstSize;
                }
                else
                    return firstSize;
            }
            else
                return firstSize;
        }
        else {
            // OP begins a group of two only when a MEM instruction follows it.
            if (count > 1) {
                if (getType(first + 1) == MEM) {
                    return firstSize + GetOffset(currentOffset + firstSize, myInsns.elementAt(first + 1));
                }
                else
                    return firstSize;
            }
            else
                return firstSize;
        }
    }

}
