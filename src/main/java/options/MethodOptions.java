/*
 * Options for one method, keyed by a name and an optional descriptor. The String constructors
 * split at the first '(', so "foo(I)V" gives name "foo" and descriptor "(I)V". A value without '('
 * leaves descriptor null, which eq treats as matching every descriptor for that name.
 */
package options;

import Optimizations.BCOOut;

import com.sun.javawand.classfile.Method;

public class MethodOptions {

	public MethodOptions(String m_name, String m_descriptor)
	{
		name       = m_name;
		descriptor = m_descriptor;
		options    = new Options();
	}

	public MethodOptions(String value)
	{
		int     i,len;
		len = value.length();

		for( i = 0; i < len && value.charAt(i) != '('; i++){}
		if( i == len )
		{
			name = value;
			descriptor = null;
		}
		else
		{
			name = value.substring(0,i);
			descriptor = value.substring(i);
		}
		options = new Options();
	}

	public MethodOptions(String value, int arg_optim_level, String arg_optim_code, boolean arg_draw )
	{
		int     i,len;
		len = value.length();

		for( i = 0; i < len && value.charAt(i) != '('; i++){}
		if( i == len )
		{
			name = value;
			descriptor = null;
		}
		else
		{
			name = value.substring(0,i);
			descriptor = value.substring(i);
		}
		options = new Options();
		options.optim_level = arg_optim_level;
		options.optim_code = arg_optim_code;
		options.draw = arg_draw;
	}

	/**
	 * Copies the class options and clears set, so the first optimization string parsed for this
	 * method replaces the inherited flags instead of adding to them.
	 */
	public MethodOptions(String value, Options classOptions)
	{
		int     i,len;
		len = value.length();

		for( i = 0; i < len && value.charAt(i) != '('; i++){}
		if( i == len )
		{
			name = value;
			descriptor = null;
		}
		else
		{
			name = value.substring(0,i);
			descriptor = value.substring(i);
		}
		options = (Options)classOptions.clone();
		options.set = false;
	}

	/**
	 * Unlike the String-based copying constructor, this one keeps the copied set flag.
	 */
	public MethodOptions(String m_name, String m_descriptor, Options classOptions)
	{
		name       = m_name;
		descriptor = m_descriptor;
		options = (Options)classOptions.clone();
	}

	public boolean eq(Method m_info)
	{
		boolean res;
		res = m_info.getName().equals(name);
		// Descriptors are compared only when the names match and this entry has a descriptor.
		return (descriptor == null || !res)?res:m_info.getDescriptor().equals(descriptor);
	}

	public boolean eq(String value)
	{
		int     i,len;
		boolean res;
		len = value.length();

		for( i = 0; i < len && value.charAt(i) != '('; i++){}
		// A value containing '(' compares the name and this entry's descriptor exactly; a null
		// descriptor matches it, as in eq(Method). A bare name compares only the name.
		res =
			(i == len)?value.equals(name):
				(name.equals(value.substring(0,i)) && (descriptor == null || descriptor.equals(value.substring(i))));
		return res;
	}

	/**
	 * Builds the text, echoes it through BCOOut and returns it; the indent is written alone on the
	 * first line, and only the nested options lines are indented.
	 */
	public String print(String indent)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(indent);
		buff.append('\n');
		buff.append("name: ");
		buff.append(name);
		buff.append('\n');
		buff.append(" : descriptor: ");
		buff.append(descriptor);
		buff.append('\n');
		buff.append(options.print(indent+'\t'));
		buff.append('\n');
		String tmp = buff.toString();
		BCOOut.println(tmp);
		return tmp;
	}

	String name;
	String descriptor;
	Options options;

}
