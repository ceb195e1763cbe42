package Optimizations;

/**
 * Stands for c*var_i + d. For example, i = 3, c = 2 and d = -1 prints as "2*var3-1".
 */
class Triple implements Cloneable
{
   int i;       // IV var. Set to -1 if no IV.
   SemiConst  c;       // coefficient of IV
   SemiConst  d;       // difference from IV

   public Triple(int i_arg, int c_arg, int d_arg)
   {
      i = i_arg;
      c = new SemiConst(c_arg);
      d = new SemiConst(d_arg);
   }

   public Triple(int i_arg, SemiConst c_arg, SemiConst d_arg)
   {
      i = i_arg;
      c = (SemiConst)c_arg.clone();
      d = (SemiConst)d_arg.clone();
   }

   public Triple(SemiConst d_arg) // default to semi-const
   {
      i = -1;
      c = new SemiConst(0);
      d = (SemiConst)d_arg.clone();
   }

   public final String toString()
   {
      StringBuffer	buffer;

      buffer = new StringBuffer();
      if(!isSemiConst())
      {
	 if(!c.isUnit())
	    buffer.append(c+"*");
	 buffer.append("var"+i);
      }
      // The sign of a negative d comes from d itself, so "+" is added only before a non-negative
      // d.
      if(!d.isNegative() && !isSemiConst())
	 buffer.append("+");
      buffer.append(d);
      return buffer.toString();
   }

   public boolean isSemiConst()
   {
      if(c.isZero())
	 return true;
      return false;
   }

   public boolean isZero()
   {
      if(c.isZero() && d.isZero())
	 return true;
      return false;
   }

   public boolean isUnit()
   {
      if(c.isZero() && d.isUnit())
	 return true;
      return false;
   }

   public boolean isBasicIV()
   {
      if(c.isUnit() && d.isZero())
	 return true;
      return false;
   }

   /**
    * A constant d holds its value in d.i. Otherwise d.i is read as a variable number, which turns
    * a pure semi-const into 1*var+1.
    */
   public Triple plusOne()
      // this creates a new triple after having added 1, or null
      // if it wasnt possible to do so
   {
      Triple trNew = (Triple)clone();

      if (d.isConst())
         trNew.d.i++;
      else if (c.isZero())
      {
         trNew.i = d.i;
         trNew.c = new SemiConst(1);
         trNew.d = new SemiConst(1);
      } else
         return null;   // cant handle it

      return trNew;
   }

   public Triple minusOne()
      // this creates a new triple after having subtracted 1,or null
      // if it wasnt possible to do so
   {
      Triple trNew = (Triple)clone();

      if (d.isConst())
         trNew.d.i--;
      else if (c.isZero())
      {
         trNew.i = d.i;
         trNew.c = new SemiConst(1);
         trNew.d = new SemiConst(-1);
      } else
         return null;   // cant handle it

      return trNew;
   }

   /**
    * Works only when c is 1, giving other + d. Example: var_i+2 with other 3*var5+1 gives
    * 3*var5+3. Two non-zero d values must both be constant.
    */
   public Triple substitute(Triple other)
      // this creates a replacement for its own IV, in terms of the other triple.
   {						// Returns null if it cant.
      if (!c.isUnit())
	 return null;

      Triple triple = (Triple)other.clone();

      if (d.isZero())   // then just use the other triple
	 return triple;
      else if (triple.d.isZero())
      {
	 triple.d = (SemiConst)d.clone();
	 return triple;
      } else if (triple.d.isConst() && d.isConst())
      {
	 triple.d.i += d.i;
	 return triple;
      } else
	 return null;				// cant handle it
   }

   /**
    * c and d are cloned so that in-place edits such as d.i++ on the copy leave the original alone.
    */
   public Object clone()
   {
      try
      {
	 Triple triple = (Triple)super.clone();
	 triple.c = (SemiConst)c.clone();
	 triple.d = (SemiConst)d.clone();
	 return triple;
      }
      catch(CloneNotSupportedException e)
      {
	 throw new InternalError(e.toString());
      }
   }
  
   public boolean equals(Object obj)
   {
      Triple	triple;

      try
      {
	 triple = (Triple)obj;
      }
      catch(ClassCastException e)
      {
	 return false;
      }
      if(i==triple.i && c.equals(triple.c) && d.equals(triple.d))
	 return true;
      return false;
   }
}
