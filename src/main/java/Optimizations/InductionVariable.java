/*
 * Describes one variable n whose value is given as a Triple, with an optional start value and end
 * bound; either bound may be null.
 */
package Optimizations;

// only simple case - single var
class InductionVariable{
  int n;          // Var #n
  Triple triple;  // evaluated as triple
  SemiConst startValue;       // start value
  Triple endValue;            // end  value
  
  /**
   * Without a given triple, the value is the identity triple 1 * var n + 0; the last constructor
   * does the same.
   */
  public InductionVariable(int n)
     {this.n=n;triple=new Triple(n,new SemiConst(1),new SemiConst(0));}
   
  public InductionVariable(int n,Triple triple)
    {
     this.n=n;
     this.triple=triple;
    }
  
  public InductionVariable(int n,Triple triple,SemiConst startValue,Triple endValue)
     {
      this.n=n;
      this.triple=triple;
      this.startValue=startValue;
      this.endValue=endValue;
     }
  
  public InductionVariable(int n,SemiConst startValue,Triple endValue)
    {
     this.n=n;
     this.triple=new Triple(n,new SemiConst(1),new SemiConst(0));
     this.startValue=startValue;
     this.endValue=endValue;
    }
  
  /**
   * Produces "varN = triple. Range: start - end.", printing unknown for a null bound.
   */
  public final String toString ()
     {
      StringBuffer buffer = new StringBuffer ("var" + n + " = " + triple
                                          + ". Range: ");
      
      if (startValue != null)
         buffer.append (startValue);
      else
         buffer.append ("unknown");
      
      buffer.append (" - ");
      if (endValue != null)
         buffer.append (endValue);
      else
         buffer.append ("unknown");
      
      buffer.append (".");
      return (new String(buffer));
     }
}
