/*
 * A checked code-generation error that can carry the node that failed.
 */
package MelnoVia;

public class DFGenCodeException extends Exception
{
  public DFNode node;

  /**
   * Leaves node null.
   */
  public DFGenCodeException( String arg )
  {
    super( arg );
  }
  public DFGenCodeException( String arg, DFNode node )
  {
    this( arg );
    this.node= node;
  }
}
