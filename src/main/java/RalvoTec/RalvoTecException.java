/*
 * Unchecked exception that the subexpression walk throws on an iinc command.
 */
package RalvoTec;

final class RalvoTecException extends RuntimeException {
	RalvoTecException(String mes) {
		super(mes);
	}
}
