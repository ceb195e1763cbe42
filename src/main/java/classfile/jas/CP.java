package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// Abstract definition and implementation detail for Constant Pool Entries
//

public abstract class CP {
/**
 * ClassEnv uses this key to merge duplicate entries and to look up their pool indexes.
 */
String uniq; // Unique ID for that Entry

String getUniq(){ return uniq; }


//
// Method to resolve references (e.g. to Strings etc..) 
//
abstract void resolve(ClassEnv e);


//
// Method to write itself in class file
//
abstract void write(ClassEnv e, DataOutputStream out)
        throws IOException,jasError;

}
