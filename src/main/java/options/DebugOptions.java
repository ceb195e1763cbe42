package options;

import Optimizations.BCOOut;

/**
 * Parses ':'-separated debug options. The 'b' options forbid combining the old pc format with a
 * numeric line table step.
 */
public class DebugOptions implements ParameterExceptionConstants, Cloneable
{
	public long    max_debug_options;
	public int     line_table_step;
	public boolean line_table_file;
	public boolean line_table_old;
	public boolean PCF = false;

	DebugOptions()
	{
		max_debug_options = 0;
		line_table_step = 0;
		line_table_file = false;
		line_table_old = false;
	}

	//  This method parses one single debug option value contained in str:
	void setDebugOption(String str)
	{
		int  f = 0;
		BCOOut.println("setDebugOptions: str=\""+str+"\" : first char='"+str.charAt(0)+"'");
		// An empty option, as from a leading ':' or from "::", makes charAt throw
		// StringIndexOutOfBoundsException.
		switch( str.charAt(f) )
		{
		// Only logs the option. No field changes here.
		case 'm':

			BCOOut.println("Maxim's debug options "+str.substring(f+1)+" set!!!");
			break;
		case 'b':
			BCOOut.println("Burakov's option");
			// "bprint" is checked first. After that, the second character picks the option, so a
			// bare "b" throws StringIndexOutOfBoundsException.
			if (str.equals("bprint"))
			{
				PCF = true;
			}
			else if( str.charAt(f+1) == 'o' )
				if( line_table_step > 0 )
					throw
					new RuntimeException(
							"Can't generate old pc debug inforamtion "+
					"with the specified step!!!");
				else
					line_table_old = true;
			else if (str.charAt(f+1) == 'f')
				line_table_file = true;
			else if( line_table_old )
				throw
				new RuntimeException(
						"Can't generate old pc debug inforamtion "+
				"with the specified step!!!");
			else
				try
				{
					line_table_step = Integer.parseInt(str.substring(f+1));
					BCOOut.println(
							"line_table_step is now "+
							line_table_step);
				}
			catch( NumberFormatException e )
			{
				// A non-numeric step is rethrown as a plain RuntimeException with the same
				// message.
				throw new RuntimeException(e.getMessage());
			}
			break;
		default:
			throw
			new ParameterException(PR_UNKNOWN_DEBUG_OPTION,str+
					":first char:'"+
					str.charAt(f)+"'");
		}
	}

	//  This method parses the whole string value containing debug options
	// which are seperated by ':' characters. Each option is settled with
	// invocation of setDebugOption method.
	public void parseDebugOptionString(String value)
	{
		int old_k;
		int k = 0;
		int str_len = value.length();

		while( k < str_len )
		{
			//  Here we skip next option name till option delimiter ':' :
			old_k = k;
			while( k < str_len && value.charAt(k) != ':' ) k++;
			//  ... and here we settle down the option which name has been found before:
			setDebugOption(value.substring(old_k,k));
			// Skips the ':' delimiter. A trailing ':' therefore yields no extra empty option.
			k++;
		}
	}

	public String print(String indent)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(indent+"maxpan:"+max_debug_options);
		buff.append('\n');
		buff.append(indent+"burakov:"+line_table_old);
		buff.append('\n');
		buff.append(indent+"burakov:"+line_table_file);
		buff.append('\n');
		buff.append(indent+"burakov:"+line_table_step);
		buff.append('\n');
		String tmp = buff.toString();
		BCOOut.println(tmp);
		return tmp;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			System.err.println("Clone not supported exceptions has been throught!!!");
			return null;
		}
	}

}
