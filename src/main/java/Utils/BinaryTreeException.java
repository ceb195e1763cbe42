/*
 * Unchecked signal for a duplicate insert or a delete key that is not found.
 */
package Utils;

class BinaryTreeException extends RuntimeException {
}
