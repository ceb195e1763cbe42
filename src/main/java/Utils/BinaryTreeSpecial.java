/*
 * Height-balanced binary search tree in which every node is the root of its subtree and Balance is
 * right height minus left height. insert and delete recurse down and return the possibly new
 * subtree root. On the way back they adjust Balance according to whether the child's height
 * changed, and a Balance of 2 or -2 is repaired by rotate. An empty tree is a single node with a
 * null Key. replace_left and replace_right move a neighbouring key into a deleted node that has
 * two children.
 */
package Utils;

import Optimizations.BCOOut;

import java.io.PrintWriter;
import java.util.Vector;

class BinaryTreeSpecial {
  /**
   * Allowed Balance values are -1 to 1; 2 and -2 exist only until rotate runs.
   */
  private final int LeftTooLongConst = -2;
  private final int LeftLongConst = -1;
  private final int BalanceConst = 0;
  private final int RightLongConst = 1;
  private final int RightTooLongConst = 2;
 
  BTreeElem Key;
  BinaryTreeSpecial Left;
  BinaryTreeSpecial Right;
  int Balance;

  /**
   * Scratch list that getAllElements reuses on this node.
   */
  Vector AllElements = new Vector();

	BinaryTreeSpecial(){
	}

  BinaryTreeSpecial(BTreeElem key) {
      this.Key = key;
  }
 
  /**
   * Writes nodes and edges in key order; node titles are the default object strings, and left
   * edges are dotted.
   */
  void draw(PrintWriter out) {
      if(Left != null) {
  	  	Left.draw(out);
  	  	out.println("edge: {");
  	  	out.println("sourcename: \"" + this + "\"");
  	  	out.println("targetname: \"" + Left + "\"");
  	  	out.println("linestyle: dotted");
  	  	out.println("}");
      }
      out.println("node: {");
      out.println("title: \"" + this + "\"");
      out.println("label: \"" + Key + "\nBalance = " + Balance + "\"");
      out.println("}");
      if (Right != null) {
  	  	out.println("edge: {");
  	  	out.println("sourcename: \"" + this + "\"");
  	  	out.println("targetname: \"" + Right + "\"");
  	  	out.println("}");
  	  	Right.draw(out);
  	  }
  }
 
 
  /**
   * Dumps every node in key order through BCOOut.
   */
  void print() {
  	  if (Left != null) {
  	  	Left.print();
  	  }
      BCOOut.println("********* " + this + " *********");
      BCOOut.println("Left    = " + Left);
      BCOOut.println("Right   = " + Right);
      BCOOut.println("Balance = " + Balance);
      BCOOut.println("Key     = " + Key);
      BCOOut.println("********************************");
	  if (Right != null){
   	  	Right.print();
  	  }
  }
 
   /**
    * An equal key throws before any node changes, because children are reassigned only after the
    * recursive call returns. A child's height grew exactly when it was balanced before the insert
    * and is not after; a child that already leaned was either evened out or fixed by a rotation. A
    * new leaf under a missing Right needs no rotate, because Balance was at most 0 there. E.g.
    * inserting 1, 2, 3: at 3 the right child goes from 0 to 1, the root's Balance becomes 2, and
    * rotate runs.
    */
   final BinaryTreeSpecial insert(BTreeElem key) {
  	if (Key == null) {
  		Key = key;
  		return this;
  	} else {
	   int ratio = key.compare(Key);
	   if(ratio == 0){
	   	  throw new BinaryTreeException();
	   }else if(ratio > 0){
	       if(Right == null) {
	           Right = new BinaryTreeSpecial(key);
	           ++Balance; // Balance = Balance + 1;
	       } else {
	           int balance = Right.Balance;
	           Right = Right.insert(key);
	           if(balance == BalanceConst){
	       	       if(Right.Balance != BalanceConst){
	       	         ++Balance; // Balance = Balance + 1;
	       	         if(Balance == RightTooLongConst) {
	       		         return rotate();
	       	         }
	       	       }
	       	   }
	       }
	   } else if(ratio < 0){
	       if(Left == null) {
	           Left = new BinaryTreeSpecial(key);
	           --Balance;  
	       } else {
	           int balance = Left.Balance;
	           Left = Left.insert(key);
	           if(balance == BalanceConst){
	       	       if(Left.Balance != BalanceConst){
	       	         --Balance;
	       	         if(Balance == LeftTooLongConst) {
	       		         return rotate();
	       	         }
	       	   		}
	       	   }
	       }
	   }
	   return this;
   	}
  }
  
   
   
