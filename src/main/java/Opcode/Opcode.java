/*
 * Describes three opcode sets in one integer space and answers questions about them: one-byte
 * opcodes tabulated from 0 to 237, a two-byte set written as 0xff plus a byte and numbered 65280
 * plus that unsigned byte, and a three-byte set written as 0xff 0xff plus a byte and numbered
 * 16776960 plus that byte. Static initializers fill one OpcodeType row per opcode in three arrays,
 * and accessors such as Size, Action and Mnemonic pick the array by numeric range and index it
 * with the low byte. The predicates and mapping methods are switch tables over the same numbers;
 * they classify loads, stores, branches, calls and returns, convert between generic and short
 * local-variable forms, and name the load or store that fits a value type. Callers decode code
 * bytes with opcode(byte[], int) before using the other methods, and code(int) turns a value back
 * into bytes. Nothing in the class writes the tables after initialization.
 */
package Opcode;

import MelnoVia.ConstMelnoVia;

/**
 * Contains the table with opcode definitions.
 *
 * @see OpcodeType
 */


public class Opcode implements instructions, ConstMelnoVia
{
    /**
     * Creates an instance that carries no state; every field and method of the class is static, so
     * lookups never need an object.
     */
    public Opcode() {
    }
        // pseudo instruction's Codes of Instruction Size
    public static final int Lvoid = 0,  // Dummy
		    L1 = 1,
		    L2 = 2,
		    La = 3,  // Address
		    Lp = 4;  // Packet

    // pseudo instruction's Codes of Operation Action
    public static final int Fold = -1,
		    Microcode = -2,
		    Trap = -3,
                    Sys_dep = -4;

    /**
     * Trims an integer to the width of the set it falls in: values above 65535 keep their low 24
     * bits, 256 to 65535 keep the low 16, and anything else, negatives included, keeps the low 8.
     * Example: a signed byte value -2 gives -2 & 0xff = 254, and 16776964 passes through unchanged
     * because (i << 8) >>> 8 clears only the top byte, which is already zero for it.
     */
    public static final int opcode(int i) {
        if (i > 65535)
            return (i << 8) >>> 8;
        if (i > 255)
            return i & 0xffff;
        return i & 0xff;
    }

    

    /**
     * Reports whether swapping the two operands leaves the result unchanged: integer, long, float
     * and double add and multiply, plus the int and long and, or and xor. It accepts the same
     * fourteen opcodes as isCommutative, and any other value returns false.
     */
    public static boolean comutative(int i) {
        switch (i) {
        case 96:  // iadd
        case 97:  // ladd
        case 98:  // fadd
        case 99:  // dadd
        case 104: // imul
        case 105: // lmul
        case 106: // fmul
        case 107: // dmul
        case 126: // iand
        case 127: // land
        case 128: // ior
        case 129: // lor
        case 130: // ixor
        case 131: // lxor
            return true;
        }
        return false;
    }

    // Decodes a one, two or three byte opcode; 0xff bytes prefix the extended sets
    public final static int opcode(byte[] Code, int pc) {
        // Java bytes are signed, so the prefix 0xff compares as -1; each branch below widens a
        // byte to int and then uses a shift pair to drop the sign-extended high bits.
        int op;
        // One byte: (b << 24) >>> 24 equals b & 0xff, so byte -74 gives 182. One prefix: (0xff00 |
        // b) keeps 16 bits, so bytes ff 24 give 65280 + 36 = 65316, the value that indexes
        // OpPJe[36]. Two prefixes: (0xffff00 | b) keeps 24 bits, so ff ff 04 gives 16776960 + 4 =
        // 16776964, which indexes OpGRe[4]. A negative b sign-extends when ORed, but the shifts
        // discard the extra bits.
        if (Code[pc] != -1)
            op = (Code[pc] << 24) >>> 24;
        else if (Code[pc + 1] != -1)
            op = ((0xff00 | Code[pc + 1]) <<16) >>> 16;
        else
            op = ((0xffff00 | Code[pc + 2]) << 8) >>> 8;

        // When prefixes are present the caller must make sure pc + 1, and for the three-byte form
        // pc + 2, lie inside Code, or the read throws ArrayIndexOutOfBoundsException; code(int)
        // writes the same layout for the first two forms, so the two methods round-trip those
        // values.
        return op;
    }


    /**
     * Classifies where an opcode's result goes by asking in a fixed order: local stores first,
     * iinc included, then the global stores split into array, static and instance-field
     * destinations, and only after that the size of the output format. Because both store tests
     * come first, the table rows of store opcodes never decide the answer.
     */
    public final static int getDestType(int i) {
        if (isLocalStore(i))
                            return LocalDestType;
        if (isGlobalStore(i)) {
                            switch (i) {
                            case 79:       // iastore
                            case 80:       // lastore
                            case 81:       // fastore
                            case 82:       // dastore
                            case 83:       // aastore
                            case 84:       // bastore
                            case 85:       // castore
                            case 86:       // sastore
                            // Among the extended stores only store_word and store_dword are
                            // classed as array destinations here; any other opcode that
                            // isGlobalStore accepts and that is not listed in this switch, such as
                            // store_byte, reaches the default branch and throws.
                            case 65316:    // store_word
                            case 16776974: // store_dword
                                            return ArrayDestType;

                            case 179: // putstatic
                            case 211: // putstatic_quick
                            case 213: // putstatic2_quick
                            case 233: // aputstatic_quick
                                            return StaticGlobalDestType;

                            case 181: // putfield
                            case 207: // putfield_quick
                            case 209: // putfield2_quick
                            case 228: // putfield_quick_w
                            case 231: // aputfield_quick
                                            return DynamicGlobalDestType;

                            default: throw new RuntimeException("Unknown Memory Type");
                            }
        }
        // An opcode that reaches this point is neither a local nor a global store; an empty output
        // format gives NoDestType, as for nop or goto, whose rows use A_0 for both formats.
        if (OutFormat(i).length == 0) return NoDestType;
        if (OutFormat(i).length == 1) return StackDestType;
        // Output formats with two or more entries are not classified and raise an exception;
        // dup2_x1 (93) is one such case, since both of its format arrays have at least two
        // entries.
        throw new RuntimeException("Unknown Memory Type");
    }

    /**
     * Accepts the JVM opcodes 96 to 152 except iinc (132), that is arithmetic, negation, shifts,
     * bitwise logic, the conversions i2l to i2s and the comparisons lcmp to dcmpg, plus the
     * three-byte hi, lo, merge and iQM comparisons. Every load, store, branch, call and any other
     * value returns false through the default.
     */
    public final static boolean isFoldable(int i) {
        switch(i) {
            case 96:  // iadd
            case 97:  // ladd
            case 98:  // fadd
            case 99:  // dadd
            case 100: // isub
            case 101: // lsub
            case 102: // fsub
            case 103: // dsub
            case 104: // imul
            case 105: // lmul
            case 106: // fmul
            case 107: // dmul
            case 108: // idiv
	    case 109: // ldiv
            case 110: // fdiv
            case 111: // ddiv
            case 112: // irem
            case 113: // lrem
            case 114: // frem
            case 115: // drem
            case 116: // ineg
            case 117: // lneg
            case 118: // fneg
            case 119: // dneg
            case 120: // ishl
            case 121: // lshl
            case 122: // ishr
            case 123: // lshr
            case 124: // iushr
            case 125: // lushr
            case 126: // iand
            case 127: // land
            case 128: // ior
            case 129: // lor
            case 130: // ixor
            case 131: // lxor
            case 133: // i2l
            case 134: // i2f
            case 135: // i2d
            case 136: // l2i
            case 137: // l2f
            case 138: // l2d
            case 139: // f2i
            case 140: // f2l
            case 141: // f2d
            case 142: // d2i
            case 143: // d2l
            case 144: // d2f
            case 145: // i2b
            case 146: // i2c
            case 147: // i2s
            case 148: // lcmp
            case 149: // fcmpl
            case 150: // fcmpg
            case 151: // dcmpl
            case 152: // dcmpg

            // Three-byte values are 16776960 plus their OpGRe row: hi is row 4, lo row 5, merge
            // row 6, and iQMeq to iQMle rows 7 to 12.
            case 16776964: // hi
            case 16776965: // lo
            case 16776966: // merge
            case 16776967: // iQMeq
            case 16776968: // iQMne
            case 16776969: // iQMlt
            case 16776970: // iQMge
            case 16776971: // iQMgt
            case 16776972: // iQMle
	     return true;
        }
        return false;
    }

    /**
     * Names the generic local store able to keep the value an instruction leaves on the stack: 58
     * astore for references, 54 istore for int-sized results, 55 lstore for longs, 56 fstore and
     * 57 dstore. Example: ladd (97) and merge give 55, while hi and lo give 54. Store opcodes,
     * short loads such as iload_0 and constants such as iconst_1 are not listed and throw, so a
     * short form must go through dfgOpcode before it is passed here.
     */
    public final static int storeFor(int icode) {
        switch (icode) {
        case 1:   // aconst_null
        case 18:  // ldc
        case 19:  // ldc_w
        case 25:  // aload
        case 50:  // aaload
        case 168: // jsr
        case 187: // new
        case 188: // newarray
        case 189: // anewarray
        case 192: // checkcast
        case 197: // multianewarray
        case 201: // jsr_w
                    // jsr and jsr_w push a return address, which the JVM lets only astore save, so
                    // they share the reference case with new, checkcast and the array loads of
                    // references.
                    return 58;

        case 21:  // iload
        case 46:  // iaload
        case 51:  // baload
        case 52:  // caload
        case 53:  // saload
        case 96:  // iadd
        case 100: // isub
        case 104: // imul
        case 108: // idiv
        case 112: // irem
        case 116: // ineg
        case 120: // ishl
        case 122: // ishr
        case 124: // iushr
        case 126: // iand
        case 128: // ior
        case 130: // ixor
        case 136: // l2i
        case 139: // f2i
        case 142: // d2i
        case 145: // i2b
        case 146: // i2c
        case 147: // i2s
        // lcmp and the float and double comparisons take wide inputs but push an int, so they
        // select istore rather than a store of their operand type.
        case 148: // lcmp
        case 149: // fcmpl
        case 150: // fcmpg
        case 151: // dcmpl
        case 152: // dcmpg
        case 190: // arraylength
        case 193: // instanceof
        case 16776964: // hi
        case 16776965: // lo
        case 16776967: // iQMeq
        case 16776968: // iQMne
        case 16776969: // iQMlt
        case 16776970: // iQMge
        case 16776971: // iQMgt
        case 16776972: // iQMle
                    return 54;

        case 22:  // lload
        case 47:  // laload
        case 97:  // ladd
        case 101: // lsub
        case 105: // lmul
        case 109: // ldiv
        case 113: // lrem
        case 117: // lneg
        case 121: // lshl
        case 123: // lshr
        case 125: // lushr
        case 127: // land
        case 129: // lor
        case 131: // lxor
        case 133: // i2l
        case 140: // f2l
        case 143: // d2l
        case 16776966: // merge
                    return 55;
        case 23:  // fload
        case 48:  // faload
        case 98:  // fadd
        case 102: // fsub
        case 106: // fmul
        case 110: // fdiv
        case 114: // frem
        case 118: // fneg
        case 134: // i2f
        case 137: // l2f
        case 144: // d2f
                    return 56;
        case 24:  // dload
        case 49:  // daload
        case 99:  // dadd
        case 103: // dsub
        case 107: // dmul
        case 111: // ddiv
        case 115: // drem
        case 119: // dneg
        case 135: // i2d
        case 138: // l2d
        case 141: // f2d
                    return 57;
        default:
            throw new RuntimeException("unknown opcode in the Opcode.storeFor method: " + icode);
        }
    }

