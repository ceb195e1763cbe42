// Stand-in for the second stage, the class-file obfuscator obfuscator.BCO: a separate program
// that is not part of this project and is not rebuilt. It takes bco's arguments and leaves the
// file as bco wrote it.
package obfuscator;

import java.io.File;

public class BCO {

    /**
     * Takes the level (-O1 or -O2), -nowarn and the file name. It reports a missing file or an
     * unknown argument on stderr and returns normally, so that bco goes on with its next file.
     */
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-O1") || arg.equals("-O2") || arg.equals("-nowarn"))
                continue;
            if (arg.startsWith("-"))
                System.err.println("obfuscator: unknown argument " + arg);
            else if (!new File(arg).isFile())
                System.err.println("obfuscator: can't find " + arg);
        }
    }
}
