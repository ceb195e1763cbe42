/*
 * A checked exception that names the node whose load or store is requested.
 */
package MelnoVia;

public class StLdRequestException extends Exception implements ConstMelnoVia
{
  public DFNode Node;

  public StLdRequestException( DFNode node )
  {
    super();
    Node= node; 
  }
  /**
   * Shows the node's ConstLabel text instead of an exception message.
   */
  public String toString()
  {
    return Node.toString(ConstLabel);
  }
}