    /**
     * Maps a field-descriptor type letter to the local store opcode: B, C, I, S and Z give istore
     * (54), J gives lstore (55), F gives fstore (56), D gives dstore (57), and L or [ give astore
     * (58). Any other letter, V included, throws, so a void return type has to be handled by the
     * caller before it gets here.
     */
    public final static int storeFor(char descriptor) {
        switch (descriptor) {
        case 'B':
        case 'C':
        case 'I':
        case 'S':
        case 'Z':
                    return 54;
        case 'D':
                    return 57;
        case 'F':
                    return 56;
        case 'J':
                    return 55;
        case '[':
        case 'L':
                    return 58;
        default:
            throw new RuntimeException("wrong descriptor in the Opcode.storeFor method: " + descriptor);
        }
    }

  /**
   * Gives the generic load for the type of a value: the producing opcodes that storeFor accepts
   * map to 25 aload, 21 iload, 22 lload, 23 fload or 24 dload, and the generic stores 54 to 58 are
   * accepted as well, each giving the load of the same type, so istore (54) gives iload (21).
   * Short forms such as astore_1 are not listed and throw.
   */
  public final static int loadFor(int icode) {
        switch (icode) {
        case 1:   // aconst_null
        case 18:  // ldc
        case 19:  // ldc_w
        case 25:  // aload
        case 50:  // aaload
        case 58:  // astore
        case 168: // jsr
        case 187: // new
        case 188: // newarray
        case 189: // anewarray
        case 192: // checkcast
        case 197: // multianewarray
        case 201: // jsr_w
               return 25;  // aload

        case 21:  // iload
        case 46:  // iaload
        case 51:  // baload
        case 52:  // caload
        case 53:  // saload
        case 54:  // istore
        case 96:  // iadd
        case 100: // isub
        case 104: // imul
        case 108: // idiv
        case 112: // irem
        case 116: // ineg
        case 120: // ishl
        case 122: // ishr
        case 124: // iushr
        case 126: // iand
        case 128: // ior
        case 130: // ixor
        case 136: // l2i
        case 139: // f2i
        case 142: // d2i
        case 145: // i2b
        case 146: // i2c
        case 147: // i2s
        case 148: // lcmp
        case 149: // fcmpl
        case 150: // fcmpg
        case 151: // dcmpl
        case 152: // dcmpg
        case 190: // arraylength
        case 193: // instanceof
        case 16776964: // hi
        case 16776965: // lo
        case 16776967: // iQMeq
        case 16776968: // iQMne
        case 16776969: // iQMlt
        case 16776970: // iQMge
        case 16776971: // iQMgt
        case 16776972: // iQMle
               return 21;  // iload

        case 22:  // lload
        case 47:  // laload
        case 55:  // lstore
        case 97:  // ladd
        case 101: // lsub
        case 105: // lmul
        case 109: // ldiv
        case 113: // lrem
        case 117: // lneg
        case 121: // lshl
        case 123: // lshr
        case 125: // lushr
        case 127: // land
        case 129: // lor
        case 131: // lxor
        case 133: // i2l
        case 140: // f2l
        case 143: // d2l
        case 16776966: // merge
                    return 22;  // lload

        case 23:  // fload
        case 48:  // faload
        case 56:  // fstore
        case 98:  // fadd
        case 102: // fsub
        case 106: // fmul
        case 110: // fdiv
        case 114: // frem
        case 118: // fneg
        case 134: // i2f
        case 137: // l2f
        case 144: // d2f
                    return 23;
        case 24:  // dload
        case 49:  // daload
        case 57:  // dstore
        case 99:  // dadd
        case 103: // dsub
        case 107: // dmul
        case 111: // ddiv
        case 115: // drem
        case 119: // dneg
        case 135: // i2d
        case 138: // l2d
        case 141: // f2d
                    return 24;

        default:
            throw new RuntimeException("unknown opcode in the Opcode.loadFor method: " + icode);
        }
    }

    /**
     * Uses the same descriptor letters as storeFor(char) but returns loads: B, C, I, S and Z give
     * 21, J gives 22, F gives 23, D gives 24, and L or [ give 25. Any other letter throws.
     */
    public final static int loadFor(char descriptor) {
        switch (descriptor) {
        case 'B':
        case 'C':
        case 'I':
        case 'S':
        case 'Z':
                    return 21;
        case 'D':
                    return 24;
        case 'F':
               return 23;
        case 'J':
               return 22;
        case '[':
        case 'L':
               return 25;
        default:
            throw new RuntimeException("wrong descriptor in the Opcode.loadFor method: " + descriptor);
        }
    }

    /**
     * Accepts opcodes that pop two stack values and push one: the eight array loads, which take an
     * array reference and an index, the arithmetic, shift and logic codes 96 to 131 without the
     * negations 116 to 119, the comparisons 148 to 152, and merge. hi and lo are left out, and so
     * are the array stores, which take three operands.
     */
    public final static boolean isBinary(int icode) {
        switch (icode) {
            case 46: // iaload
            case 47: // laload
            case 48: // faload
            case 49: // daload
            case 50: // aaload
            case 51: // baload
            case 52: // caload
            case 53: // saload

            case 96:  // iadd
            case 97:  // ladd
            case 98:  // fadd
            case 99:  // dadd
            case 100: // isub
            case 101: // lsub
            case 102: // fsub
            case 103: // dsub
            case 104: // imul
            case 105: // lmul
            case 106: // fmul
            case 107: // dmul
            case 108: // idiv
	    case 109: // ldiv
            case 110: // fdiv
            case 111: // ddiv
            case 112: // irem
            case 113: // lrem
            case 114: // frem
            case 115: // drem
            case 120: // ishl
            case 121: // lshl
            case 122: // ishr
            case 123: // lshr
            case 124: // iushr
            case 125: // lushr
            case 126: // iand
            case 127: // land
            case 128: // ior
            case 129: // lor
            case 130: // ixor
            case 131: // lxor
            case 148: // lcmp
            case 149: // fcmpl
            case 150: // fcmpg
            case 151: // dcmpl
            case 152: // dcmpg

            case 16776966: // merge
	     return true;
        }
        return false;
    }

    /**
     * Holds the same fourteen opcodes as comutative; subtraction, division, remainder and shifts
     * are absent because swapping their operands changes the result, for example 5 - 3 is not 3 -
     * 5.
     */
    public final static boolean isCommutative(int icode) {
        switch (icode) {
            case 96:  // iadd
            case 97:  // ladd
            case 98:  // fadd
            case 99:  // dadd
            case 104: // imul
            case 105: // lmul
            case 106: // fmul
            case 107: // dmul
            case 126: // iand
            case 127: // land
            case 128: // ior
            case 129: // lor
            case 130: // ixor
            case 131: // lxor
	     return true;
        }
        return false;
    }

    /**
     * Accepts the eight array stores, putstatic and putfield with their quick forms, several
     * extended memory stores, the extended register and global writes from write_vars to
     * write_global3, and store_dword. Local stores return false here and are left to isLocalStore,
     * so getDestType can test the two in turn without one list overlapping the other.
     */
    public final static boolean isGlobalStore(int icode) {
        switch (icode) {
                            case 79: // iastore
                            case 80: // lastore
                            case 81: // fastore
                            case 82: // dastore
                            case 83: // aastore
                            case 84: // bastore
                            case 85: // castore
                            case 86: // sastore

	    case 179: // putstatic
	    case 181: // putfield
	    case 207: // putfield_quick
	    case 209: // putfield2_quick
	    case 211: // putstatic_quick
	    case 213: // putstatic2_quick
	    case 228: // putfield_quick_w
	    case 231: // aputfield_quick
	    case 233: // aputstatic_quick

            // Extended values are 65280 plus the OpPJe row, so store_byte at 65312 is row 32 and
            // write_global3 at 65405 is row 125, the last row of that table.
            case 65312: // store_byte
            case 65314: // store_short
            case 65316: // store_word
            case 65322: // store_short_oe
            case 65324: // store_word_oe
            case 65328: // ncstore_byte
            case 65330: // ncstore_short
            case 65332: // ncstore_word
            case 65377: // write_vars
            case 65378: // write_frame
            case 65379: // write_optop
            case 65380: // priv_write_oplim
            case 65381: // write_const_pool
            case 65382: // priv_write_psr
            case 65383: // priv_write_trapbase
            case 65384: // priv_write_lockcount0
            case 65385: // priv_write_lockcount1
            case 65388: // priv_write_lockaddr0
            case 65389: // priv_write_lockaddr1
            case 65392: // priv_write_userrange1
            case 65393: // priv_write_gcrange
            case 65394: // priv_write_brk1a
            case 65395: // priv_write_brk2a
            case 65396: // priv_write_brk12c
            case 65397: // priv_write_userrange2
            case 65401: // priv_write_sc_bottom
            case 65402: // write_global0
            case 65403: // write_global1
            case 65404: // write_global2
            case 65405: // write_global3
            case 16776974: // store_dword
                                        return true;
        }
        return false;
    }
    
