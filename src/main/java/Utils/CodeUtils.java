/*
 * Static helpers for bytecode arrays. They read big-endian signed and unsigned values, fetch an
 * opcode, and compute the byte length of a switch instruction. They also build label names from a
 * pc, such as "label_12" and "label_12_end".
 */
package Utils;

import Opcode.Opcode;

public class CodeUtils {

// Utility functions to deal with different byte orders and opcode sizes, labels.

    public static final String getLabel(int pc) {
        return "label_" + pc;
    }

    public static final String getLabelEnd(int pc) {
        return getLabel(pc) + "_end";
    }

    public static final int getOpcode(byte code[], int offset) {
		return Opcode.opcode(code, offset);
    }

    public static final int getU1(byte code[], int offset) {
        return code[offset] & 0xff;
    }

    public static final int getS1(byte code[], int offset) {
        // The byte is sign-extended, so 0xFF reads as -1.
        return code[offset];
    }

    public static final int getU2(byte code[], int offset) {
        return ((code[offset] & 0xff) << 8) | (code[offset+1] & 0xff);
    }

    public static final int getS2(byte code[], int offset) {
        // The high byte is not masked, so its sign carries into the result; the bytes 0xFF 0xFE
        // give -2.
        return (code[offset] << 8)  | (code[offset+1] & 0xff);
    }

    public static final int getS4(byte code[], int offset) {
        return ((code[offset+0] & 0xff) << 24) | ((code[offset+1] & 0xff) << 16) |
        ((code[offset+2] & 0xff) << 8) | (code[offset+3] & 0xff);
    }

    public static final int switchSize(byte code[], int index) {
        // index is the switch opcode's position. The opcode byte, padding to a 4-byte boundary,
        // and the 4-byte default offset total 8 - (index & 3); at index 5 that is 7, so the next
        // field starts at 12.
        int size = 8 - (index & 3); // padding plus bdefault
        if (code[index] == (byte) 0xab) {	// lookupswitch
            // Reads the pair count, which is followed by 8 bytes per match/offset pair; the +4 is
            // the count field itself.
            return size + getS4(code, index + size) * 8 + 4;
        } else {			// tableswitch
            int val1 = getS4(code, index + size);
            int val2 = getS4(code, index + size + 4);
            // Reads low and high, then adds one 4-byte offset per value in low..high plus 8 for
            // those two fields; at index 0 with low 1 and high 3 this gives 8 + 12 + 8 = 28.
            return size + (val2 - val1 + 1) * 4 + 8;
        }
    }


}
