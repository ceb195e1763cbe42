package bco;

/**
 * This interface holds build revision information.
 */
public interface BCOConstants
{
	public static final boolean SAFE_MODE = true;
    
	/**
	 * Major and minor build version, returned by the getters in Optimizer.
	 */
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 2;
	/**
	 * Build timestamp.
	 */
	public static final String BUILD_INFO = "09/03/03 16:00:53";
}
