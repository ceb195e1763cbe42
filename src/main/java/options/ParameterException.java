package options;

/**
 * Unchecked. toString builds its text from the reason code, while getMessage stays null for the
 * reason-code constructors.
 */
public class ParameterException extends java.lang.IllegalArgumentException implements ParameterExceptionConstants {
    private int     reason = -1;
    private String  default_mes = "Parameter Mismatch.";
    private String  reasonString = "";

/**
 * Constructs an <code>ParameterException</code> with no
 * detail message.
 */
    public ParameterException(){
  }
/**
 * Constructs an <code>ParameterException</code> with the specified
 * detail message.
 *
 * @param   message   the detail message.
 */
    public ParameterException(String message) {
	super(message);
	default_mes = message;
  }

  public ParameterException(int reasonCode)
  {
    reason = reasonCode;
  }

  public ParameterException(int reasonCode, String  text)
  {
    reason = reasonCode;
    // A null text throws NullPointerException here.
    reasonString = new String(text);
  }

  public String toString()
  {
    String message;
    // Codes without a case, such as PR_UNEXPECTED_OPTION, and no code (-1) fall back to
    // default_mes.
    switch( reason )
    {
      case PR_UNKNOWN_OPTIMIZATION:
        message="Unknown optimization name: "+reasonString+"!!!";
        break;
      case PR_UNKNOWN_OPTION:
        message="Unknown option: "+reasonString+"!!!";
        break;
      case PR_WRONG_OPTION_FORMAT:
        message="Wrong format of option: "+reasonString+"!!!";
        break;
      case PR_INTERNAL_ERROR:
        message="Parser internal error: unknown status:"+reasonString+"!!!";
        break;
      case PR_END_OF_COMMAND_LINE:
        message="Unexpected end of command line!!!";
        break;
      case PR_UNKNOWN_DEBUG_OPTION:
        message="Unknown debug option: "+reasonString+"!!!";
        break;
      default:
        message=default_mes;
    }

    String className = getClass().getName();
    return className + ": " + message;
  }

  /**
   * Returns the reason code, one of the ParameterExceptionConstants values, or -1 when the
   * exception was made without one.
   */
  public int getState()
  {
    return reason;
  }
}
