/*
 * Wraps an int as a B-tree element, ordered by plain numeric comparison.
 */
package CGraph;

import Utils.BTreeElem;

class BTreeNumber implements BTreeElem {
  public int n;
  BTreeNumber(int n)
   { this.n = n; }
  public final int compare(BTreeElem node)
  {
   int n = ((BTreeNumber)node).n;
   return (this.n < n) ? -1 : ((this.n == n) ? 0 : 1);
  }
}
