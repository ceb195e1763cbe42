/*
 * Operand stack whose compare pops the excess top elements of the taller of two stacks, top first,
 * into a returned Vector, leaving both stacks the same size.
 */
package Optimizations;

import java.util.Stack;
import java.util.Vector;

public class OperandStack extends Stack
{
	public static final Vector compare(OperandStack opStack1, OperandStack opStack2) 
	{
		Vector excessiveWrites = new Vector();
		int size1 = opStack1.size();
		int size2 = opStack2.size();
		
		if (size1 < size2) {
			int excess = size2 - size1;
				
			for (int i=1; i<=excess; i++) {
				excessiveWrites.addElement( opStack2.pop() );
			}
		} else {
			// Equal sizes also land here with excess 0, giving an empty result.
			int excess = size1 - size2;
				
			for (int i=1; i<=excess; i++) {
				excessiveWrites.addElement( opStack1.pop() );
			}
		}
		
		return excessiveWrites;
	}
}
