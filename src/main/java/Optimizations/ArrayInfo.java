/*
 * Describes one array by number and type, with a validity flag and a list of its accesses;
 * toString prints the accesses only while the array is valid.
 */
package Optimizations;

import java.util.Vector;

class ArrayInfo{
  int     nArray;
  int     nType;
  boolean bValid = true;
  Vector  vArrayAccess;
  //-----------------------------------------------------------------------------------
  public ArrayInfo(int nArray, int nType){
    this.nArray = nArray;
    this.nType  = nType;
  }
  //-----------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------
  public String toString(){
    StringBuffer sb = new StringBuffer("Array #" + nArray + " type " + nType + ".");
    if (bValid){ 
      sb.append(" Valid.");
      // Runs only while bValid is true, so vArrayAccess must be set by then and hold only
      // AAccessAtom elements, each printed on its own tab-indented line.
      for (int i=0;i<vArrayAccess.size();i++){
        AAccessAtom aa = (AAccessAtom)vArrayAccess.elementAt(i);
        sb.append("\n\t" + aa);
      }
    }
    else{
      sb.append(" Non valid.");
    }
    return sb.toString();
  }
} /* class ArrayInfo */
