package bco;

/**
 * Unchecked exception. The int constructors carry one of the codes below, and the message-only
 * constructor leaves the code at 0.
 */
public class BCOException
	extends RuntimeException
{

	public static final int NOT_A_CLASS_FILE = 0x1;
	public static final int UNSUPPORTED_CLASS_FILE_VERSION = 0x2;
	public static final int INCONSISTENT_ACCESS_FLAGS = 0x3;

	private int errorCode;
	private static final String MESSAGE = "\n\nUnexpected error occurred. " +
		"Please, send bug report to bugs@vendor.example\n";

	/**
	 * Constructs exception with zero error code.
	 * Note that this exception can be considered as an exception
	 * about bug in bco.
	 * @param message additional message
	 */
	public BCOException(String message)
	{
		// Every message-only exception gets the fixed bug-report notice appended.
		super(message + MESSAGE);
	}

	/**
	 * Returns the message for an error code.
	 */
	private static final String getMessage(int errorCode)
	{
		// An unknown code throws a separate BCOException through the message-only constructor, so
		// an int constructor never completes with an unknown code.
		switch (errorCode)
		{
			case NOT_A_CLASS_FILE:
				return "Input stream does not contain Java class file.";
			case UNSUPPORTED_CLASS_FILE_VERSION:
				return "Unsupported class file format version.";
			case INCONSISTENT_ACCESS_FLAGS:
				return "Inconsistent access flags.";
			default:
				throw new BCOException("Unexpected error code for managed exception.");
		}
	}

	/**
	 * Constructs exception with appropriate message and error code.
	 * @param errorCode code describing error situation
	 */
	public BCOException(int errorCode)
	{
		super(getMessage(errorCode));
		this.errorCode = errorCode;
	}

	/**
	 * Constructs exception with appropriate message and error code.
	 * @param errorCode code describing error situation
	 * @param message additional message
	 */
	public BCOException(int errorCode, String message)
	{
		super(getMessage(errorCode) + " " + message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code.
	 * @return code describing error situation
	 */
	public final int getErrorCode()
	{
		return errorCode;
	}
	
}
