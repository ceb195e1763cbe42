package classfile.jas;

// Operand of a lookupswitch: one target per match value
class LookupswitchOperand
{
Label dflt;
int match[];
Label jmp[];

LookupswitchOperand(Label dflt, int match[], Label jmp[])
{
	this.dflt = dflt;
	this.match = match;
	this.jmp = jmp;
}
}
