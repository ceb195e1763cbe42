/*
 * Finds the largest peak stack depth that any visited block reports.
 */
package CGraph;

import Utils.Action;

class CalculateStack implements Action
 {
  private int ValueOfStack;
  public final void doWith(Object obj)
   {
    CNode node = (CNode)obj;
    if (ValueOfStack < node.maxDeltaStack())
       ValueOfStack = node.maxDeltaStack();
   }
  public final int valueOfStack() { return ValueOfStack; }
 }
