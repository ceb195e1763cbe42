/*
 * Unchecked exception carrying a message, constructible only from inside this package.
 */
package Optimizations;

public final class OptimizerException extends RuntimeException
{
    OptimizerException( String str ) {
        super( str );
    }
    
}
