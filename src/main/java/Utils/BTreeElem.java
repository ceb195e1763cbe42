/*
 * Orders keys: compare returns zero for a duplicate and a positive value to send a key right.
 */
package Utils;

public interface BTreeElem {
		public int compare(BTreeElem node);
}
