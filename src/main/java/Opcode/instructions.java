/*
 * Holds JVM opcode numbers as implicitly static final int constants, so other classes can name
 * local-access, branch and switch opcodes by mnemonic.
 */
package Opcode;

/**
 * JVM opcode values for the mnemonics that the code names directly.
 */
public interface instructions
{
	int iload = 21;
	int istore = 54;
	int iadd = 96;
	int ifeq = 153;
	int ifne = 154;
	int iflt = 155;
	int ifge = 156;
	int ifgt = 157;
	int ifle = 158;
	int if_icmpeq = 159;
	int if_icmpne = 160;
	int if_icmplt = 161;
	int if_icmpge = 162;
	int if_icmpgt = 163;
	int if_icmple = 164;
	int if_acmpeq = 165;
	int if_acmpne = 166;
	/**
	 * The trailing underscore is needed because goto is a reserved Java keyword.
	 */
	int goto_ = 167;
	int jsr = 168;
	int tableswitch = 170;
	int lookupswitch = 171;
	int ifnull = 198;
	int ifnonnull = 199;
	int goto_w = 200;
	int jsr_w = 201;
}
