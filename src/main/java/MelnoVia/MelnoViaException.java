/*
 * An unchecked error that carries only a message.
 */
package MelnoVia;

public class MelnoViaException extends RuntimeException
{
  public MelnoViaException(String arg)
  {
    super( arg );
  }
}
