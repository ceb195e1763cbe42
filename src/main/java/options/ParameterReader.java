/*
 * Turns the bco command-line array into one GlobalOptions that holds a ClassFileOptions for each
 * file, each holding MethodOptions for named methods. A single pass is driven by a status value:
 * it starts in the global state, moves to file handling at the first argument without a dash, and
 * from then on switches between reading a file name and reading that file's options. After a -v
 * option, the next argument is read as a method name. Method entries collect in a Vector until the
 * next file name or the end of the arguments, and then move into the file's array. Files collect
 * the same way and are copied into gOptions.classFiles in command-line order. The GlobalOptions is
 * also published through BCO.gOptions before parsing starts.
 */
package options;

import Optimizations.BCOOut;

import bco.BCO;
import bco.Optimizer;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class is responsible for reading all parameters of bco.
* <p>
* The command line of bco has the following structure:<br>
*	bco [-global options][file [-file options]] ...<br>
* Global options are given before the first file name. Options following a file name
* apply only to that file, or to a single method when a method name is given.
*<p>
*   All possible options are:
 *	<dl><dt><b>Global options</b></dt>
 *	    <dd>   -O :: optimization level 1</dd>
 *	    <dd>   -O&lt;level&gt; :: set the optimization level (single digit)</dd>
 *	    <dd>   -O:opt_string :: parse the optimization options string</dd>
 *	    <dd>   -V, -W :: draw, draw before optimizations</dd>
 *	    <dd>   -debug, -native :: debug output, native optimizations</dd>
 *	    <dd>   -save path :: directory where old files are saved</dd>
 *	    <dd>   -verbose, -version</dd>
 *	    <dd>   -z:debug_string :: parse the debug options string</dd>
 *		<dt><b>File options</b></dt>
 *	    <dd>   -O, -O&lt;level&gt;, -O:opt_string :: as above, for the file</dd>
 *	    <dd>   -O&lt;methodName&gt;:opt_string :: optimization options for one method</dd>
 *	    <dd>   -V, -W :: draw, draw before optimizations, for the file and its methods</dd>
 *	    <dd>   -v methodName :: draw the given method</dd>
 *	    <dd>   -debug, -native</dd>
 *	    <dd>   -z:debug_string, -z&lt;methodName&gt;:debug_string :: debug options for the file or one method</dd>
 *	</dl>
 */
public class ParameterReader implements ParameterExceptionConstants {

	private static final int MIN_PARAMS = 1;
    
    /** state that waits for a class file name  */
    private static final int WAIT_CLASSFILE = 1;
    /** state that waits for the name of a method to draw  */
    private static final int WAIT_DRAW_METHOD = 2;
    /** state that reads the options of the current class file  */
    private static final int WAIT_CLASS_OPTION = 3;
    /** state that reads the global options  */
    private static final int WAIT_GLOBAL = 4;

    /** state that stores the options of the current class file  */
    private static final int SAVE_CLASS_OPTION = 5;
    
	/**
	 * Instances carry no state, because all parsing happens in the static Main.
	 */
	public ParameterReader() {
	}
    
