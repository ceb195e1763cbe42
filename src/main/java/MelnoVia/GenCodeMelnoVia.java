/*
 * An Action that appends each visited node to operations in visit order.
 */
package MelnoVia;

import Utils.Action;

import java.util.Stack;
import java.util.Vector;

class GenCodeMelnoVia implements Action
{
  Vector operations;
  Stack  stack;

  /**
   * Both containers start empty.
   */
  GenCodeMelnoVia()
  {
    operations= new Vector();
    stack=      new Stack();  
  }
  final public void doWith(Object obj)
  {
    DFNode node= (DFNode)obj;
    operations.addElement(node);
  }
}
