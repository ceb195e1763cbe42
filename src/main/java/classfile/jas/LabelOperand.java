package classfile.jas;

// Operand of a branch
class LabelOperand
{
Label target;

LabelOperand(Label target) { this.target = target; }
}