    /**
     *  Parses the command line arguments into global, file and method options.
     *  @param argv the commandline arguments 
     */
    public static GlobalOptions Main( String argv[]) throws ParameterException {
        // i is declared outside the loop because several cases move it by hand. Stepping it back
        // makes the loop's increment hand the same argument to the next state, stepping it forward
        // consumes a following value, and it is reused in the final copy loop.
        int i;
        // Holds the file being read. It stays null until WAIT_CLASSFILE sets it, and the
        // file-option and draw-method states expect a file to have been set first.
        ClassFileOptions classOptions = null;
        // Collects finished file entries in command-line order until they are copied into
        // gOptions.classFiles at the end.
        Vector classFiles = new Vector();
        // Holds the method entries of the current file only. Each addition is paired with an
        // increment of classOptions.methods_count, and the Vector is cleared whenever a file is
        // closed.
        Vector methods = new Vector();
        GlobalOptions gOptions = new GlobalOptions();
        // BCOOut prints the warnings below under the -verbose of these options.
        BCO.gOptions = gOptions;
        // Only the initial value is WAIT_GLOBAL, so once a file name has been seen, global options
        // are no longer accepted.
        int status = WAIT_GLOBAL;
        // read all parameters
        for (i = 0; i < argv.length; i++) {
            String arg = argv[i];
            switch(status) {
                case WAIT_GLOBAL:
                    if ( arg.charAt(0) != '-' ) {
                    	// A first argument without a dash ends the global options. Stepping i back
                    	// makes the loop's increment give this same argument to WAIT_CLASSFILE as
                    	// the first file name.
                    	i--;
                        status = WAIT_CLASSFILE;
            			break;
                    }
                    // Dispatch uses only the second character, so any argument starting with -V or
                    // -W sets the flag. The -s, -d, -n and -v branches check the whole word and
                    // silently ignore other spellings.
                    switch(arg.charAt(1)) {
                        // global optimization options.
                        case 'O':
                        	// -O alone means level 1, and -O:string passes the text after the
                        	// colon to parseOptimizationString. A digit after -O uses only that
                        	// digit, so -O12 gives level 1. Anything else, such as -Ox, is
                        	// rejected.
                        	int length = arg.length();
                        	if (length < 3) {
                                gOptions.options.setOptimizationLevel(1);
                            	break;
                        	} 

                        	char ch = arg.charAt(2);
                            if (ch == ':') {
                            	gOptions.options.parseOptimizationString(arg.substring(3));
                            	break;
                            } 
                        	if (Character.isDigit(ch)) {
                        		gOptions.options.setOptimizationLevel(Character.digit(ch, 10));
                        		break;
                        	} 
                        	throw new ParameterException(PR_UNKNOWN_OPTION, arg);

                        case 's':
                            if (arg.equals("-save")) {
                                // -save consumes the following argument as the directory for old
                                // files.
                                i++;
                                if (i < argv.length)
	                                {
	                            	String namePath = argv[i];
	                            	File onePath = new File(namePath);
	                            	// The path is accepted when it is a directory or does not
	                            	// exist yet. Only an existing non-directory, such as a regular
	                            	// file, triggers the warning, and then oldFilesPath keeps its
	                            	// previous value.
	                            	if (!(onePath.isDirectory() || !onePath.exists()))
	                            		BCOOut.println("Warning: " + 
	                            				namePath + " isn't a directory. Old files will be saved in the current directory.");
	                            	else gOptions.options.oldFilesPath = argv[i];
	                            	}
	                            else {
	                            	BCOOut.println("Empty path for saving old files. Old files will be saved in the current directory.");
	                            	// When -save is the last argument, i already equals
	                            	// argv.length. Stepping it back lets the loop's own increment
	                            	// end the loop normally.
	                            	i--;
	                            }
                            }
                            break;
                            
                        case 'z':
                            // Only the -z:string form is read among the global options. Other text
                            // after -z is accepted with no effect.
                            if (arg.charAt(2) == ':') {
                                gOptions.options.debug.parseDebugOptionString(arg.substring(3));
                            }
                            break;
                            
                        case 'd':
                            if (arg.equals("-debug")) {
                                gOptions.options.setDebugOutput();
                            }
                            break;

                        case 'n':
                            if (arg.equals("-native")) {
                                gOptions.options.setNativeOptimizations();
                            }
                            break;

                        // -V and -W set the global flags only. The per-file forms also update
                        // method entries.
                        case 'V':
                            gOptions.options.draw = true;
                        break;
                        case 'W':
                            gOptions.options.drawBefore = true;
                        break;

                        case 'v':
                            if (arg.equals("-verbose")) {
                                gOptions.options.verbose = true;
                            }
                            // -version prints the version taken from Optimizer and ends the
                            // process at once, so later arguments are never parsed.
                            if (arg.equals("-version")) {
                            	System.out.println(
                            			"BCO version \"" + 
                            			Optimizer.getMajorVersion() + '.' + 
                            			Optimizer.getMinorVersion() + '\"' + 
                            			" (build " + Optimizer.getBuildInfo() + ')');
                            	System.exit(0);
                            	break;
                            }
                            break;
                        default : 
                            throw new ParameterException(PR_UNKNOWN_OPTION, arg);
                    }
                	break;
                // Reached right after a file option starting with -v. The argument is taken as a
                // method name whatever its form, even if it starts with a dash.
                case WAIT_DRAW_METHOD:
                    {
                    boolean present = false;
                    // Every existing entry whose eq matches is flagged for drawing. A new entry is
                    // added only if none matched, so repeating -v for one method never creates a
                    // duplicate.
                    for (int j = 0 ; j < classOptions.methods_count; j++) {
                        MethodOptions x = (MethodOptions) methods.elementAt(j);
                        if (x.eq(arg)) {
                            present = true;
                            x.options.setDraw(true);
                        }
                    }
                    if (!present) {
                        MethodOptions x = new MethodOptions(arg,classOptions.options);
                        x.options.setDraw(true);
                        methods.addElement(x);
                        classOptions.methods_count++;
                    }
                    // Control returns to reading options for the same file.
                    status = WAIT_CLASS_OPTION;
                    }
                    break;
                case WAIT_CLASS_OPTION:
                    if (arg.charAt(0) == '-') { // this is a file or method option
                        switch(arg.charAt(1)) {
                        	//file and method optimization options
                            case 'O':
                                {
                                	// The -O forms here work like the global ones but apply to the
                                	// current file. There is one more form, -O<name>:<string>,
                                	// handled in the final else branch for a single method.
                                	int length = arg.length();
                                    if (length < 3) {
                                        // just -O
                                        classOptions.options.setOptimizationLevel(1);
                                        // check end of arguments array
                                        if ((i == argv.length))
                                        {
                                            i--;
                                            status = SAVE_CLASS_OPTION;
                                        }
                                        break;
                                	} 
                                    char ch = arg.charAt(2);
                                    if (ch == ':') {
                                        classOptions.options.parseOptimizationString(arg.substring(3));
                                    } else if (Character.isDigit(ch)) {
                                        classOptions.options.setOptimizationLevel(Character.digit(ch, 10));
                                    } else {
                                        // k stops at the first colon, or at length if there is
                                        // none.
                                        int k = 2;
                                        for (; (k < length) && (arg.charAt(k) != ':'); k++);
                                        // The test requires a name of at least one character and
                                        // at least two characters after the colon. For -Ofoo:ab,
                                        // length is 8 and k is 5, so 5 < 6 passes with name foo
                                        // and string ab. For -Ofoo:a, length is 7 and k is 5, so
                                        // the test fails and the argument is rejected.
                                        if ((k > 2) && (k < length-2)) {
                                            String name = arg.substring(2,k);
                                            boolean present = false;
                                            String string = arg.substring(k+1);
                                            // Each matching entry gets the string parsed into its
                                            // own options. A new entry is created only when no
                                            // match exists, so one method can build up options
                                            // from several -O arguments.
                                            for (int j = 0 ; j < classOptions.methods_count; j++) {
                                                MethodOptions x = (MethodOptions) methods.elementAt(j);
                                                if (x.eq(name)) {
                                                    present = true;
                                                    x.options.parseOptimizationString(string);
                                                }
                                            }
                                            if (!present) {
                                                // A new method entry is constructed with the current
                                                // file's options before its method-specific string
                                                // is parsed.
                                                MethodOptions x = new MethodOptions(name,classOptions.options);
                                                x.options.parseOptimizationString(string);
                                                methods.addElement(x);
                                                classOptions.methods_count++;
                                            }
                                        }
                                        else {
                                            throw new ParameterException(PR_WRONG_OPTION_FORMAT, "argument number " + i + '\n' + "\tvalue: " + arg );
                                        }
                                    }
                                    // check end of arguments array
                                    if ((i == argv.length))
                                    {
                                        i--;
                                        status = SAVE_CLASS_OPTION;
                                    }
                                }
                                break;

                            case 'z':
                                {
                                	// -z needs at least one character after the z. The -z:string
                                	// and -z<name>:string forms follow the same colon scan and
                                	// length test as the per-method -O option, using
                                	// parseDebugOptionString.
                                	int length = arg.length();
                                    if (length < 3)
                                        throw new ParameterException(PR_WRONG_OPTION_FORMAT, "argument number " + i + '\n' + "\tvalue: " + arg );
                                    char ch = arg.charAt(2);
                                    if (ch == ':') {
                                        classOptions.options.debug.parseDebugOptionString(arg.substring(3));
                                    } else {
                                        int k = 2;
                                        for (; (k < length) && (arg.charAt(k) != ':'); k++);
                                        if ((k > 2) && (k < length-2)) {
                                            String name = arg.substring(2,k);
                                            boolean present = false;
                                            String string = arg.substring(k+1);
                                            for (int j = 0 ; j < classOptions.methods_count; j++) {
                                                MethodOptions x = (MethodOptions) methods.elementAt(j);
                                                if (x.eq(name)) {
                                                    present = true;
                                                    x.options.debug.parseDebugOptionString(string);
                                                }
                                            }
                                            if (!present) {
                                                MethodOptions x = new MethodOptions(name,classOptions.options);
                                                x.options.debug.parseDebugOptionString(string);
                                                methods.addElement(x);
                                                classOptions.methods_count++;
                                            }
                                        }
                                        else {
                                            throw new ParameterException(PR_WRONG_OPTION_FORMAT, "argument number " + i + '\n' + "\tvalue: " + arg );
                                        }
                                    }
                                    // check end of arguments array
                                    if ((i == argv.length))
                                    {
                                        i--;
                                        status = SAVE_CLASS_OPTION;
                                    }
                                }
                                break;
                            // -V marks the file and every method entry recorded for it so far.
                            // Entries added later by -O, -z or -v are not touched by this loop.
                            case 'V':
                                classOptions.options.draw = true;
                                {
                                int count = methods.size();
                                for ( int j = 0 ; j < count; j++) {
                                    MethodOptions x = (MethodOptions) methods.elementAt(j);
                                    x.options.setDraw(true);
                                }
                                }
                                // check end of arguments array
                                if ((i == argv.length))
                                {
                                    i--;
                                    status = SAVE_CLASS_OPTION;
                                }
                            break;
                            // -W works like -V, but for drawing before optimizations.
                            case 'W':
                                classOptions.options.drawBefore = true;
                                {
                                int count = methods.size();
                                for ( int j = 0 ; j < count; j++) {
                                    MethodOptions x = (MethodOptions) methods.elementAt(j);
                                    x.options.setDrawBefore(true);
                                }
                                }
                                // check end of arguments array
                                if ((i == argv.length))
                                {
                                    i--;
                                    status = SAVE_CLASS_OPTION;
                                }
                            break;

                            case 'v':
                                // The next argument is consumed as the name of a method to draw.
                                status = WAIT_DRAW_METHOD;
                                break;
                            // Only the exact word -debug has an effect, and -native below follows
                            // the same rule. Other arguments starting with -d or -n are accepted
                            // without changing anything.
                            case 'd':
                                if (arg.equals("-debug")) {
                                	classOptions.options.setDebugOutput();
                                }
                                // check end of arguments array
                                if ((i == argv.length))
                                {
                                    i--;
                                    status = SAVE_CLASS_OPTION;
                                }
                                break;
                            case 'n':
                                if (arg.equals("-native")) {
                                	classOptions.options.setNativeOptimizations();
                                }
                                // check end of arguments array
                                if ((i == argv.length))
                                {
                                    i--;
                                    status = SAVE_CLASS_OPTION;
                                }
                                break;
                            default : 
                                throw new ParameterException(PR_UNKNOWN_OPTION, arg);
                        }
                    } else { // there is a file name
                        // A non-option argument closes the current file. i steps back so that
                        // WAIT_CLASSFILE re-reads this argument as the next file name.
                        i--;
                        // The collected method entries move into the file's array in their order
                        // of creation. The Vector is then cleared for the next file, and the file
                        // is registered.
                        int count = methods.size();
                        classOptions.methods = new MethodOptions[count];
                        for ( int j = 0 ; j < count; j++) {
                            classOptions.methods[j] = (MethodOptions) methods.elementAt(j);
                        }
                        methods.removeAllElements();
                        status = WAIT_CLASSFILE;
                        classFiles.addElement(classOptions);
                        gOptions.classFiles_count++;
                    }
                    break;
                case SAVE_CLASS_OPTION:
                    {
                        // Closes the current file in the same way as a new file name does. It
                        // fills the method array, clears the Vector and registers the file.
                        int count = methods.size();
                        classOptions.methods = new MethodOptions[count];
                        for ( int j = 0 ; j < count; j++) {
                            classOptions.methods[j] = (MethodOptions) methods.elementAt(j);
                        }
                        methods.removeAllElements();
                        BCOOut.println("INL = " + classOptions.methods[0].options.INL);
                    status = WAIT_CLASSFILE;
                    classFiles.addElement(classOptions);
                    gOptions.classFiles_count++;
                    }
                    
                    break;

            case WAIT_CLASSFILE:
                // An option here has no file to attach to, so it is rejected.
                if (arg.charAt(0) == '-') {
                    throw new ParameterException(PR_UNEXPECTED_OPTION, arg);
                }
                // The file entry is constructed with the global options as they stand after all
                // global arguments.
                classOptions = new ClassFileOptions(arg, gOptions.options);
                status = WAIT_CLASS_OPTION;
                break;
            default:
                // Guards against a status value that no case handles.
                throw new ParameterException(PR_INTERNAL_ERROR, Integer.toString(status));
            }
        }
        // Handles whatever is still pending after the last argument.
        switch(status) {
            case WAIT_DRAW_METHOD: 
                // A trailing -v with no method name after it is an error.
                throw new ParameterException(PR_END_OF_COMMAND_LINE);
            case WAIT_CLASS_OPTION:
                    {
                        // The open file's method array is sized by methods_count and filled
                        // through an Enumeration over the collected entries.
                        classOptions.methods = new MethodOptions[classOptions.methods_count];
                        Enumeration e = methods.elements();
                        for ( int j = 0 ; j < classOptions.methods_count; j++) {
                            classOptions.methods[j] = (MethodOptions) e.nextElement();
                        }
                        methods.removeAllElements();
                    }

                break;
        }
        // Any state other than these two means a file is still open, so it is registered here.
        // With no arguments or only global options, no file is added.
        if (status != WAIT_CLASSFILE && status != WAIT_GLOBAL) {
            classFiles.addElement(classOptions);
            gOptions.classFiles_count++;
        }
        gOptions.classFiles = new ClassFileOptions[gOptions.classFiles_count];
        for ( i = 0 ; i < gOptions.classFiles_count; i++){
            // Entries are taken from the front of the Vector one at a time, so the array keeps
            // command-line order.
            gOptions.classFiles[i] = (ClassFileOptions) classFiles.firstElement();
            classFiles.removeElementAt(0);
        }
        return gOptions;
    }

    /**
     * Prints the parsed options by delegating to GlobalOptions.print with an empty string
     * argument.
     */
    static void PrintParams( GlobalOptions options) {
        options.print("");
    }

}
