/*
 * Growable set of non-negative bit indices packed into 64-bit words, with bit i at position i & 63
 * of word i >> 6. Writing a bit past the array grows it, while reading one returns false. The
 * binary operations, equals and hashCode treat missing words as zero, except that or and xor drop
 * words this set lacks. size keeps the constructor's count and is read only by set() and size().
 */
package Utils;

public final class BitSet implements Cloneable{
    final static int BITS = 6, MASK = (1 << BITS) - 1;

    long bits[];
	int size;
	
	public BitSet(){
	  this(64);
	}
	
	public BitSet(int numBits){
	  // Rounds up to whole words: 70 bits need (70 + 63) >> 6 = 2.
	  bits=new long[(numBits+MASK) >> BITS];
	  this.size = numBits;
	}

    private void grow(int bit) {
       // The array at least doubles, or grows to the needed word: length 2 and bit 300 give max(4,
       // 5) = 5 words.
       long newbits[] = new long[Math.max(bits.length<<1, (bit>>BITS)+1)];
       System.arraycopy(bits, 0, newbits, 0, bits.length);
       this.bits = newbits;
	}

	/**
	 * Sets bits 0..size-1 only; e.g. size 70 fills word 0 and puts 0x3F (six bits) in word 1.
	 * Words a grown array has beyond size are left as they are.
	 */
	public void set(){
  	  int last_size = size % 64;
  	  if (last_size == 0) {
  	  	for (int i = 0;i < size >> BITS;i++) {
  	  	  bits[i] = 0xffffffffffffffffL;
  	  	}
  	  } else {
  	  	int last = size >> BITS;
	    for (int i = 0;i < last;i++){
	      bits[i] = 0xffffffffffffffffL;
	    }
	    long last_value = 0;
  	  	for (int i = 0;i < last_size;i++) {
  	  	  last_value = (last_value << 1) + 1;
  	  	}
  	  	bits[last] = last_value;  	  	
  	  }
	}

	public void clear(){
	    for(int i=0;i<bits.length;i++){
    	  bits[i]=0;
	    }
	}
	
	public void set(int bit) {
    	int j=bit>>BITS;
        if (j>=bits.length) {
	       grow(bit);
	    }
        bits[j] |= (1L << (bit&MASK));
	}
	
	public void clear(int bit) {
    	int j=bit>>BITS;
        // Clearing past the array grows it too, even though that bit was already zero.
        if (j>=bits.length) {
	       grow(bit);
	    }
        bits[j] &= ~(1L << (bit&MASK));
	}
	
	public boolean get(int bit){
    	int j=bit>>BITS;
        if (j>=bits.length) {
	       return false;
	    }
        if((bits[j]&(1L << (bit&MASK)))==0){
	       return false;
        }
        return true;
    }
    
    public void copy(BitSet bitSet) {
    	// Only the words are copied; size stays as it was.
    	if (bits.length != bitSet.bits.length) bits = new long[bitSet.bits.length];
    	for(int j = bits.length;j-->0;){
    		bits[j] = bitSet.bits[j];
    	}
    }

    public void and(BitSet bitSet) {
    	int len = Math.min(bits.length,bitSet.bits.length);
    	for(int j = len;j-->0;){
    		bits[j] &= bitSet.bits[j];
    	}
        // Words the other set lacks count as zero, so they are cleared here.
        for (int i = len; i < bits.length; i++) {
	    	bits[i] = 0;
	    }
    }

    public void or(BitSet bitSet) {
    	// Words of bitSet beyond this array are ignored; this set never grows here.
    	for(int j = Math.min(bits.length,bitSet.bits.length);j-->0;){
    		bits[j] |= bitSet.bits[j];
    	}
    }

    public void xor(BitSet bitSet) {
    	for(int j = Math.min(bits.length,bitSet.bits.length);j-->0;){
    		bits[j] ^= bitSet.bits[j];
    	}
    }

    /**
     * Words bitSet lacks count as zero.
     */
    public void sub(BitSet bitSet) {
    	for(int j = Math.min(bits.length,bitSet.bits.length);j-->0;){
    		// Equals bits[j] & ~bitSet.bits[j]: 1100 minus 1010 gives 0100.
    		bits[j] = (bits[j] ^ bitSet.bits[j]) & bits[j];
    	}
    }

    public int hashCode() {
	long h = 1234;

	for(int j = bits.length; --j>=0;){
            // Word j is weighted by j, so trailing zero words add nothing and equal sets with
            // arrays of different length hash alike; word 0 never affects the hash.
            h ^= bits[j] * j;
        }
	return (int) (h>>32 ^ h);
    }

    public int size() {
    	return size;
    }

    public boolean equals(Object object){
      if ((object == null) || !(object instanceof BitSet))
	  	return false;

	  BitSet bitSet = (BitSet)object;

      // The arrays may differ in length, and the longer one's extra words must all be zero; size
      // is not compared.
      int len = Math.min(bits.length,bitSet.bits.length);
	  for(int j=len; j-->0;) {
        if (bits[j] != bitSet.bits[j]) {
	  		return false;
		}
      }
	  if (bits.length > len) {
        for(int j=bits.length;j-->len;) {
          if (bits[j] != 0) {
	     	return false;
		  }
		}
      } else if (bitSet.bits.length > len) {
        for(int j=bitSet.bits.length;j-->len;) {
          if (bitSet.bits[j] != 0) {
	     	return false;
	      }
	    }
      }

	  return true;
	}

    public Object clone() {
	try {
	    BitSet bitSet = (BitSet) super.clone();
	    bitSet.bits = new long[bits.length];
	    System.arraycopy(bits, 0, bitSet.bits, 0, bits.length);
	    return bitSet;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

	public boolean isEmpty() {
       for(int i = 0;i < bits.length; i++) {
	     if (bits[i] != 0) {
	      return false;
	   	 }
	   }
	   return true;
    }
    
    public String toString(){
       String result = "";
       // Tests every bit the array can hold, giving for example {1, 5}.
       for(int i = 0; i < (bits.length << BITS); i++) {
	     if (get(i)) {
	       if (result.length() > 0) {
	       	 result = result + ", ";
	       }
	       result += i;
	    }
	   }
	   return "{" + result + "}";	
	}
}
