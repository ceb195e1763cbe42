package Debug;

public interface ConstDebug {
	
	/**
	 * Bit masks; OR them into Debug.debugOptions to enable output.
	 */
	public static final long DrawOriginalGraph		= 0x00000001;
	
	public static final long PrintLiveVarInfo	 = 0x00000010;
	public static final long PrintReachDefInfo   = 0x00000020;
	public static final long PrintLoopInvariants = 0x00000040;
	public static final long PrintInductionVariables = 0x00000080;
	
}
