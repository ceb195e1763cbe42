/*
 * Top-level option set, holding the global Options plus explicit per-class entries that
 * getClassOptions looks up by exact class name.
 */
package options;

import Optimizations.BCOOut;

public class GlobalOptions {

	public ClassFileOptions classFiles[];
	public int classFiles_count = 0;
	public Options        options;

	public GlobalOptions()
	{
		classFiles = null;
		options = new Options();
	}

	public void print(String indent)
	{
		int i;
		System.err.println(indent + "Global options:");
		options.print(indent+"\t");
		BCOOut.println(indent+"\tclasses:");
		for( i = 0; i < classFiles_count; i++ )
			classFiles[i].print(indent+"\t\t");
	}

	public final ClassFileOptions getClassOptions(String className)
	{
		int i;
		// Exact, case-sensitive name match over the first classFiles_count slots; a miss builds a
		// fresh entry on each call, and that entry is never stored in classFiles.
		for (i=0; i < classFiles_count && !className.equals(classFiles[i].name); i++){};
		// no explicit entry for this class: derive one from the global options
		if (i == classFiles_count)
			return new ClassFileOptions(className, options);
		else
			return classFiles[i];
	}
}
