/*
 * Holds one class's optimization settings: its name with any trailing ".class" removed, a
 * class-wide Options, and an array of per-method entries searched by contains. getMethodOptions
 * returns a matching method's Options, or else the class-wide ones.
 */
package options;

import Optimizations.BCOOut;

import com.sun.javawand.classfile.Method;

public class ClassFileOptions {

	public ClassFileOptions(String class_name)
	{
		int len;
		len = class_name.length();

		// Strips ".class" only when at least one character comes before it, and the match is
		// case-sensitive: "Foo.class" (length 9, match at 3) becomes "Foo", while ".class" stays
		// as it is.
		name = (len<7)?class_name:
			    (class_name.regionMatches(len-6,".class",0,6)?
			     class_name.substring(0,len-6):class_name);
		methods = null;
		methods_count = 0;
		options = new Options();
	}

	public ClassFileOptions(String class_name, Options globalOptions)
	{
		int len;
		len = class_name.length();

		name = (len<7)?class_name:
			    (class_name.regionMatches(len-6,".class",0,6)?
			     class_name.substring(0,len-6):class_name);
		options = (Options)globalOptions.clone();
		options.set = false;
		methods = null;
		methods_count = 0;
	}

    public int contains(Method m_info)
    {
        int     i;
        boolean found;

        found = false;
        // Linear scan in which i is incremented before the match is tested, so it ends one past
        // the hit: a match at index 1 leaves i at 2 and returns 1. With methods_count 0 the loop
        // never reads the null array.
        for( i = 0; i < methods_count && !found; )
            found = methods[i++].eq(m_info);
        return (found)?i-1:-1;
    }

    public Options getMethodOptions(Method m_info)
    {
        int i;
        if( (i = contains(m_info)) >= 0 )
            return methods[i].options;
        else
            return options;
    }


    public void print(String indent)
    {
        int i;
        System.err.println( indent+"Class "+name+':');
        options.print(indent + '\t');
        BCOOut.println( indent+"\tmethods:");
        for( i = 0; i < methods_count; i++ )
            methods[i].print(indent + "\t\t");
    }

	public String    name;
    MethodOptions methods[];
    int methods_count;
	public Options options;

}
