/*
 * Unchecked error raised when building graphs or block code fails.
 */
package CGraph;

public class CGraphException extends RuntimeException {
    CGraphException(String s) {
        super(s);
    }
}
