/*
 * Records one array access, a read when bRead is true and a write otherwise, together with its
 * offset, and renders it as text such as "read at offset" followed by the offset.
 */
package Optimizations;

class AAccessAtom {
  boolean bRead;
  Triple  tOffset;
  //-----------------------------------------------------------------------------------
  public AAccessAtom(boolean bRead, Triple tOffset){
    this.bRead   = bRead;
    this.tOffset = tOffset;
  }
  //-----------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------
  public String toString(){
    StringBuffer sb = new StringBuffer();
    if (bRead) sb.append("read");
    else       sb.append("write");
    sb.append(" at offset " + tOffset);
    return sb.toString();
  }
} /* class AAccessAtom */
