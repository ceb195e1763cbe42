/*
 * Wraps a height-balanced tree of BTreeElem keys whose root is a BinaryTreeSpecial. The root's
 * operations may hand back a new root after rebalancing, so every change reassigns bt. A duplicate
 * insert, or a delete whose search runs off the tree, returns false and leaves the tree as it was.
 */
package Utils;

import Optimizations.BCOOut;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class BinaryTree {
  BinaryTreeSpecial bt = new BinaryTreeSpecial();
  /**
   * The counter is static, so it counts successful inserts and deletes across all trees.
   */
  static int file_no = 0;

  public Vector getAllElements(){
	  return bt.getAllElements();
  }

  public final boolean insert(BTreeElem key) {
	  try {
		  bt = bt.insert(key);
	  } catch (BinaryTreeException e) {
		  return false;
	  }
	  file_no++;
	  return true;
  }

  public final boolean delete(BTreeElem key) {
	  try {
		  bt = bt.delete(key);
		  // Removing the last key yields null, and a new empty node keeps bt usable. Deleting from
		  // an empty tree also lands here and reports true.
		  if (bt == null) {
			  bt = new BinaryTreeSpecial();
		  }
	  } catch (BinaryTreeException e) {
		  return false;
	  }
	  file_no++;
	  return true;
  }

  public final BTreeElem search(BTreeElem key) {
	  return bt.search(key);
  }

  public final BTreeElem min() {
	  return bt.min();
  }

  public final BTreeElem max() {
	  return bt.max();
  }
  
  public final BTreeElem next(BTreeElem key) {
  	  return bt.next(key);
  }

  public final BTreeElem prev(BTreeElem key) {
  	  return bt.prev(key);
  }

  public final void forEachElement(Action a) {
  	  bt.forEachElement(a);
  }
  
  public final void print() {
	  bt.print();
  }
  
  public final void draw (String name_out){
  	  PrintWriter out;
  	  try{
  	  	// If the file cannot be opened, only an error line is printed and no graph is written.
  	  	out = new PrintWriter(new FileOutputStream(name_out),true);
  	  } catch(IOException ex) {
	  	BCOOut.println("Error in new PrintWriter(new FileOutputStream("+name_out+"))");
  	  	return;
  	  }
  	  out.println("graph: {");
  	  bt.draw(out);
  	  out.println("}");
  	  out.close();
  }
}
