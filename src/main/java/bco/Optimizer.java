package bco;

/**
 * Build version information.
 */
public class Optimizer
	implements BCOConstants
{
	/**
	 * Returns major part of build version number.
	 */
	public static int getMajorVersion()
	{
		// These values come from BCOConstants, which this class implements, so they are used
		// unqualified.
		return MAJOR_VERSION;
	}

	/**
	 * Returns minor part of build version number.
	 */
	public static int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/**
	 * Returns build date & time.
	 */
	public static String getBuildInfo()
	{
		return BUILD_INFO;
	}
}