  /**
   * Returns the stored key that compares equal, which may be a different object from the argument.
   */
  final BTreeElem search(BTreeElem key) {
      if (Key == null) {
  		return null;
      } else {
  	   int ratio = key.compare(Key);
  	   if(ratio == 0) {
  	       return Key;
  	   } else if(ratio > 0) {
  		   if(Right == null) {
  	       	return null;
  	       } else {
  	        return Right.search(key);
  	       }
  	   } else if(ratio < 0) {
           if(Left == null) {
  			return null;
  		   } else {
              return Left.search(key);
           }
       }
	   return null;
   	  }
  }
  
  /**
   * Uses the mirror rule for shrinking: a child got shorter when it became null or went from
   * leaning to balanced. A missing key throws at the end of the search path before anything has
   * changed, while an empty node returns null.
   */
  final BinaryTreeSpecial delete(BTreeElem key) {   
  	if (Key == null) {
      return null;
  	} else {
	   BinaryTreeSpecial left = Left;
	   BinaryTreeSpecial right = Right;
	   int ratio = key.compare(Key);
	   if(ratio == 0){
	   	   if( left == null) {
	   	   	  return right;
	   	   } else if(right == null) {
	   	   	  return left;
	   	   } else if(Balance == RightLongConst || Balance == BalanceConst) {
	   	   	  int balance = right.Balance;
	   	   	  Right = right.replace_left(this);
	   	   	  if (Right == null || balance != BalanceConst && Right.Balance == BalanceConst) {
	       		Balance--;
	       	    if(Balance == LeftTooLongConst) {
	       		  return rotate();
	       		}
	       	  }
	   	   } else if(Balance < BalanceConst) {
	   	   	  int balance = left.Balance;
	   	   	  Left = left.replace_right(this);
	   	   	  if (Left == null || balance != BalanceConst && Left.Balance == BalanceConst) {
	       		Balance++;
	       	    if(Balance == RightTooLongConst) {
	       		  return rotate();
	       		}
	       	  }
	       }
	   } else if(ratio > 0){
	   	   if( right == null) {
	   	   	  throw new BinaryTreeException();
	   	   } else {
	   	      int balance = right.Balance;
	       	  Right = Right.delete(key);
	       	  if(Right == null || balance != BalanceConst && Right.Balance == BalanceConst) {
	       		Balance--;
	       	    if(Balance == LeftTooLongConst) {
	       		  return rotate();
	       		}
	       	  }
	       }
	   } else if(ratio < 0){
	   	   if( left == null) {
	   	   	  throw new BinaryTreeException();
	   	   } else { 
	   	      int balance = left.Balance;
	          Left = Left.delete(key);
	       	  if(Left == null || balance != BalanceConst && Left.Balance == BalanceConst) {
	       		Balance++;
	       	    if(Balance == RightTooLongConst) {
	       		  return rotate();
	       		}
	       	  }
	       }
	   }
	   return this;
   	}
  }
  