    /**
     * Accepts the generic and short local stores 54 to 78 plus iinc, which writes a local in
     * place; isLocalVarStore is the same list without iinc.
     */
    public final static boolean isLocalStore(int icode) {
        switch (icode) {
            case 54: // istore
            case 55: // lstore
            case 56: // fstore
            case 57: // dstore
            case 58: // astore
            case 59: // istore_0
            case 60: // istore_1
            case 61: // istore_2
            case 62: // istore_3
            case 63: // lstore_0
            case 64: // lstore_1
            case 65: // lstore_2
            case 66: // lstore_3
            case 67: // fstore_0
            case 68: // fstore_1
            case 69: // fstore_2
            case 70: // fstore_3
            case 71: // dstore_0
            case 72: // dstore_1
            case 73: // dstore_2
            case 74: // dstore_3
            case 75: // astore_0
            case 76: // astore_1
            case 77: // astore_2
            case 78: // astore_3
            case 132: // iinc
        	    return true;
        }
        return false;
    }
    /**
     * Accepts the local loads 21 to 45 plus iinc and ret, which both read a local variable, and
     * store_dword; isLocalVarLoad differs only by leaving out iinc and ret.
     */
    public final static boolean isLocalLoad(int icode) {
        switch (icode) {
            case 21: // iload
            case 22: // lload
            case 23: // fload
            case 24: // dload
            case 25: // aload
            case 26: // iload_0
            case 27: // iload_1
            case 28: // iload_2
            case 29: // iload_3
            case 30: // lload_0
            case 31: // lload_1
            case 32: // lload_2
            case 33: // lload_3
            case 34: // fload_0
            case 35: // fload_1
            case 36: // fload_2
            case 37: // fload_3
            case 38: // dload_0
            case 39: // dload_1
            case 40: // dload_2
            case 41: // dload_3
            case 42: // aload_0
            case 43: // aload_1
            case 44: // aload_2
            case 45: // aload_3
            case 132: // iinc
            case 169: // ret
            case 16776974: // store_dword
	    	    return true;
        }
        return false;
    }
    /**
     * localArg relies on this list and isLocalVarStore to decide whether an opcode carries a local
     * index; since iinc and ret are not here, localArg returns -1 for them.
     */
    public final static boolean isLocalVarLoad(int icode) {
        switch (icode) {
            case 21: // iload
            case 22: // lload
            case 23: // fload
            case 24: // dload
            case 25: // aload
            case 26: // iload_0
            case 27: // iload_1
            case 28: // iload_2
            case 29: // iload_3
            case 30: // lload_0
            case 31: // lload_1
            case 32: // lload_2
            case 33: // lload_3
            case 34: // fload_0
            case 35: // fload_1
            case 36: // fload_2
            case 37: // fload_3
            case 38: // dload_0
            case 39: // dload_1
            case 40: // dload_2
            case 41: // dload_3
            case 42: // aload_0
            case 43: // aload_1
            case 44: // aload_2
            case 45: // aload_3
            case 16776974: // store_dword
	            return true;
        }
        return false;
    }
    /**
     * Store half of the test localArg uses; iinc is excluded, so localArg gives -1 for it even
     * though isLocalStore accepts it.
     */
    public final static boolean isLocalVarStore(int icode) {
        switch (icode) {
            case 54: // istore
            case 55: // lstore
            case 56: // fstore
            case 57: // dstore
            case 58: // astore
            case 59: // istore_0
            case 60: // istore_1
            case 61: // istore_2
            case 62: // istore_3
            case 63: // lstore_0
            case 64: // lstore_1
            case 65: // lstore_2
            case 66: // lstore_3
            case 67: // fstore_0
            case 68: // fstore_1
            case 69: // fstore_2
            case 70: // fstore_3
            case 71: // dstore_0
            case 72: // dstore_1
            case 73: // dstore_2
            case 74: // dstore_3
            case 75: // astore_0
            case 76: // astore_1
            case 77: // astore_2
            case 78: // astore_3
                    return true;
        }
        return false;
    }
    /**
     * Accepts the nine operand-stack shuffles from pop to swap, 87 to 95, which move, copy or drop
     * values without computing anything; WasntInGraph accepts the same set with nop added.
     */
    public final static boolean isStackOperation(int icode) {
        switch (icode) {
            case 87: // pop
            case 88: // pop2
            case 89: // dup
            case 90: // dup_x1
            case 91: // dup_x2
            case 92: // dup2
            case 93: // dup2_x1
            case 94: // dup2_x2
            case 95: // swap
	          return true;
        }
        return false;
    }
    /**
     * Static field reads: getstatic and its quick forms 210 and 212.
     */
    public final static boolean isStaticLoad(int icode) {
        switch (icode) {
            case 178: // getstatic
            case 210: // getstatic_quick
            case 212: // getstatic2_quick
	          return true;
        }
        return false;
    }
    /**
     * Static field writes: putstatic and its quick forms 211 and 213.
     */
    public final static boolean isStaticStore(int icode) {
        switch (icode) {
            case 179: // putstatic
            case 211: // putstatic_quick
            case 213: // putstatic2_quick
	          return true;
        }
        return false;
    }
    /**
     * The eight typed array loads plus arraylength (190), which also reads from an array object.
     */
    public final static boolean isArrayLoad(int icode) {
        switch (icode) {
        	case 46: // iaload
        	case 47: // laload
        	case 48: // faload
        	case 49: // daload
        	case 50: // aaload
        	case 51: // baload
        	case 52: // caload
        	case 53: // saload
        	case 190: // arraylength
	          return true;
        }
        return false;
    }
    /**
     * The eight typed array stores 79 to 86, the same values that form the array part of
     * isGlobalStore.
     */
    public final static boolean isArrayStore(int icode) {
        switch (icode) {
        	case 79: // iastore
        	case 80: // lastore
        	case 81: // fastore
        	case 82: // dastore
        	case 83: // aastore
        	case 84: // bastore
        	case 85: // castore
        	case 86: // sastore
	          return true;
        }
        return false;
    }
    /**
     * Instance field reads: getfield and its quick forms 206, 208 and 227.
     */
    public final static boolean isDynamicLoad(int icode) {
        switch (icode) {
        	case 180: // getfield
        	case 206: // getfield_quick
        	case 208: // getfield2_quick
        	case 227: // getfield_quick_w
	          return true;
        }
        return false;
    }
    /**
     * Instance field writes; these are the same five opcodes that getDestType maps to
     * DynamicGlobalDestType.
     */
    public final static boolean isDynamicStore(int icode) {
        switch (icode) {
        	case 181: // putfield
        	case 207: // putfield_quick
        	case 209: // putfield2_quick
        	case 228: // putfield_quick_w
        	case 231: // aputfield_quick
	          return true;
        }
        return false;
    }
    /**
     * Constant-pool loads: ldc, ldc_w and ldc2_w with their quick forms and the two aldc quick
     * forms. Constants held in the opcode or its immediate bytes, such as iconst_0 and bipush,
     * belong to isDirectConstant instead.
     */
    public final static boolean isConstantLoad(int icode) {
        switch (icode) {
        	case 18:  // ldc
        	case 19:  // ldc_w
        	case 20:  // ldc2_w
        	case 203: // ldc_quick
        	case 204: // ldc_w_quick
        	case 205: // ldc2_w_quick
        	case 234: // aldc_quick
        	case 235: // aldc_w_quick
	          return true;
        }
        return false;
    }

    /**
     * Gives the number of stack slots a constant push fills: 1 for aconst_null, the iconst and
     * fconst forms, ldc and ldc_w, and 2 for lconst, dconst and ldc2_w. bipush, sipush, the quick
     * ldc forms and every other opcode are not listed and throw.
     */
    public final static int getConstantLoadSize(int icode) {
        switch (icode) {
        	case 1:  // aconst_null
	        case 2:  // iconst_m1
	        case 3:  // iconst_0
	        case 4:  // iconst_1
	        case 5:  // iconst_2
	        case 6:  // iconst_3
	        case 7:  // iconst_4
	        case 8:  // iconst_5
	        case 11: // fconst_0
	        case 12: // fconst_1
	        case 13: // fconst_2
        	case 18: // ldc
        	case 19: // ldc_w
                            return 1;
	        case 9:  // lconst_0
	        case 10: // lconst_1
        	case 14: // dconst_0
        	case 15: // dconst_1
        	case 20: // ldc2_w
                            return 2;
        }
        throw new RuntimeException("wrong opcode (not a constant load): " + icode);
    }

    /**
     * Accepts opcodes 1 to 17, whose value comes from the opcode itself or from its immediate
     * bytes, so no constant-pool entry is read; nop (0) is not included.
     */
    public final static boolean isDirectConstant(int icode) {
        switch (icode) {
            case 1:  // aconst_null
            case 2:  // iconst_m1

            case 3:  // iconst_0
            case 4:  // iconst_1
            case 5:  // iconst_2
            case 6:  // iconst_3
            case 7:  // iconst_4
            case 8:  // iconst_5

            case 9:  // lconst_0
            case 10: // lconst_1

            case 11: // fconst_0
            case 12: // fconst_1
            case 13: // fconst_2

            case 14: // dconst_0
            case 15: // dconst_1

            case 16: // bipush
            case 17: // sipush
                   return true;
        }
        return false;
    }

    /**
     * Extended cached loads load_ubyte to load_word, 65280 to 65284, and the _oe forms 65290 to
     * 65292, which are rows 0 to 4 and 10 to 12 of OpPJe.
     */
    public final static boolean isDirectLoad(int icode) {
        switch (icode) {
            case 65280: // load_ubyte
            case 65281: // load_byte
            case 65282: // load_char
            case 65283: // load_short
            case 65284: // load_word
            case 65290: // load_char_oe
            case 65291: // load_short_oe
            case 65292: // load_word_oe
                   return true;
        }
        return false;
    }

    /**
     * Extended store_byte, store_short and store_word, their _oe forms, and store_dword from the
     * three-byte set.
     */
    public final static boolean isDirectStore(int icode) {
        switch (icode) {
            case 65312: // store_byte
            case 65314: // store_short
            case 65316: // store_word
            case 65322: // store_short_oe
            case 65324: // store_word_oe
            case 16776974: // store_dword
                   return true;

        }
        return false;
    }
    
    /**
     * True when the opcode reads a local, pushes a direct constant, or is one of the WR and RD
     * extended opcodes. Because isLocalLoad is consulted, iinc, ret and store_dword also count,
     * while constant-pool loads such as ldc return false.
     */
    public final static boolean isLoadOrConst(int icode) {
           if (isLocalLoad(icode)
                    || isLocalVarLoad(icode)
                    || isDirectConstant(icode)
                    || isWRorRD(icode))
                return true;
            else
                return false;
    }

    /**
     * Accepts the eleven invoke opcodes, the four JVM invokes and seven quick variants;
     * isFunctionCall lists exactly the same set.
     */
    public final static boolean isCall(int icode) {
        switch (icode) {
            case 182: // invokevirtual
            case 183: // invokespecial
            case 184: // invokestatic
            case 185: // invokeinterface
            case 214: // invokevirtual_quick
            case 215: // invokenonvirtual_quick
            case 216: // invokesuper_quick
            case 217: // invokestatic_quick
            case 218: // invokeinterface_quick
            case 219: // invokevirtualobject_quick
            case 226: // invokevirtual_quick_w
	            return true;
        }
        return false;
    }
    /**
     * Integer branches that compare one popped value with zero, opcodes 153 to 158.
     */
    public final static boolean isUnaryIf(int icode) {
        switch (icode) {
        	case 153: // ifeq
        	case 154: // ifne
        	case 155: // iflt
        	case 156: // ifge
        	case 157: // ifgt
        	case 158: // ifle
	          return true;
        }
        return false;
    }
    /**
     * Integer branches that compare two popped values, opcodes 159 to 164; these are the only
     * branches for which revertConditionSoft returns a result.
     */
    public final static boolean isBinaryIf(int icode) {
        switch (icode) {
        	case 159: // if_icmpeq
        	case 160: // if_icmpne
        	case 161: // if_icmplt
        	case 162: // if_icmpge
        	case 163: // if_icmpgt
        	case 164: // if_icmple
	          return true;
        }
        return false;
    }
    /**
     * Reference branches: if_acmpeq and if_acmpne pop two references, while ifnull and ifnonnull
     * pop one. Together with isUnaryIf and isBinaryIf this covers the sixteen conditional branches
     * that isJump lists.
     */
    public final static boolean isReferenceIf(int icode) {
        switch (icode) {
        	case 165: // if_acmpeq
        	case 166: // if_acmpne
        	case 198: // ifnull
        	case 199: // ifnonnull
	          return true;
        }
        return false;
    }

    // Maps the short local load/store forms (iload_0 ... astore_3) to their generic opcode
    public final static int dfgOpcode(int icode) {
        // Each short form takes a block of four consecutive codes, one per local index 0 to 3, so
        // the block tells the type; 32 (lload_2) gives 22. Every other opcode, generic forms
        // included, comes back unchanged, so applying the method twice gives the same result as
        // applying it once.
        switch (icode) {
            case 26:
            case 27:
            case 28:
            case 29:
                    return 21; // iload
            case 30:
            case 31:
            case 32:
            case 33:
                    return 22; // lload
            case 34:
            case 35:
            case 36:
            case 37:
                    return 23; // fload
            case 38:
            case 39:
            case 40:
            case 41:
                    return 24; // dload
            case 42:
            case 43:
            case 44:
            case 45:
                    return 25; // aload
            case 59:
            case 60:
            case 61:
            case 62:
                    return 54; // istore
            case 63:
            case 64:
            case 65:
            case 66:
                    return 55; // lstore
            case 67:
            case 68:
            case 69:
            case 70:
                    return 56; // fstore
            case 71:
            case 72:
            case 73:
            case 74:
                    return 57; // dstore
            case 75:
            case 76:
            case 77:
            case 78:
                    return 58; // astore
        }
        return icode;
    }

