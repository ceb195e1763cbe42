/*
 * A flat set of optimization switches with a few numeric and path settings, filled from a numeric
 * level, from colon-separated names, or by direct setters. Classes and methods hold their own
 * copies made by clone. The set flag decides whether parsing a new name list first clears the
 * inherited switches. print reports only a subset of the fields.
 */
package options;

import Debug.Debug;

import Optimizations.BCOOut;

public class Options implements Cloneable, ParameterExceptionConstants {

	public int optim_level = 0;
	public String optim_code = null;
	public boolean draw = false;
	public boolean CSEfast = false;
	public boolean CSE = false;
	public boolean CF = false;
	public boolean CNPfast = false;
	public boolean CNP = false;
	public boolean LI = false;
	public boolean NAA = false;
	public boolean NAAs = false;
	public boolean LA = false;
	public boolean LA0 = false;
	public boolean SR = false;
	public boolean PH = false;
	public boolean COPfast = false;
	public boolean COP = false;
	public boolean RS = false;
	public boolean DC = false;
	public boolean RTL = false;
	public boolean OPTINF = false;
	public boolean INL = false;
	public int INL_size = 32;
	public boolean OBF = false;
	public boolean DINL = false;
	public boolean CO = false;
	public boolean JSR = false;
	public boolean drawBefore = false;
	public boolean BBT = false;
	public boolean debug_print = false;
	public DebugOptions debug;
	public boolean noverify = false;
	/**
	 * True once any name has gone through setOptimization. While it is false,
	 * parseOptimizationString clears the switches before applying its list, so a freshly copied
	 * set replaces inherited flags and later lists add to them.
	 */
	boolean set = false;
	public String oldFilesPath = ".";
	public boolean verbose = false;
	public boolean RTsafe = false;

	public Options()
	{
		debug = new DebugOptions();
	}

	public void setDraw(boolean arg)
	{
		draw = arg;
	}

	public void setDrawBefore(boolean arg)
	{
		drawBefore = arg;
	}

	/**
	 * Turns flags on but never off, so switching from level 4 to level 1 keeps the level 4 flags;
	 * optim_level is assigned before the check, so an unknown level is already stored when the
	 * exception is thrown.
	 */
	public void setOptimizationLevel(int arg)
	{
		optim_level = arg;
		switch( arg )
		{
		case 0:
			break;
		case 1:
			INL = true;
			CF = true;
			CNPfast = true;
			COPfast = true;
			break;
		case 2:
			INL = true;
			CF = true;
			CNPfast = true;
			COPfast = true;
			PH = true;
			CSEfast = true;
			break;
		case 3:
			INL = true;
			CF = true;
			CNP = true;
			COP = true;
			PH = true;
			CSE = true;
			DC = true;
			RS = true;
			LA = true;
			break;
		case 4:
			INL = true;
			CF = true;
			CNP = true;
			COP = true;
			PH = true;
			CSE = true;
			DC = true;
			RS = true;
			LI = true;
			SR = true;
			RTL = true;
			LA = true;
			break;
		default:
			// Reported as -O followed by the level, for example -O7.
			throw new ParameterException(ParameterException.PR_UNKNOWN_OPTIMIZATION,"-O"+arg);
		}
	}

	public void setNativeOptimizations()
	{
		NAA = true;
	}

	public void setDebugOutput()
	{
		debug_print = true;
	}

	public void setOptimCode(String arg)
	{
		optim_code = arg;
	}

	/**
	 * Marks set even when the name is not recognised. Names are matched exactly and
	 * case-sensitively, except that any name beginning with INL takes the INL branch.
	 */
	public void setOptimization(String value)
	{
		set = true;
		if( value.equals("CSEfast") ) CSEfast = true;
		else if( value.equals("CSE") ) CSE = true;
		else if( value.equals("CF") ) CF = true;
		else if( value.equals("CNPfast") ) CNPfast = true;
		else if( value.equals("CNP") ) CNP = true;
		else if( value.equals("LI") ) LI = true;
		else if( value.equals("NAA") ) NAA = true;
		else if( value.equals("NAAs") ){NAA = true; NAAs = true;}
		else if( value.equals("SR") ) SR = true;
		else if( value.equals("LOOP") ){LI = true; SR = true;}
		else if( value.equals("LOOPpj") ){LI = true; NAA = true; SR = true;}
		else if( value.equals("PH") ) PH = true;
		else if( value.equals("COPfast") ) COPfast = true;
		else if( value.equals("COP") ) COP = true;
		else if( value.equals("RS") ) RS = true;
		else if( value.equals("DC") ) DC = true;
		else if( value.equals("OPTINF") ) OPTINF = true;
		else if( value.startsWith("INL") )
		{
			INL = true;
			// A suffix after INL is the size: "INL64" sets INL_size to 64, plain "INL" keeps the
			// current size, and a non-numeric suffix makes parseInt throw NumberFormatException.
			if( value.length() > 3 )
				INL_size = Integer.parseInt(value.substring(3));
		}
		else if( value.equals("DINL") ) DINL = true;
		else if( value.equals("CO") ) CO = true;
		else if( value.equals("LA") ) LA = true;
		else if( value.equals("LA0") ){LA0 = true;}
		else if( value.equals("JSR") ) JSR = true;
		else if( value.equals("BBT") ) BBT = true;
		else if( value.equals("RTL") ) RTL = true;
		else if( value.equals("OBF") ) OBF = true;
		else if( value.equals("RTsafe") ) RTsafe = true;
		else if( value.equals("noverify")) noverify = true;
		else if( value.equals("ALLpj") )
		{
			LI = true;
			NAA = true;
			SR = true;
			RTL = true;
			INL = true;
			CSE = true;
			CNP = true;
			PH = true;
			COP = true;
			RS = true;
			DC = true;
			OBF = true;
			noverify = true;
		}
		else if( value.equals("ALL") )
		{
			RTL = true;
			CSE = true;
			CNP = true;
			INL = true;
			LI = true;
			SR = true;
			PH = true;
			COP = true;
			RS = true;
			DC = true;
			CF = true;
			OBF = true;
		}
		else
		{
			// debug options for optimization library
			if( value.equals("pRD")) Debug.addDebugOptions(Debug.PrintReachDefInfo);
			if( value.equals("pLI")) Debug.addDebugOptions(Debug.PrintLoopInvariants);
			if( value.equals("pIV")) Debug.addDebugOptions(Debug.PrintInductionVariables);
			// Unknown names are only reported on standard error and not thrown, unlike unknown
			// levels in setOptimizationLevel.
			System.err.println("Unknown optimization name: "+value+"!!!");
		}
	}

