package classfile.jas;

//
// Error raised while a class is assembled or written
//

public class jasError extends Exception
{
public jasError(String msg) { super(msg); }
}