    // Maps a generic local load/store with a local index 0..3 to its short form
    public static int realOpcode(int icode, int addopcode) {
        // Only indexes 0 to 3 have a short form; any other index keeps the generic opcode, and the
        // index then has to be written as an operand byte. Example: realOpcode(22, 2) = 30 + 2 =
        // 32 (lload_2), while realOpcode(22, 5) stays 22.
        if (addopcode < 0 || addopcode > 3)
            return icode;
        switch (icode) {
            case 21: return 26 + addopcode; // iload_n
            case 22: return 30 + addopcode; // lload_n
            case 23: return 34 + addopcode; // fload_n
            case 24: return 38 + addopcode; // dload_n
            case 25: return 42 + addopcode; // aload_n
            case 54: return 59 + addopcode; // istore_n
            case 55: return 63 + addopcode; // lstore_n
            case 56: return 67 + addopcode; // fstore_n
            case 57: return 71 + addopcode; // dstore_n
            case 58: return 75 + addopcode; // astore_n
        }
        // Opcodes other than the ten generic loads and stores are returned as given. For every
        // short form x, realOpcode(dfgOpcode(x), localDirectArg(x)) rebuilds x: for x = 32 that is
        // realOpcode(22, 2) = 32.
        return icode;
    }

    // Returns the quick variant of an instruction, or the instruction itself
    public final static int genQuick(int icode) {
        // Maps sixteen instructions to their quick replacements, for example getfield (180) to
        // getfield_quick (206) and invokespecial (183) to invokenonvirtual_quick (215). Every
        // other opcode, newarray and the quick forms themselves included, is returned as given, so
        // a second application changes nothing.
        switch (icode) {
            case 18:  return 203; // ldc -> ldc_quick
            case 19:  return 204; // ldc_w -> ldc_w_quick
            case 20:  return 205; // ldc2_w -> ldc2_w_quick
            case 178: return 210; // getstatic -> getstatic_quick
            case 179: return 211; // putstatic -> putstatic_quick
            case 180: return 206; // getfield -> getfield_quick
            case 181: return 207; // putfield -> putfield_quick
            case 182: return 214; // invokevirtual -> invokevirtual_quick
            case 183: return 215; // invokespecial -> invokenonvirtual_quick
            case 184: return 217; // invokestatic -> invokestatic_quick
            case 185: return 218; // invokeinterface -> invokeinterface_quick
            case 187: return 221; // new -> new_quick
            case 189: return 222; // anewarray -> anewarray_quick
            case 192: return 224; // checkcast -> checkcast_quick
            case 193: return 225; // instanceof -> instanceof_quick
            case 197: return 223; // multianewarray -> multianewarray_quick
        }
        return icode;
    }

    /**
     * Shared operand-format arrays, one per layout of slot-size codes; each name spells its
     * entries in order, so A_L1L2 becomes {1, 2} and A_LpL1L1 becomes {Lp, 1, 1}, while A_0 is
     * empty. The static block below fills them before the table rows reference them.
     */
    private final static int A_L1[] = new int[1],
            A_L2[] = new int[1],
            A_0[] = new int[0],
            A_L1L1[] = new int[2],
            A_L1L2[] = new int[2],
            A_Lp[] = new int[1],
            A_L1La[] = new int[2],
            A_L1Lp[] = new int[2],
            A_La[] = new int[1],
            A_L2L2[] = new int[2],
			A_L2L1[] = new int[2],
            A_L2L2L2L2[] = new int[4],
            A_L2L2L2[] = new int[3],
            A_L1L1L1L1[] = new int[4],
            A_L1L1L1[] = new int[3],
            A_L1L1L2[] = new int[3],
            A_LpL1L1[] = new int[3];
    static {
        // Lvoid is 0, so Lvoid + 1 and Lvoid + 2 equal the codes L1 and L2; La and Lp are stored
        // directly.
        A_L1[0] = Lvoid + 1;
        A_L2[0] = Lvoid + 2;
        A_L1L1[0] = Lvoid + 1;
        A_L1L1[1] = Lvoid + 1;
        A_L1L2[0] = Lvoid + 1;
        A_L1L2[1] = Lvoid + 2;
        A_Lp[0] = Lp;
        A_L1La[0] = Lvoid + 1;
        A_L1La[1] = La;
        A_L1Lp[0] = Lvoid + 1;
        A_L1Lp[1] = Lp;
        A_La[0] = La;
        A_L2L2[0] = Lvoid + 2;
	    A_L2L2[1] = Lvoid + 2;
		A_L2L1[0] = Lvoid + 2;
		A_L2L1[1] = Lvoid + 1;
        A_L2L2L2L2[0] = Lvoid + 2;
	    A_L2L2L2L2[1] = Lvoid + 2;
	    A_L2L2L2L2[2] = Lvoid + 2;
	    A_L2L2L2L2[3] = Lvoid + 2;
	    A_L2L2L2[0] = Lvoid + 2;
	    A_L2L2L2[1] = Lvoid + 2;
	    A_L2L2L2[2] = Lvoid + 2;
        A_L1L1L1L1[0] = Lvoid + 1;
	    A_L1L1L1L1[1] = Lvoid + 1;
	    A_L1L1L1L1[2] = Lvoid + 1;
	    A_L1L1L1L1[3] = Lvoid + 1;
	    A_L1L1L1[0] = Lvoid + 1;
	    A_L1L1L1[1] = Lvoid + 1;
	    A_L1L1L1[2] = Lvoid + 1;
	    A_L1L1L2[0] = Lvoid + 1;
	    A_L1L1L2[1] = Lvoid + 1;
	    A_L1L1L2[2] = Lvoid + 2;
			A_LpL1L1[0] = Lp;
			A_LpL1L1[1] = Lvoid + 1;
			A_LpL1L1[2] = Lvoid + 1;
    } //End of Static Initializer

    // Parameters of each JVM, PJe and GRe instruction
    private static OpcodeType[] OpJVM = new OpcodeType[238],
            OpPJe = new OpcodeType[126],
            OpGRe = new OpcodeType[16];

    /**
     * Picks the table by range, the one-byte table below 255, the two-byte table below 65535,
     * otherwise the three-byte table, and indexes it with the low byte. Example: 65316 & 255 = 36
     * selects OpPJe[36], store_word, and 16776964 & 255 = 4 selects OpGRe[4], hi. A low byte at or
     * beyond the table length (238, 126 or 16 rows) throws ArrayIndexOutOfBoundsException.
     */
    public final static int GPresent(int i) {
        if (i < 255)
            return OpJVM[i & 255].GPresent;
        else if (i < 65535)
            return OpPJe[i & 255].GPresent;
        else
            return OpGRe[i & 255].GPresent;
    }
    /**
     * Uses the same range dispatch as GPresent and returns the row's Control value.
     */
    public final static int Control(int i) {
        if (i < 255)
            return OpJVM[i & 255].Control;
        else if (i < 65535)
            return OpPJe[i & 255].Control;
        else
            return OpGRe[i & 255].Control;
    }
    /**
     * Uses the same range dispatch as GPresent and returns the row's Size value.
     */
    public final static int Size(int i) {
        if (i < 255)
            return OpJVM[i & 255].Size;
        else if (i < 65535)
            return OpPJe[i & 255].Size;
        else
            return OpGRe[i & 255].Size;
    }
    /**
     * Uses the same range dispatch as GPresent; the value returned is either a non-negative number
     * or one of the negative action codes Fold, Microcode, Trap and Sys_dep, depending on what the
     * row holds.
     */
    public final static int Action(int i) {
        if (i < 255)
            return OpJVM[i & 255].Action;
        else if (i < 65535)
            return OpPJe[i & 255].Action;
        else
            return OpGRe[i & 255].Action;
    }
    /**
     * Returns the array held by the row itself, not a copy made here, so writing into the result
     * changes what later lookups see.
     */
    public final static int[] InFormat(int i) {
        if (i < 255)
            return OpJVM[i & 255].InFormat;
        else if (i < 65535)
            return OpPJe[i & 255].InFormat;
        else
            return OpGRe[i & 255].InFormat;
    }
    /**
     * Returns the row's own output array; getDestType uses only its length, with 0 and 1 as the
     * accepted values.
     */
    public final static int[] OutFormat(int i) {
        if (i < 255)
            return OpJVM[i & 255].OutFormat;
        else if (i < 65535)
            return OpPJe[i & 255].OutFormat;
        else
            return OpGRe[i & 255].OutFormat;
    }
    /**
     * Names are not unique: sethi appears in both the one-byte and the two-byte table, and
     * Undefined fills several gaps, so a mnemonic cannot be mapped back to a single opcode.
     */
    public final static String Mnemonic(int i){
        if (i < 255)
            return OpJVM[i & 255].Mnemonic;
        else if (i < 65535)
            return OpPJe[i & 255].Mnemonic;
        else
            return OpGRe[i & 255].Mnemonic;
    }

