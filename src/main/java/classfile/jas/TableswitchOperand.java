/*
 * Holds a tableswitch's bounds, default label and targets exactly as they are given.
 */
package classfile.jas;

// Operand of a tableswitch
class TableswitchOperand
{
int low, high;
Label dflt;
Label jmp[];

TableswitchOperand(int low, int high, Label dflt, Label jmp[])
{
	this.low = low;
	this.high = high;
	this.dflt = dflt;
	this.jmp = jmp;
}
}
