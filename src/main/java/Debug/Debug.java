/*
 * Gates console output on bit masks. Each print call carries a mask and writes through BCOOut only
 * if that mask shares a bit with debugOptions, the set of ConstDebug masks turned on with
 * setDebugOptions or addDebugOptions. Calls without a mask use the shared flags field. println
 * adds one tab string per indent level before the text.
 */
package Debug;

import Optimizations.BCOOut;

/**
 * Debug info display
 */
public class Debug implements ConstDebug {
	
	public static 	  long	debugOptions = 0;
	protected static  long	tabs		 = 0;
	protected static  String tab		 = "  ";	
	
	/**
	 * Default mask for the one-argument print and println; while it is 0, those calls print
	 * nothing whatever debugOptions holds.
	 */
	public static	long	flags;
	
	
	
	public static void setDebugOptions( long debugOptions ){ Debug.debugOptions  = debugOptions; }
	public static void addDebugOptions( long debugOptions ){ Debug.debugOptions |= debugOptions; }
	public static long getDebugOptions(){ return debugOptions; }
	
	public static boolean isOn(){ return debugOptions != 0; }
	public static boolean isOptionSet( long option ){ return ((debugOptions & option) != 0);}
	
	public static void setTablature( String s ){ tab = new String( s ); }
	public static void indent(){ tabs++; }
	/**
	 * Stops at zero, so extra unIndent calls never give a negative depth.
	 */
	public static void unIndent(){ if( tabs > 0 ) tabs--; }
	/**
	 * Prints only when flags shares a bit with debugOptions, indented by one tab string per level
	 * (two spaces unless setTablature gave another).
	 */
	public static void println( String s, long flags ){
		if( (debugOptions & flags) != 0 ){
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < tabs; i++ ) buffer.append( tab );
			buffer.append(s);
			BCOOut.println( buffer );
		}
	}
	public static void println( String s ){ Debug.println(s, Debug.flags); }
	public static void println(){ println(""); }
	public static void print( String s, long flags ){
		if ( (debugOptions & flags) != 0 ) BCOOut.print(s);
	}
	public static void print( String s ){ print(s, Debug.flags);}
}