    static {
        // Rows are indexed by the one-byte opcode value, and every index from 0 to 237 is filled,
        // so lookups in that range never meet null. Each row hands four integers, two
        // operand-format arrays and the mnemonic to OpcodeType; the fourth integer is either a
        // non-negative number or one of the negative action codes.
        OpJVM[0] = new OpcodeType(0, 0, 1, Fold, A_0, A_0, "nop");
        OpJVM[1] = new OpcodeType(0, 1, 1, Fold, A_0, A_L1, "aconst_null");
        OpJVM[2] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_m1");
        OpJVM[3] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_0");
        OpJVM[4] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_1");
        OpJVM[5] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_2");
        OpJVM[6] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_3");
        OpJVM[7] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_4");
        OpJVM[8] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iconst_5");
        OpJVM[9] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lconst_0");
        OpJVM[10] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lconst_1");
        OpJVM[11] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fconst_0");
        OpJVM[12] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fconst_1");
        OpJVM[13] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fconst_2");
        OpJVM[14] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dconst_0");
        OpJVM[15] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dconst_1");

        OpJVM[16] = new OpcodeType(0, 0, 2, 1, A_0, A_L1, "bipush");
        OpJVM[17] = new OpcodeType(0, 0, 3, 1, A_0, A_L1, "sipush");

        OpJVM[18] = new OpcodeType(0, 1, 2, Trap, A_0, A_L1, "ldc");
        OpJVM[19] = new OpcodeType(0, 1, 3, Trap, A_0, A_L1, "ldc_w");
        OpJVM[20] = new OpcodeType(0, 1, 3, Trap, A_0, A_L2, "ldc2_w");

        OpJVM[21] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "iload");
        OpJVM[22] = new OpcodeType(0, 1, 2, 2, A_0, A_L2, "lload");
        OpJVM[23] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "fload");
        OpJVM[24] = new OpcodeType(0, 1, 2, 2, A_0, A_L2, "dload");
        OpJVM[25] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "aload");
        OpJVM[26] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iload_0");
        OpJVM[27] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iload_1");
        OpJVM[28] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iload_2");
        OpJVM[29] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "iload_3");
        OpJVM[30] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lload_0");
        OpJVM[31] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lload_1");
        OpJVM[32] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lload_2");
        OpJVM[33] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "lload_3");
        OpJVM[34] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fload_0");
        OpJVM[35] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fload_1");
        OpJVM[36] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fload_2");
        OpJVM[37] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "fload_3");
        OpJVM[38] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dload_0");
        OpJVM[39] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dload_1");
        OpJVM[40] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dload_2");
        OpJVM[41] = new OpcodeType(0, 0, 1, 2, A_0, A_L2, "dload_3");
        OpJVM[42] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "aload_0");
        OpJVM[43] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "aload_1");
        OpJVM[44] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "aload_2");
        OpJVM[45] = new OpcodeType(0, 0, 1, Fold, A_0, A_L1, "aload_3");

        OpJVM[46] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "iaload");
        OpJVM[47] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L2, "laload");
        OpJVM[48] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "faload");
        OpJVM[49] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L2, "daload");
        OpJVM[50] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "aaload");
        OpJVM[51] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "baload");
        OpJVM[52] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "caload");
        OpJVM[53] = new OpcodeType(0, 1, 1, Microcode, A_L1L1, A_L1, "saload");

        OpJVM[54] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "istore");
        OpJVM[55] = new OpcodeType(0, 1, 2, 2, A_L2, A_0, "lstore");
        OpJVM[56] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "fstore");
        OpJVM[57] = new OpcodeType(0, 1, 2, 2, A_L2, A_0, "dstore");
        OpJVM[58] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "astore");
        OpJVM[59] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "istore_0");
        OpJVM[60] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "istore_1");
        OpJVM[61] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "istore_2");
        OpJVM[62] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "istore_3");
        OpJVM[63] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "lstore_0");
        OpJVM[64] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "lstore_1");
        OpJVM[65] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "lstore_2");
        OpJVM[66] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "lstore_3");
        OpJVM[67] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "fstore_0");
        OpJVM[68] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "fstore_1");
        OpJVM[69] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "fstore_2");
        OpJVM[70] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "fstore_3");
        OpJVM[71] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "dstore_0");
        OpJVM[72] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "dstore_1");
        OpJVM[73] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "dstore_2");
        OpJVM[74] = new OpcodeType(0, 0, 1, 2, A_L2, A_0, "dstore_3");
        OpJVM[75] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "astore_0");
        OpJVM[76] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "astore_1");
        OpJVM[77] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "astore_2");
        OpJVM[78] = new OpcodeType(0, 0, 1, 1, A_L1, A_0, "astore_3");

        OpJVM[79] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L1, A_0, "iastore");
        OpJVM[80] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L2, A_0, "lastore");
        OpJVM[81] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L1, A_0, "fastore");
        OpJVM[82] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L2, A_0, "dastore");
        OpJVM[83] = new OpcodeType(0, 1, 1, Trap, A_L1L1L1, A_0, "aastore");
        OpJVM[84] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L1, A_0, "bastore");
        OpJVM[85] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L1, A_0, "castore");
        OpJVM[86] = new OpcodeType(0, 1, 1, Microcode, A_L1L1L1, A_0, "sastore");

        OpJVM[87] = new OpcodeType(0, 0, 1, Fold, A_L1, A_0, "pop");
        OpJVM[88] = new OpcodeType(0, 0, 1, Fold, A_L2, A_0, "pop2");
        OpJVM[89] = new OpcodeType(0, 0, 1, Fold, A_L1, A_L1L1, "dup");
        OpJVM[90] = new OpcodeType(0, 0, 1, 3, A_L1L1, A_L1L1L1, "dup_x1");
        OpJVM[91] = new OpcodeType(0, 0, 1, 4, A_L1L1L1, A_L1L1L1L1, "dup_x2");
        OpJVM[92] = new OpcodeType(0, 0, 1, 2, A_L2, A_L2L2, "dup2");
        OpJVM[93] = new OpcodeType(0, 0, 1, 5, A_L2L2, A_L2L2L2, "dup2_x1");
        OpJVM[94] = new OpcodeType(0, 0, 1, 6, A_L2L2L2, A_L2L2L2L2, "dup2_x2");
        OpJVM[95] = new OpcodeType(0, 0, 1, 2, A_L1L1, A_L1L1, "swap");

        OpJVM[96] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "iadd");
        OpJVM[97] = new OpcodeType(0, 1, 1, Fold, A_L2L2, A_L2, "ladd");
        OpJVM[98] = new OpcodeType(0, 1, 1, 3, A_L1L1, A_L1, "fadd");
        OpJVM[99] = new OpcodeType(0, 1, 1, 11, A_L2L2, A_L2, "dadd");
        OpJVM[100] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "isub");
        OpJVM[101] = new OpcodeType(0, 1, 1, 2, A_L2L2, A_L2, "lsub");
        OpJVM[102] = new OpcodeType(0, 1, 1, 3, A_L1L1, A_L1, "fsub");
        OpJVM[103] = new OpcodeType(0, 1, 1, 11, A_L2L2, A_L2, "dsub");
        OpJVM[104] = new OpcodeType(0, 1, 1, 17, A_L1L1, A_L1, "imul");
        OpJVM[105] = new OpcodeType(0, 1, 1, Trap, A_L2L2, A_L2, "lmul");
        OpJVM[106] = new OpcodeType(0, 1, 1, 3, A_L1L1, A_L1, "fmul");
        OpJVM[107] = new OpcodeType(0, 1, 1, 14, A_L2L2, A_L2, "dmul");
        OpJVM[108] = new OpcodeType(0, 1, 1, 33, A_L1L1, A_L1, "idiv");
        OpJVM[109] = new OpcodeType(0, 1, 1, Trap, A_L2L2, A_L2, "ldiv");
        OpJVM[110] = new OpcodeType(0, 1, 1, 30, A_L1L1, A_L1, "fdiv");
        OpJVM[111] = new OpcodeType(0, 1, 1, 60, A_L2L2, A_L2, "ddiv");
        OpJVM[112] = new OpcodeType(0, 1, 1, 33, A_L1L1, A_L1, "irem");
        OpJVM[113] = new OpcodeType(0, 1, 1, Trap, A_L2L2, A_L2, "lrem");
        OpJVM[114] = new OpcodeType(0, 1, 1, 30, A_L1L1, A_L1, "frem");
        OpJVM[115] = new OpcodeType(0, 1, 1, 60, A_L2L2, A_L2, "drem");
        OpJVM[116] = new OpcodeType(0, 1, 1, 1, A_L1, A_L1, "ineg");
        OpJVM[117] = new OpcodeType(0, 1, 1, 2, A_L2, A_L2, "lneg");
        OpJVM[118] = new OpcodeType(0, 1, 1, 1, A_L1, A_L1, "fneg");
        OpJVM[119] = new OpcodeType(0, 1, 1, 1, A_L2, A_L2, "dneg");
        OpJVM[120] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "ishl");
        OpJVM[121] = new OpcodeType(0, 1, 1, 4, A_L2L1, A_L2, "lshl");
        OpJVM[122] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "ishr");
        OpJVM[123] = new OpcodeType(0, 1, 1, 4, A_L2L1, A_L2, "lshr");
        OpJVM[124] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "iushr");
        OpJVM[125] = new OpcodeType(0, 1, 1, 4, A_L2L1, A_L2, "lushr");
        OpJVM[126] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "iand");
        OpJVM[127] = new OpcodeType(0, 1, 1, 2, A_L2L2, A_L2, "land");
        OpJVM[128] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "ior");
        OpJVM[129] = new OpcodeType(0, 1, 1, 2, A_L2L2, A_L2, "lor");
        OpJVM[130] = new OpcodeType(0, 1, 1, 1, A_L1L1, A_L1, "ixor");
        OpJVM[131] = new OpcodeType(0, 1, 1, 2, A_L2L2, A_L2, "lxor");
        OpJVM[132] = new OpcodeType(0, 1, 3, 2, A_L1, A_0, "iinc");

        OpJVM[133] = new OpcodeType(0, 1, 1, 1, A_L1, A_L2, "i2l");
        OpJVM[134] = new OpcodeType(0, 1, 1, 6, A_L1, A_L1, "i2f");
        OpJVM[135] = new OpcodeType(0, 1, 1, 3, A_L1, A_L2, "i2d");
        OpJVM[136] = new OpcodeType(0, 1, 1, Fold, A_L2, A_L1, "l2i");
        OpJVM[137] = new OpcodeType(0, 1, 1, 8, A_L2, A_L1, "l2f");
        OpJVM[138] = new OpcodeType(0, 1, 1, 6, A_L2, A_L2, "l2d");
        OpJVM[139] = new OpcodeType(0, 1, 1, 4, A_L1, A_L1, "f2i");
        OpJVM[140] = new OpcodeType(0, 1, 1, 5, A_L1, A_L2, "f2l");
        OpJVM[141] = new OpcodeType(0, 1, 1, 3, A_L1, A_L2, "f2d");
        OpJVM[142] = new OpcodeType(0, 1, 1, 5, A_L2, A_L1, "d2i");
        OpJVM[143] = new OpcodeType(0, 1, 1, 5, A_L2, A_L2, "d2l");
        OpJVM[144] = new OpcodeType(0, 1, 1, 7, A_L2, A_L1, "d2f");
        OpJVM[145] = new OpcodeType(0, 1, 1, 1, A_L1, A_L1, "i2b");
        OpJVM[146] = new OpcodeType(0, 1, 1, 1, A_L1, A_L1, "i2c");
        OpJVM[147] = new OpcodeType(0, 1, 1, 1, A_L1, A_L1, "i2s");

        OpJVM[148] = new OpcodeType(0, 1, 1, 2, A_L2L2, A_L1, "lcmp");
        OpJVM[149] = new OpcodeType(0, 1, 1, 7, A_L1L1, A_L1, "fcmpl");
        OpJVM[150] = new OpcodeType(0, 1, 1, 7, A_L1L1, A_L1, "fcmpg");
        OpJVM[151] = new OpcodeType(0, 1, 1, 7, A_L2L2, A_L1, "dcmpl");
        OpJVM[152] = new OpcodeType(0, 1, 1, 7, A_L2L2, A_L1, "dcmpg");

        OpJVM[153] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifeq");
        OpJVM[154] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifne");
        OpJVM[155] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "iflt");
        OpJVM[156] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifge");
        OpJVM[157] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifgt");
        OpJVM[158] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifle");
        OpJVM[159] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmpeq");
        OpJVM[160] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmpne");
        OpJVM[161] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmplt");
        OpJVM[162] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmpge");
        OpJVM[163] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmpgt");
        OpJVM[164] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_icmple");
        OpJVM[165] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_acmpeq");
        OpJVM[166] = new OpcodeType(1, 1, 3, 1, A_L1L1, A_0, "if_acmpne");

        OpJVM[167] = new OpcodeType(1, 1, 3, 2, A_0, A_0, "goto");
        OpJVM[168] = new OpcodeType(1, 0, 3, 2, A_0, A_L1, "jsr");
        OpJVM[169] = new OpcodeType(1, 0, 2, 2, A_0, A_0, "ret");
        OpJVM[170] = new OpcodeType(1, 1, 0, Microcode, A_L1, A_0, "tableswitch");
        OpJVM[171] = new OpcodeType(1, 1, 0, Trap, A_L1, A_0, "lookupswitch");

        OpJVM[172] = new OpcodeType(1, 1, 1, Microcode, A_L1, A_0, "ireturn");
        OpJVM[173] = new OpcodeType(1, 1, 1, Microcode, A_L2, A_0, "lreturn");
        OpJVM[174] = new OpcodeType(1, 1, 1, Microcode, A_L1, A_0, "freturn");
        OpJVM[175] = new OpcodeType(1, 1, 1, Microcode, A_L2, A_0, "dreturn");
        OpJVM[176] = new OpcodeType(1, 1, 1, Microcode, A_L1, A_0, "areturn");
        OpJVM[177] = new OpcodeType(1, 1, 1, Microcode, A_0, A_0, "return");

        OpJVM[178] = new OpcodeType(0, 1, 3, Trap, A_0, A_La, "getstatic");
        OpJVM[179] = new OpcodeType(0, 1, 3, Trap, A_La, A_0, "putstatic");
        OpJVM[180] = new OpcodeType(0, 1, 3, Trap, A_L1, A_La, "getfield");
        OpJVM[181] = new OpcodeType(0, 1, 3, Trap, A_L1La, A_0, "putfield");

        OpJVM[182] = new OpcodeType(1, 1, 3, Trap, A_L1Lp, A_La, "invokevirtual");
        OpJVM[183] = new OpcodeType(1, 1, 3, Trap, A_L1Lp, A_La, "invokespecial");
        OpJVM[184] = new OpcodeType(1, 1, 3, Trap, A_Lp, A_La, "invokestatic");
        OpJVM[185] = new OpcodeType(1, 1, 5, Trap, A_L1Lp, A_La, "invokeinterface");

        // Placeholder row that keeps index 186 filled, so a lookup returns a row named Undefined
        // instead of null.
        OpJVM[186] = new OpcodeType(0, 0, 1, Fold, A_0, A_0, "Undefined");

        OpJVM[187] = new OpcodeType(0, 1, 3, Trap, A_0, A_L1, "new");
        OpJVM[188] = new OpcodeType(0, 1, 2, Trap, A_L1, A_L1, "newarray");
        OpJVM[189] = new OpcodeType(0, 1, 3, Trap, A_L1, A_L1, "anewarray");
        OpJVM[190] = new OpcodeType(0, 1, 1, Microcode, A_L1, A_L1, "arraylength");
        OpJVM[191] = new OpcodeType(1, 1, 1, Trap, A_L1, A_L1, "athrow");

        OpJVM[192] = new OpcodeType(0, 1, 3, Trap, A_L1, A_L1, "checkcast");
        OpJVM[193] = new OpcodeType(0, 1, 3, Trap, A_L1, A_L1, "instanceof");

        OpJVM[194] = new OpcodeType(1, 1, 1, Trap, A_L1, A_0, "monitorenter");
        OpJVM[195] = new OpcodeType(1, 1, 1, Trap, A_L1, A_0, "monitorexit");

        OpJVM[196] = new OpcodeType(0, 0, 1, Fold, A_0, A_0, "wide");
        OpJVM[197] = new OpcodeType(0, 1, 4, Trap, A_Lp, A_L1, "multianewarray");
        OpJVM[198] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifnull");
        OpJVM[199] = new OpcodeType(1, 1, 3, 1, A_L1, A_0, "ifnonnull");
        OpJVM[200] = new OpcodeType(1, 1, 5, 2, A_0, A_0, "goto_w");
        OpJVM[201] = new OpcodeType(1, 1, 5, 2, A_0, A_L1, "jsr_w");

        OpJVM[202] = new OpcodeType(1, 0, 1, Trap, A_0, A_0, "breakpoint");

        OpJVM[203] = new OpcodeType(0, 1, 2, 2, A_0, A_L1, "ldc_quick");
        OpJVM[204] = new OpcodeType(0, 1, 3, 2, A_0, A_L1, "ldc_w_quick");
        OpJVM[205] = new OpcodeType(0, 1, 3, 3, A_0, A_L1, "ldc2_w_quick");
        OpJVM[206] = new OpcodeType(0, 1, 3, 2, A_L1, A_L1, "getfield_quick");
        OpJVM[207] = new OpcodeType(0, 1, 3, 2, A_L1L1, A_0, "putfield_quick");
        OpJVM[208] = new OpcodeType(0, 1, 3, 3, A_L1, A_L2, "getfield2_quick");
        OpJVM[209] = new OpcodeType(0, 1, 3, 3, A_L1L2, A_0, "putfield2_quick");
        OpJVM[210] = new OpcodeType(0, 1, 3, 4, A_0, A_L1, "getstatic_quick");
        OpJVM[211] = new OpcodeType(0, 1, 3, 4, A_L1, A_0, "putstatic_quick");
        OpJVM[212] = new OpcodeType(0, 1, 3, 5, A_0, A_L2, "getstatic2_quick");
        OpJVM[213] = new OpcodeType(0, 1, 3, 5, A_L2, A_0, "putstatic2_quick");

        OpJVM[214] = new OpcodeType(1, 1, 3, Microcode, A_L1Lp, A_La, "invokevirtual_quick");
        OpJVM[215] = new OpcodeType(1, 1, 3, Microcode, A_L1Lp, A_La, "invokenonvirtual_quick");
        OpJVM[216] = new OpcodeType(1, 1, 3, Microcode, A_L1Lp, A_La, "invokesuper_quick");
        OpJVM[217] = new OpcodeType(1, 1, 3, Microcode, A_Lp, A_La, "invokestatic_quick");
        OpJVM[218] = new OpcodeType(1, 1, 3, Trap, A_L1Lp, A_La, "invokeinterface_quick");
        OpJVM[219] = new OpcodeType(1, 1, 3, Trap, A_L1Lp, A_La, "invokevirtualobject_quick");

        // Placeholder row that keeps index 220 filled, in the same way as 186.
        OpJVM[220] = new OpcodeType(0, 0, 1, Fold, A_0, A_0, "Undefined");

        OpJVM[221] = new OpcodeType(0, 1, 3, Trap, A_0, A_L1, "new_quick");
        OpJVM[222] = new OpcodeType(0, 1, 3, Trap, A_L1, A_L1, "anewarray_quick");
        OpJVM[223] = new OpcodeType(0, 1, 3, Trap, A_L1Lp, A_L1, "multianewarray_quick");

        OpJVM[224] = new OpcodeType(0, 1, 3, Microcode, A_L1, A_L1, "checkcast_quick");
        OpJVM[225] = new OpcodeType(0, 1, 3, Microcode, A_L1, A_L1, "instanceof_quick");

        OpJVM[226] = new OpcodeType(1, 1, 3, Microcode, A_L1Lp, A_La, "invokevirtual_quick_w");

        OpJVM[227] = new OpcodeType(0, 1, 3, Trap, A_L1, A_La, "getfield_quick_w");
        OpJVM[228] = new OpcodeType(0, 1, 3, Trap, A_L1La, A_0, "putfield_quick_w");

        OpJVM[229] = new OpcodeType(0, 1, 3, 2, A_L1, A_0, "nonnull_quick");

        OpJVM[230] = new OpcodeType(0, 1, 3, 2, A_L1, A_L1, "agetfield_quick");
        OpJVM[231] = new OpcodeType(0, 1, 3, 2, A_L1L1, A_0, "aputfield_quick");

        OpJVM[232] = new OpcodeType(0, 1, 3, 4, A_0, A_L1, "agetstatic_quick");
        OpJVM[233] = new OpcodeType(0, 1, 3, 4, A_L1, A_0, "aputstatic_quick");

        OpJVM[234] = new OpcodeType(0, 1, 2, 2, A_0, A_L1, "aldc_quick");
        OpJVM[235] = new OpcodeType(0, 1, 3, 2, A_0, A_L1, "aldc_w_quick");

        OpJVM[236] = new OpcodeType(1, 1, 1, 3, A_0, A_0, "exit_sync_method");

        OpJVM[237] = new OpcodeType(0, 1, 3, 3, A_0, A_L1, "sethi");

        // Two-byte rows are indexed by the second encoded byte, so row n belongs to opcode 65280 +
        // n; load_ubyte here is 65280, the first value isDirectLoad accepts. Undefined rows fill
        // the unused slots, so every index from 0 to 125 is set.
        OpPJe[0] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_ubyte");
        OpPJe[1] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_byte");
        OpPJe[2] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_char");
        OpPJe[3] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_short");
        OpPJe[4] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_word");
        OpPJe[5] = new OpcodeType(0, 0, 2, 4, A_0, A_0, "priv_ret_from_trap");

            OpPJe[6] = new OpcodeType(0, 0, 2, 1, A_L1, A_L1, "priv_read_dcache_tag");
            OpPJe[7] = new OpcodeType(0, 0, 2, 2, A_L1L1, A_0, "priv_read_dcache_data");
            OpPJe[8] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[9] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");

        OpPJe[10] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_char_oe");
        OpPJe[11] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_short_oe");
        OpPJe[12] = new OpcodeType(0, 1, 2, 2, A_L1, A_L1, "load_word_oe");

        OpPJe[13] = new OpcodeType(1, 1, 2, Microcode, A_L1L1, A_0, "return0");

            OpPJe[14] = new OpcodeType(0, 0, 2, 3, A_L1, A_L1, "priv_read_icache_tag");
            OpPJe[15] = new OpcodeType(0, 0, 2, 1, A_L1L1, A_0, "priv_read_icache_data");

        OpPJe[16] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_ubyte");
        OpPJe[17] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_byte");
        OpPJe[18] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_char");
        OpPJe[19] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_short");
        OpPJe[20] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_word");
        OpPJe[21] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[22] = new OpcodeType(0, 0, 2, Sys_dep, A_0, A_0, "priv_powerdown");
        OpPJe[23] = new OpcodeType(1, 1, 2, 2, A_L1L1, A_L1L1, "cache_invalidate");
        OpPJe[24] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[25] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[26] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_char_oe");
        OpPJe[27] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_short_oe");
        OpPJe[28] = new OpcodeType(0, 1, 2, Sys_dep, A_L1, A_L1, "ncload_word_oe");
        OpPJe[29] = new OpcodeType(1, 1, 2, Microcode, A_L1L1, A_0, "return1");
        OpPJe[30] = new OpcodeType(1, 1, 2, 2, A_L1L1, A_L1L1, "cache_flush");
        OpPJe[31] = new OpcodeType(1, 1, 2, 2, A_L1L1, A_L1L1, "cache_index_flush");

            OpPJe[32] = new OpcodeType(0, 1, 2, 1, A_L1L1, A_0, "store_byte");
            OpPJe[33] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[34] = new OpcodeType(0, 1, 2, 1, A_L1L1, A_0, "store_short");
            OpPJe[35] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[36] = new OpcodeType(0, 1, 2, 1, A_L1L1, A_0, "store_word");
                OpPJe[37] = new OpcodeType(1, 1, 2, Trap, A_0, A_0, "soft_trap");
            OpPJe[38] = new OpcodeType(1, 0, 2, 1, A_L1L1, A_0, "priv_write_dcache_tag");
            OpPJe[39] = new OpcodeType(1, 0, 2, 2, A_L1, A_L1, "priv_write_dcache_data");

            OpPJe[40] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[41] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");

            OpPJe[42] = new OpcodeType(0, 1, 2, 1, A_L1L1, A_0, "store_short_oe");
            OpPJe[43] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[44] = new OpcodeType(0, 1, 2, 1, A_L1L1, A_0, "store_word_oe");
        OpPJe[45] = new OpcodeType(1, 1, 2, Microcode, A_L1L1, A_0, "return2");
            OpPJe[46] = new OpcodeType(1, 0, 2, 3, A_L1L1, A_0, "priv_write_icache_tag");
            OpPJe[47] = new OpcodeType(1, 0, 2, 1, A_L1, A_L1, "priv_write_icache_data");

        OpPJe[48] = new OpcodeType(0, 1, 2, Sys_dep, A_L1L1, A_0, "ncstore_byte");
            OpPJe[49] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[50] = new OpcodeType(0, 1, 2, Sys_dep, A_L1L1, A_0, "ncstore_short");
            OpPJe[51] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[52] = new OpcodeType(0, 1, 2, Sys_dep, A_L1L1, A_0, "ncstore_word");
            // A second sethi mnemonic sits here at 65280 + 53 = 65333, separate from OpJVM[237],
            // and the two rows hold different values.
            OpPJe[53] = new OpcodeType(0, 1, 4, 1, A_L1, A_L1, "sethi");
            OpPJe[54] = new OpcodeType(1, 0, 2, 1, A_0, A_0, "priv_reset");
        OpPJe[55] = new OpcodeType(0, 1, 2, 4, A_0, A_L1, "get_current_class");
            OpPJe[56] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[57] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[58] = new OpcodeType(0, 1, 2, Sys_dep, A_L1L1, A_0, "ncstore_short_oe");
            OpPJe[59] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
        OpPJe[60] = new OpcodeType(0, 1, 2, Sys_dep, A_L1L1, A_0, "ncstore_word_oe");
        // The call row is the only user of A_LpL1L1 and passes it for both of its formats.
        OpPJe[61] = new OpcodeType(0, 1, 2, Microcode, A_LpL1L1, A_LpL1L1, "call");
        OpPJe[62] = new OpcodeType(0, 1, 2, 5, A_L1, A_0, "zero_line");
            OpPJe[63] = new OpcodeType(1, 0, 2, 2, A_L1L1, A_0, "priv_update_optop");

        OpPJe[64] = new OpcodeType(1, 1, 2, 1, A_0, A_L1, "read_pc");
        OpPJe[65] = new OpcodeType(1, 1, 2, 1, A_0, A_L1, "read_vars");
        OpPJe[66] = new OpcodeType(1, 1, 2, 1, A_0, A_L1, "read_frame");
        OpPJe[67] = new OpcodeType(1, 1, 2, 1, A_0, A_L1, "read_optop");
            OpPJe[68] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_oplim");
        OpPJe[69] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "read_const_pool");
            OpPJe[70] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_psr");
            OpPJe[71] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_trapbase");
            OpPJe[72] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_lockcount0");
            OpPJe[73] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_lockcount1");
            OpPJe[74] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[75] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[76] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_lockaddr0");
            OpPJe[77] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_lockaddr1");
            OpPJe[78] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[79] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[80] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_userrange1");
            OpPJe[81] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_gcrange");
            OpPJe[82] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_brk1a");
            OpPJe[83] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_brk2a");
            OpPJe[84] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_brk12c");
            OpPJe[85] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_userrange2");
            OpPJe[86] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[87] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_versionid");
            OpPJe[88] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_hcr");
            OpPJe[89] = new OpcodeType(1, 0, 2, 1, A_0, A_L1, "priv_read_sc_bottom");
        OpPJe[90] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "read_global0");
        OpPJe[91] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "read_global1");
        OpPJe[92] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "read_global2");
        OpPJe[93] = new OpcodeType(0, 1, 2, 1, A_0, A_L1, "read_global3");
            OpPJe[94] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[95] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");

        OpPJe[96] = new OpcodeType(1, 1, 2, 1, A_0, A_0, "ret_from_sub");
        OpPJe[97] = new OpcodeType(1, 1, 2, 1, A_L1, A_0, "write_vars");
        OpPJe[98] = new OpcodeType(1, 1, 2, 1, A_L1, A_0, "write_frame");
        OpPJe[99] = new OpcodeType(1, 1, 2, 1, A_L1, A_0, "write_optop");
            OpPJe[100] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_oplim");
        OpPJe[101] = new OpcodeType(1, 1, 2, 1, A_L1, A_0, "write_const_pool");
            OpPJe[102] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_psr");
            OpPJe[103] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_trapbase");
            OpPJe[104] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_lockcount0");
            OpPJe[105] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_lockcount1");
            OpPJe[106] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[107] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[108] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_lockaddr0");
            OpPJe[109] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_lockaddr1");
            OpPJe[110] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[111] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[112] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_userrange1");
            OpPJe[113] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_gcrange");
            OpPJe[114] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_brk1a");
            OpPJe[115] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_brk2a");
            OpPJe[116] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_brk12c");
            OpPJe[117] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_userrange2");
            OpPJe[118] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[119] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[120] = new OpcodeType(0, 0, 2, Trap, A_0, A_0, "Undefined");
            OpPJe[121] = new OpcodeType(1, 0, 2, 1, A_L1, A_0, "priv_write_sc_bottom");
        OpPJe[122] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "write_global0");
        OpPJe[123] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "write_global1");
        OpPJe[124] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "write_global2");
        OpPJe[125] = new OpcodeType(0, 1, 2, 1, A_L1, A_0, "write_global3");

            // Three-byte rows belong to 16776960 + index: WRs to RDd at 0 to 3 match isWRorRD, hi,
            // lo and merge sit at 4 to 6, the six iQM forms at 7 to 12, and store_dword at 14,
            // which is the 16776974 used across the predicates. code(int) returns null for these
            // values, so they are never written as bytes by this class.
            OpGRe[0] = new OpcodeType(0, 1, 0, 0, A_L1, A_0, "WRs");
            OpGRe[1] = new OpcodeType(0, 1, 0, 0, A_L2, A_0, "WRd");
            OpGRe[2] = new OpcodeType(0, 1, 0, 0, A_0, A_L1, "RDs");
            OpGRe[3] = new OpcodeType(0, 1, 0, 0, A_0, A_L2, "RDd");
            OpGRe[4] = new OpcodeType(0, 1, 0, 0, A_L2, A_L1, "hi");
            OpGRe[5] = new OpcodeType(0, 1, 0, 0, A_L2, A_L1, "lo");
            OpGRe[6] = new OpcodeType(0, 1, 0, 0, A_L1L1, A_L2, "merge");
            OpGRe[7] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMeq");
            OpGRe[8] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMne");
            OpGRe[9] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMlt");
            OpGRe[10] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMge");
            OpGRe[11] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMgt");
            OpGRe[12] = new OpcodeType(0, 1, 7, 0, A_L1, A_L1, "iQMle");
            OpGRe[13] = new OpcodeType(0, 1, 0, 0, A_0, A_L2, "load_dword");
            OpGRe[14] = new OpcodeType(0, 1, 0, 0, A_L2, A_0, "store_dword");
            OpGRe[15] = new OpcodeType(0, 1, 0, 0, A_L1, A_0, "null_array");
    } //End of Static Initializer

    /**
     * Accepts iQMeq to iQMle, rows 7 to 12 of the three-byte table, which are exactly the inputs
     * qm2if converts.
     */
    public static final boolean isQMark(int icode) {
        switch (icode) {
            case 16776967: // iQMeq
            case 16776968: // iQMne
            case 16776969: // iQMlt
            case 16776970: // iQMge
            case 16776971: // iQMgt
            case 16776972: // iQMle
                return true;
        }
        return false;
    }
    /**
     * Turns each iQM form into the one-operand int branch with the same condition, pairing rows 7
     * to 12 in order with 153 to 158: iQMlt (16776969) gives iflt (155). Any other input throws,
     * with a message built from Mnemonic(icode).
     */
    public static final int qm2if(int icode) {
        switch (icode) {
            case 16776967:
                        return 153; // ifeq
            case 16776968:
                        return 154; // ifne
            case 16776969:
                        return 155; // iflt
            case 16776970:
                        return 156; // ifge
            case 16776971:
                        return 157; // ifgt
            case 16776972:
                        return 158; // ifle
        }
        throw new RuntimeException("\nopcode not <QM> (" + Mnemonic(icode)+ ")");
    }
    /**
     * Reverses qm2if: ifeq to ifle, 153 to 158, map to 16776967 to 16776972 in the same order, so
     * if2qm(qm2if(x)) == x for every iQM value x. Two-operand and reference branches are not
     * accepted and throw.
     */
    public static final int if2qm(int icode) {
        switch (icode) {
            case 153:
                        return 16776967; // iQMeq
            case 154:
                        return 16776968; // iQMne
            case 155:
                        return 16776969; // iQMlt
            case 156:
                        return 16776970; // iQMge
            case 157:
                        return 16776971; // iQMgt
            case 158:
                        return 16776972; // iQMle
        }
        throw new RuntimeException("\nopcode not <if> (" + Mnemonic(icode) + ")");
    }

    // Returns the branch with the negated condition, or -1
    public static final int revertCondition(int icode) {
        // Swaps each conditional branch with its logical negation, which sits at the adjacent
        // code, for example iflt (155) with ifge (156); a branch to A that falls through to B
        // behaves like the negated branch to B falling through to A. goto, jsr, the switches and
        // non-branches give -1, which callers have to check before using the result.
        switch (icode) {
            case 153: return 154; // ifeq <-> ifne
            case 154: return 153;
            case 155: return 156; // iflt <-> ifge
            case 156: return 155;
            case 157: return 158; // ifgt <-> ifle
            case 158: return 157;
            case 159: return 160; // if_icmpeq <-> if_icmpne
            case 160: return 159;
            case 161: return 162; // if_icmplt <-> if_icmpge
            case 162: return 161;
            case 163: return 164; // if_icmpgt <-> if_icmple
            case 164: return 163;
            case 165: return 166; // if_acmpeq <-> if_acmpne
            case 166: return 165;
            case 198: return 199; // ifnull <-> ifnonnull
            case 199: return 198;
        }
        return -1;
    }
    // Returns the compare branch that is equivalent with swapped operands, or -1
    public static final int revertConditionSoft(int icode) {
        // Gives the condition that holds once the two operands trade places: a < b is the same
        // test as b > a, so if_icmplt (161) becomes if_icmpgt (163) and if_icmpge (162) becomes
        // if_icmple (164). Equality tests are symmetric and come back unchanged. One-operand
        // branches, the if_acmp forms and everything else return -1.
        switch (icode) {
            case 159: case 160: return icode; // if_icmpeq, if_icmpne
            case 161: return 163; // if_icmplt -> if_icmpgt
            case 162: return 164; // if_icmpge -> if_icmple
            case 163: return 161; // if_icmpgt -> if_icmplt
            case 164: return 162; // if_icmple -> if_icmpge
        }
        return -1;
    }

    /**
     * Returns the local index built into a short load or store, 0 to 3, and -1 for everything
     * else, generic forms included, whose index is an operand byte. Example: 73 (dstore_2) gives
     * 2, and 57 (dstore) gives -1.
     */
    public static final int localDirectArg(int icode) {
        switch (icode) {
            case 26: // iload_0
            case 30: // lload_0
            case 34: // fload_0
            case 38: // dload_0
            case 42: // aload_0
            case 59: // istore_0
            case 63: // lstore_0
            case 67: // fstore_0
            case 71: // dstore_0
            case 75: // astore_0
                return 0;

            case 27: // iload_1
            case 31: // lload_1
            case 35: // fload_1
            case 39: // dload_1
            case 43: // aload_1
            case 60: // istore_1
            case 64: // lstore_1
            case 68: // fstore_1
            case 72: // dstore_1
            case 76: // astore_1
                return 1;

            case 28: // iload_2
            case 32: // lload_2
            case 36: // fload_2
            case 40: // dload_2
            case 44: // aload_2
            case 61: // istore_2
            case 65: // lstore_2
            case 69: // fstore_2
            case 73: // dstore_2
            case 77: // astore_2
                return 2;

            case 29: // iload_3
            case 33: // lload_3
            case 37: // fload_3
            case 41: // dload_3
            case 45: // aload_3
            case 62: // istore_3
            case 66: // lstore_3
            case 70: // fstore_3
            case 74: // dstore_3
            case 78: // astore_3
                return 3;

            default:
                return -1;
        }
    }

    /**
     * Returns the local-variable index used by the instruction at pc, or -1 when isLocalVarLoad
     * and isLocalVarStore both reject its decoded opcode.
     */
    public static final int localArg(byte Code[], int pc) {
        int opcode = opcode(Code, pc);

        // An instruction that starts with the wide prefix returns -1 here, because 196 is neither
        // a local load nor a local store in those lists.
        if (!isLocalVarLoad(opcode) && !isLocalVarStore(opcode)) {
            return -1;
        }

        // Short forms carry the index in the opcode; for generic forms localDirectArg returns -1
        // and the byte after the opcode is read unsigned, so bytes 21, 200 (iload 200) give 200
        // rather than the signed -56.
        int arg = localDirectArg(opcode);

        if (arg < 0) {
            arg = Code[pc + 1] & 0xff;
        }

        return arg;
    }

    /**
     * Stack slots pushed by a local load: 1 for int, float and reference loads, 2 for long and
     * double loads, whether generic or short. Stores and every other opcode throw.
     */
    public final static int getLocalLoadSize(int icode) {
        switch (icode) {
            case 21: // iload
            case 23: // fload
            case 25: // aload

            case 26: // iload_0
            case 27: // iload_1
            case 28: // iload_2
            case 29: // iload_3

            case 34: // fload_0
            case 35: // fload_1
            case 36: // fload_2
            case 37: // fload_3

            case 42: // aload_0
            case 43: // aload_1
            case 44: // aload_2
            case 45: // aload_3
                        return 1;
            case 22: // lload
            case 24: // dload

            case 30: // lload_0
            case 31: // lload_1
            case 32: // lload_2
            case 33: // lload_3

            case 38: // dload_0
            case 39: // dload_1
            case 40: // dload_2
            case 41: // dload_3
                        return 2;
            default: throw new RuntimeException("Trying to get return size of non-load comand");
        }
    }


    /**
     * Holds the same eleven invoke opcodes as isCall.
     */
    public static boolean isFunctionCall(int icode) {
        switch (icode) {
	    case 182: // invokevirtual
            case 183: // invokespecial
            case 184: // invokestatic
            case 185: // invokeinterface
            case 214: // invokevirtual_quick
            case 215: // invokenonvirtual_quick
            case 216: // invokesuper_quick
            case 217: // invokestatic_quick
            case 218: // invokeinterface_quick
            case 219: // invokevirtualobject_quick
            case 226: // invokevirtual_quick_w
	          return true;
        }
        return false;
    }
    /**
     * Method returns 172 to 177; ret is not included because it jumps within the method instead of
     * leaving it.
     */
    public static boolean isReturn(int icode) {
        switch (icode) {
            case 172: // ireturn
            case 173: // lreturn
            case 174: // freturn
            case 175: // dreturn
            case 176: // areturn
            case 177: // return
	          return true;
        }
        return false;
    }
    /**
     * isReturn's six opcodes plus ret (169).
     */
    public static boolean isReturnOrRet(int icode) {
        switch (icode) {
            case 169: // ret
            case 172: // ireturn
            case 173: // lreturn
            case 174: // freturn
            case 175: // dreturn
            case 176: // areturn
            case 177: // return
	        return true;
        }
        return false;
    }

        /**
         * Returns that carry a value, so the void return (177) is left out; getReturnSize gives 1
         * or 2 for each of them.
         */
        public final static boolean isDataReturn(int icode) {
        switch (icode) {
            case 172: // ireturn
            case 173: // lreturn
            case 174: // freturn
            case 175: // dreturn
            case 176: // areturn
	        return true;
        }
        return false;
        }
    /**
     * Stack slots a return takes from the operand stack: 1 for int, float and reference, 2 for
     * long and double, and 0 for the void return. ret and any other opcode throw.
     */
    public static int getReturnSize(int icode) {
        switch (icode) {
            case 172: // ireturn
            case 174: // freturn
            case 176: // areturn
	        return 1;
            case 173: // lreturn
            case 175: // dreturn
	        return 2;
            case 177: // return
	        return 0;
        }
        throw new RuntimeException("wrong opcode (not a return): " + icode);
    }
    /**
     * Branches whose target is given in the code or a local: the sixteen conditional branches,
     * goto, jsr and ret. goto_w, jsr_w, the switches and the returns are not listed here;
     * isJumpAlways includes them.
     */
    public static boolean isJump(int icode) {
        switch (icode) {
            case 153: // ifeq
            case 154: // ifne
            case 155: // iflt
            case 156: // ifge
            case 157: // ifgt
            case 158: // ifle

            case 159: // if_icmpeq
            case 160: // if_icmpne
            case 161: // if_icmplt
            case 162: // if_icmpge
            case 163: // if_icmpgt
            case 164: // if_icmple

            case 165: // if_acmpeq
            case 166: // if_acmpne

            case 167: // goto

            case 168: // jsr
            case 169: // ret

            case 198: // ifnull
            case 199: // ifnonnull
	            return true;
        }
        return false;
    }

        /**
         * One-slot local loads, meaning int, float and reference in generic and short form, plus
         * ret, whose operand is also a single local slot; long and double loads are left out
         * because they fill two slots.
         */
        public final static boolean isSingleLoad (int icode) {
                switch (icode) {
                        case 21: // iload
                        case 23: // fload
                        case 25: // aload

                        case 26: // iload_0
                        case 27: // iload_1
                        case 28: // iload_2
                        case 29: // iload_3

                        case 34: // fload_0
                        case 35: // fload_1
                        case 36: // fload_2
                        case 37: // fload_3

                        case 42: // aload_0
                        case 43: // aload_1
                        case 44: // aload_2
                        case 45: // aload_3
                        case 169: // ret
                                return true;
                }
                return false;
        }

        /**
         * One-slot local stores in generic and short form, plus iinc, which updates a single int
         * slot; the lstore and dstore forms are left out.
         */
        public final static boolean isSingleStore (int icode) {
                switch (icode) {
                        case 54: // istore
                        case 56: // fstore
                        case 58: // astore
                        case 132: // iinc

                        case 59: // istore_0
                        case 60: // istore_1
                        case 61: // istore_2
                        case 62: // istore_3
                        case 67: // fstore_0
                        case 68: // fstore_1
                        case 69: // fstore_2
                        case 70: // fstore_3
                        case 75: // astore_0
                        case 76: // astore_1
                        case 77: // astore_2
                        case 78: // astore_3
                                return true;
                }
                return false;
        }

        /**
         * Instructions after which execution never falls through to the next instruction: goto,
         * goto_w, jsr, jsr_w, ret, both switches, the six method returns and athrow. Conditional
         * branches are not listed because they can fall through.
         */
        public final static boolean isJumpAlways(int icode) {
                switch (icode) {
                        case 167: // goto
                        case 168: // jsr
                        case 169: // ret
                        case 170: // tableswitch
                        case 171: // lookupswitch

                        case 172: // ireturn
                        case 173: // lreturn
                        case 174: // freturn
                        case 175: // dreturn
                        case 176: // areturn
                        case 177: // return
                        case 191: // athrow
                        case 200: // goto_w
                        case 201: // jsr_w
                                return true;
                }
                return false;
        }

    /**
     * The tests run in order and the first match decides: idiv and ldiv, the array loads 46 to 53
     * and the array stores 79 to 86 give true; the field accesses 178 to 181 give false; anything
     * above 65535 gives false; wide gives false; then 182 to 197, invokevirtual to multianewarray,
     * give true. Example: irem (112) matches no test and returns false, while CanRaiseException
     * returns true for it.
     */
    public final static boolean canRaiseException(int icode) {
            if ((icode == 108) || (icode == 109)) return true;  // Arithmetic: idiv, ldiv
            if ((icode >= 46) && (icode <= 53)) return true;  // Access: iaload .. saload
            if ((icode >= 79) && (icode <= 86)) return true;  // Access: iastore .. sastore
            if ((icode == 180) || (icode == 181)) return false; // getfield, putfield
            if ((icode == 178) || (icode == 179)) return false; // getstatic, putstatic
            // Three-byte opcodes stop here with false; two-byte ones continue but fall outside the
            // 182 to 197 range tested below, so they also end with false.
            if (!PJinstruction(icode)) return false;
            if (icode == 196) return false; // wide
            if ((icode >= 182) && (icode <= 197)) return true; // invokevirtual .. multianewarray
            return false;
    }

    /**
     * A plain switch, so the order of cases does not matter; compared with canRaiseException it
     * adds ldc, ldc_w, irem, lrem and getstatic through putfield. Quick forms, extended opcodes
     * and direct constants are not listed and give false.
     */
    public final static boolean CanRaiseException(int icode) {
        switch (icode) {
            case 18:  // ldc
            case 19:  // ldc_w
            case 46:  // iaload
            case 47:  // laload
            case 48:  // faload
            case 49:  // daload
            case 50:  // aaload
            case 51:  // baload
            case 52:  // caload
            case 53:  // saload
            case 79:  // iastore
            case 80:  // lastore
            case 81:  // fastore
            case 82:  // dastore
            case 83:  // aastore
            case 84:  // bastore
            case 85:  // castore
            case 86:  // sastore
	    case 108: // idiv
            case 109: // ldiv
            case 112: // irem
            case 113: // lrem
            case 178: // getstatic
            case 179: // putstatic
            case 180: // getfield
            case 181: // putfield
	    case 182: // invokevirtual
	    case 183: // invokespecial
	    case 184: // invokestatic
	    case 185: // invokeinterface
            case 187: // new
            case 188: // newarray
            case 189: // anewarray
            case 190: // arraylength
            case 191: // athrow
            case 192: // checkcast
            case 193: // instanceof
            case 194: // monitorenter
            case 195: // monitorexit
            case 197: // multianewarray
                return true;
        }
        return false;
    }

    /**
     * Accepts the first four three-byte opcodes, WRs, WRd, RDs and RDd, numbered 16776960 to
     * 16776963.
     */
    public final static boolean isWRorRD(int icode) {
        switch (icode) {
            case 16776960: return true; // WRs
            case 16776961: return true; // WRd
            case 16776962: return true; // RDs
            case 16776963: return true; // RDd
        }
        return false;
    }

    /**
     * Accepts nop and the stack shuffles 87 to 95, the same set as isStackOperation with nop
     * added.
     */
    public final static boolean WasntInGraph(int icode) {
        switch (icode) {
            case 0: return true;  // nop
            case 87: return true; // pop
            case 88: return true; // pop2
            case 89: return true; // dup
            case 90: return true; // dup_x1
            case 91: return true; // dup_x2
            case 92: return true; // dup2
            case 93: return true; // dup2_x1
            case 94: return true; // dup2_x2
            case 95: return true; // swap
        }
        return false;
    }

    // Encodes a JVM or PJe opcode; extended opcodes get a 0xff prefix byte
    public static byte[] code(int icode) {
        // Encodes an opcode value as bytes. Values below 255 become a single byte; values below
        // 65535 become the 0xff prefix followed by the low byte, so 65316 yields {-1, 36}, which
        // opcode(byte[], int) decodes back to 65316. Larger values return null, so callers must
        // check the result before writing it.
        byte[] ret;

        if (icode < 255) {
            ret = new byte[1];
            ret[0] = (byte) icode;
        } else
            if (icode < 65535) {
                ret = new byte[2];
                ret[0] = -1;
                ret[1] = (byte) icode;
            } else
                ret = null;
        return ret;
    }

    // PJe instructions
    public final static boolean PJinstruction(int i) {
        // True for every value up to 65535, which covers one-byte and two-byte opcodes and any
        // negative number, and false for the three-byte set.
        if (i > 65535) return false; else return true;
    }
    public final static boolean PJEinstruction(int i) {
        // True only for 65280 to 65535, the range taken by the two-byte set.
        if ((i >= 65280) && (i <= 65535)) return true; else return false;
    }

}