	//  Resets the optimization level, the optimization code and most
	// optimization flags.
	public void clearAllOptimizations()
	{
		// Leaves draw, drawBefore, JSR, BBT, INL_size, debug_print, verbose, oldFilesPath and the
		// debug settings untouched.
		optim_level = 0;
		optim_code = null;
		PH = false;
		COPfast = false;
		COP = false;
		RS = false;
		DC = false;
		OPTINF = false;
		CNPfast = false;
		CNP = false;
		CSEfast = false;
		CSE = false;
		CF = false;
		RTL = false;
		LI = false;
		NAA = false;
		NAAs = false;
		SR = false;
		INL = false;
		DINL = false;
		CO = false;
		RTsafe = false;
		LA = false;
		LA0 = false;
		OBF = false;
		noverify = false;
		set = false;
	}

	//  This method parses the whole string value containing optimization flags
	// which are seperated by ':' characters. Each option is settled with
	// invocation of setOptimization method.
	public void parseOptimizationString(String value)
	{
		int old_k;
		int k = 0;
		int str_len = value.length();

		// Clearing happens once per call, before any name is applied, and only when no name has
		// been set since the last clear.
		if( ! set ) clearAllOptimizations();
		while( k < str_len )
		{
			//  Here we skip next option name till option delimiter ':' :
			old_k = k;
			while( k < str_len && value.charAt(k) != ':' ) k++;
			//  ... and here we settle down the option which name has been found before:
			setOptimization(value.substring(old_k,k));
			// Steps over the ':' so the next name starts after it: "CF:INL64" yields "CF" then
			// "INL64", and "CF::LI" passes an empty name that falls through to the unknown branch.
			k++;
		}
	}

	/**
	 * Returns the text after echoing it through BCOOut; only some of the switches are listed.
	 */
	public String print(String indent)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(indent+"optimization level:"+optim_level);
		buff.append('\n');
		buff.append(indent+"optimization code: "+optim_code);
		buff.append('\n');
		buff.append(indent+"draw: "+draw);
		buff.append('\n');
		buff.append(indent+"SR: "+SR);
		buff.append('\n');
		buff.append(indent+"CSE: "+CSE);
		buff.append('\n');
		buff.append(indent+"CNP: "+CNP);
		buff.append('\n');
		buff.append(indent+"INL: "+INL);
		buff.append('\n');
		buff.append(indent+"PH: "+PH);
		buff.append('\n');
		buff.append(indent+"DC: "+DC);
		buff.append('\n');
		buff.append(indent+"LI: "+LI);
		buff.append('\n');
		buff.append(indent+"RS: "+RS);
		buff.append('\n');
		buff.append(indent+"COP: "+COP);
		buff.append('\n');
		buff.append(indent+"RTL: "+RTL);
		buff.append('\n');
		buff.append(indent+"NAA: "+NAA);
		buff.append('\n');
		buff.append(indent+"NAAs: "+NAAs);
		buff.append('\n');
		buff.append(indent+"CO: "+CO);
		buff.append('\n');
		buff.append(indent+"DINL: "+DINL);
		buff.append('\n');
		buff.append(indent+"BBT: "+BBT);
		buff.append('\n');
		buff.append(indent+"RTsafe: "+RTsafe);
		buff.append('\n');
		buff.append(indent+"debug:");
		buff.append('\n');
		buff.append(debug.print(indent+'\t'));
		buff.append('\n');
		String tmp = buff.toString();
		BCOOut.println(tmp);
		return tmp;
	}

	public Object clone()
	{
		try
		{
			// Object.clone copies fields shallowly, so the clone shares the same DebugOptions
			// object, and debug changes made through a class or method copy are seen by its source
			// too.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			System.err.println("Clone not supported exceptions has been throught!!!");
			return null;
		}
	}

}