  /**
   * Repairs a Balance of 2 or -2 and returns the new subtree root. Values from -1 to 1 return this
   * untouched, and any other value ends the JVM through System.exit(1).
   */
  private final BinaryTreeSpecial rotate() {
  	BinaryTreeSpecial result = null;
  	BinaryTreeSpecial left = Left;
  	BinaryTreeSpecial right = Right;
  	
	switch(Balance){
	case LeftTooLongConst: {
 		// Single right rotation. A left child with Balance 0 reaches here only after a delete;
 		// then the subtree height is unchanged and the two nodes end at -1 and +1, otherwise both
 		// end at 0.
 		if(left.Balance == BalanceConst || left.Balance == LeftLongConst) {
	        result = left;
	        Left  = result.Right;
 	        result.Right = this;
 		    if(result.Balance == BalanceConst) {
	     	  Balance = LeftLongConst;
  	          result.Balance  = RightLongConst;
 		    } else {
	     	  Balance = BalanceConst;
  	          result.Balance  = BalanceConst;
 		    }
 		} else if(left.Balance == RightLongConst) {
            // Double rotation: the left child's right child rises to the root. E.g. inserting 3,
            // 1, 2 leaves the root at -2 with a left Balance of 1, so 2 becomes the root over 1
            // and 3, all at 0.
            result = left.Right;
            Left = result.Right;
            left.Right = result.Left;
            result.Left = left;
            result.Right = this;
 		    if(result.Balance == LeftLongConst) {
	     	  Balance = RightLongConst;
 		    } else {
	     	  Balance = BalanceConst;
 		    }
 			if(result.Balance == RightLongConst) {
	     	  left.Balance = LeftLongConst;
 		    } else {
	     	  left.Balance = BalanceConst;
 		    }
  	        result.Balance  = BalanceConst;
 		} else {
		  BCOOut.println("Uncorrect balance : this.balnce = " +
		  		Balance + ", left.Balance = " + left.Balance);
		  System.exit(1);
 		}
 		break;
 	}
	case RightTooLongConst: {
 		// Mirror of the left case.
 		if(right.Balance == BalanceConst || right.Balance == RightLongConst) {
	        result = right;
	        Right = result.Left;
 	        result.Left = this;
 		    if(result.Balance == BalanceConst) {
	     	  Balance = RightLongConst;
  	          result.Balance  = LeftLongConst;
 		    } else {
	     	  Balance = BalanceConst;
  	          result.Balance  = BalanceConst;
 		    }
 		} else if(right.Balance == LeftLongConst) {
            result = right.Left;
            Right = result.Left;
            right.Left = result.Right;
            result.Right = right;
            result.Left = this;
 		    if(result.Balance == RightLongConst) {
	     	  Balance = LeftLongConst;
 		    } else {
	     	  Balance = BalanceConst;
 		    }
 			if(result.Balance == LeftLongConst) {
	     	  right.Balance = RightLongConst;
 		    } else {
	     	  right.Balance = BalanceConst;
 		    }
  	        result.Balance  = BalanceConst;
 		} else {
		  BCOOut.println("Uncorrect balance : this.balnce = " +
		  		Balance + ", right.Balance = " + right.Balance);
		  System.exit(1);
 		}
 		break;
 	}
	case RightLongConst:
	case BalanceConst:
	case LeftLongConst:
		return this;
	default: {
		  BCOOut.println("Uncorrect balance : this.balnce = " +
		  		Balance);
		  System.exit(1);
 		}
	}
	return result;
  }
 
  /**
   * Walks to the rightmost node, copies its key into node, which is the one being deleted, and
   * unlinks it by returning its left child. Each level on the way back applies the same shrink
   * test as delete.
   */
  private final BinaryTreeSpecial replace_right(BinaryTreeSpecial node) {
     BinaryTreeSpecial right = Right;
     BinaryTreeSpecial left = Left;
     if (right == null) {
       node.Key = Key;
	   return left;
     } else {
       int balance = right.Balance;
       Right = right.replace_right(node);
       if (Right == null || balance != BalanceConst && Right.Balance == BalanceConst) {
         Balance--;
         if(Balance == LeftTooLongConst) {
       	   return rotate();
         }
       }
       return this;
     }
  }
 
  /**
   * Mirror of replace_right: it takes the leftmost key and returns that node's right child.
   */
  private final BinaryTreeSpecial replace_left(BinaryTreeSpecial node) {
     BinaryTreeSpecial right = Right;
     BinaryTreeSpecial left = Left;
     if (left == null) {
       node.Key = Key;
       return right;
     } else {
       int balance = left.Balance;
       Left = left.replace_left(node);
       if (Left == null || balance != BalanceConst && Left.Balance == BalanceConst) {
         Balance++;
         if(Balance == RightTooLongConst) {
       	   return rotate();
         }
       }
       return this;
     }
  }
  
