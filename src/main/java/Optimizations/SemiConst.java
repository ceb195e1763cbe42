/*
 * Holds a value that is either a known int constant or a numbered variable with an optional minus
 * sign, with tests for zero, one, constness and sign, equality on all three fields, and a printed
 * form.
 */
package Optimizations;

/**
 * This class represents numbers which are either known constants
 * or just represent addresses (possible aliases) of a variable
 * TODO throws RuntimeException
 * TODO if i is < 0 then bNegative should be true
 */

final class SemiConst implements Cloneable {
    /**
     * The two- and three-argument constructors reject any type outside 0 and 1.
     */
    public static final int CONST = 0;
    public static final int INVAR = 1;
    
    /**
     * For CONST the value itself; for INVAR the variable number printed after var by toString.
     */
    int  i;
    int  type;
    /**
     * Sign flag used only for INVAR by isNegative and toString; constants take their sign from i,
     * so new SemiConst(3, INVAR, true) prints -var3.
     */
    boolean bNegative = false;

    SemiConst(int i) {
	this.i = i;
        type = CONST;
    }
    
    SemiConst(int i, int type) {
	
	this.i = i;

        if( type<0 || type>1 ){
                throw new RuntimeException("SemiConst constructor called with unknown type");
        }
        
        this.type = type;
    }
    
    SemiConst(int i,int type,boolean bNeg) {
	
	this.i = i;

        if( type<0 || type>1 ){
                throw new RuntimeException("SemiConst constructor called with unknown type");
        }
        
        this.type = type;
        bNegative = bNeg;
    }
        

    /**
     * All fields are primitives, so the copy from Object.clone shares nothing with the original.
     */
    public Object clone(){
    	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
    }
    
    public String toString(){
	switch( type ){
	  case CONST:
                return new String(""+i);
	  case INVAR:
                if( bNegative ) return new String("-var"+i);
                else            return new String( "var"+i);
	  default:
              return new String("Type not supported");
        }
    }
        
    public boolean isZero(){
        
        if( type==CONST && i==0 )
                return true;
        return false;
    }

    public boolean isUnit(){

        if( type==CONST && i==1 )
                return true;
        return false;
    }

    public boolean isConst(){
		if( type==CONST )
		return true;
		return false;
	}

    
    public boolean isNegative(){
        if( type==CONST ){
                if( i<0 )
                        return true;
                return false;
	}
        
        return bNegative;
    }

    /**
     * A non-SemiConst argument fails the cast and gives false; a CONST with bNegative set differs
     * from one without, even when i matches.
     */
    public boolean equals(Object o){
       SemiConst that;
       try{
         that = (SemiConst)o;
       }catch(ClassCastException e){
         return false;
       }
       if(this.i == that.i  &&  this.type == that.type  &&
               this.bNegative == that.bNegative)
            return true;
       else
            return false;
    }
}
