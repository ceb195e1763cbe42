/*
 * Reason codes stored by ParameterException; its toString maps each of them except
 * PR_UNEXPECTED_OPTION to its own message.
 */
package options;

public interface ParameterExceptionConstants
{
  int PR_UNKNOWN_OPTIMIZATION  = 0;
  int PR_UNKNOWN_OPTION        = 1;
  int PR_WRONG_OPTION_FORMAT   = 2;
  int PR_INTERNAL_ERROR        = 3;
  int PR_END_OF_COMMAND_LINE   = 4;
  int PR_UNEXPECTED_OPTION     = 5;
  int PR_UNKNOWN_DEBUG_OPTION  = 6;
}