  /**
   * Returns the leftmost key, or null for an empty tree.
   */
  final BTreeElem min() {
     if (Left == null) {
     	return Key;
     } else {
     	return Left.min();
     }
  }
  
  final BTreeElem max() {
     if (Right == null) {
     	return Key;
     } else {
     	return Right.max(); 
     }
  }
  
  /**
   * Finds the successor of a stored key: the leftmost key of its right subtree, or, if there is
   * none, the nearest ancestor reached through a left link. The ratio < 0 branch supplies that
   * ancestor when the left recursion returns null. Null means there is no larger key; a search
   * that meets a missing child also gives null.
   */
  final BTreeElem next(BTreeElem Key) {
     if(this.Key == null) {
  	   return null;
  	 } else {
  	   int ratio = Key.compare(this.Key);
  	   if(ratio == 0) {
  		if (Right != null) {
  	       BinaryTreeSpecial result = Right;
  	       while(result.Left != null){
  	       	 result = result.Left;
  	       }
  	       return result.Key;
  	    } else {
  	    	return null;
  	    }
  	   } else if(ratio > 0) {
  	       if ( Right == null) {
  	          return null;
  	       } else {
  	          return Right.next(Key);
  	       }
  	   } else if(ratio < 0) {
  	   	  if(Left == null) {
  	   	  	return null;
  	   	  } else {
  	   	  	 BTreeElem result = Left.next(Key);
  	   	  	 if(result == null) {
  	   	       return this.Key;
  	   	  	 } else {
  	   	  	   return result;
  	   	  	 }
  	   	  }
  	   } else {
  	   	 return null;
  	   }  
  	 }
  }
  
  /**
   * Mirrors next: the rightmost key of the left subtree, or else the nearest ancestor reached
   * through a right link.
   */
  final BTreeElem prev(BTreeElem key) {
     if (Key == null) {
  	   return null;
  	 } else {
  	   int ratio = key.compare(Key);
  	   if(ratio == 0) {
  		if (Left != null) {
  	       BinaryTreeSpecial result = Left;
  	       while(result.Right != null){
  	       	 result = result.Right;
  	       }
  	       return result.Key;
  	    } else {
  	    	return null;
  	    }
  	   } else if(ratio > 0) {
  	   	   if (Right == null) {
  	   	     return null;
  	   	   } else {
  	   	  	 BTreeElem result = Right.prev(key);
  	   	  	 if(result == null) {
  	   	       return Key;
  	   	  	 } else {
  	   	  	   return result;
  	   	  	 }
  	   	   }
  	   } else if(ratio < 0) {
  	       if ( Left == null) {
  	          return null;
  	       } else {
  	          return Left.prev(key);
  	       }
  	   } else {
  	   	 return null;
  	   }  
  	 }
  }
  
  /**
   * Visits in order, so the action sees keys in ascending order; the null Key of an empty tree is
   * skipped.
   */
  final void forEachElement(Action a) {
  	 if (Left != null) {
  	 	Left.forEachElement(a);
  	 }
     if (Key != null) {
  	    a.doWith(Key);
  	 }
  	 if (Right != null) {
  	 	Right.forEachElement(a);
  	 }
  }
  
  /**
   * Collects keys in order; each call rebuilds this node's AllElements.
   */
  public final Vector getAllElements(){
     // Each child fills its own vector and this one copies from it. The Vector returned is this
     // node's field, so the next call clears it.
     AllElements.removeAllElements();
     if (Left != null) {
       	AllElements.addAll(Left.getAllElements());
     }
     if (Key != null) {
       	AllElements.addElement(Key);
     }
     if (Right != null) {
       	AllElements.addAll(Right.getAllElements());
     }
  	 return AllElements;
  }
}
