/*
 * Custom attribute with a UTF-8 name constant and a five-byte body (one return-type byte, one int
 * index); resolve must register the name before write looks up its index.
 */
package classfile.jas;

import java.io.DataOutputStream;
import java.io.IOException;

//
// Custom auto-inline attribute
//

public class AutoInlineAttr {
    private static CP name	= new AsciiCP("RU.Mcst.auto-inline");
    private byte ret;
    private int retIndex;

    
    public AutoInlineAttr(byte ret, int retIndex){
        this.ret=ret;
        this.retIndex=retIndex;
        return;
    }
	
    /**
     * Six header bytes (two-byte name index, four-byte length) plus the five-byte body: 6 + 5 =
     * 11.
     */
    int size(){ return 11; }
    
    void resolve(ClassEnv e){
        e.addCPItem(name);
        return;
    }
        
    void write(ClassEnv e,DataOutputStream out) throws jasError, IOException {
            out.writeShort(e.getCPIndex(name)); // Attr name
            out.writeInt(5); // Attr len
            out.writeByte(ret); // return type of the method
            out.writeInt(retIndex); // return index
    }

}
