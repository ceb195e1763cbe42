/*
 * Represents a tableswitch or lookupswitch node whose operands sit in one int array. For
 * tableswitch the array holds the default target, low, high and one target per case; for
 * lookupswitch it holds the default target, the pair count and then key-target pairs. getLabels
 * and setLabels convert between this array and a label array whose slot 0 is the default.
 * shiftLabels and replaceLabel edit targets in place, and genCode turns label numbers into jas
 * labels.
 */
package MelnoVia;

import Graph.Node;

import Utils.CodeUtils;

import classfile.jas.CodeAttr;
import classfile.jas.Label;
import classfile.jas.LookupswitchInsn;
import classfile.jas.TableswitchInsn;

import com.sun.javawand.classfile.ClassFile;

public class CmdnNode extends CmdNode implements ConstMelnoVia { 
  public int[] add_opcode;

  public Node copy() {
      // The operand array is copied so that the copy's labels can change without touching the
      // original's.
      CmdnNode result = (CmdnNode)super.copy();
      result.add_opcode = new int[add_opcode.length];
      for (int i=0;i<add_opcode.length;i++)
          result.add_opcode[i] = add_opcode[i];
      return result;
  }

  public final int getDestType(){return NoDestType;}

  CmdnNode(int p_opcode,int[] p_add_opcode) {
    super(p_opcode);
    // Copied so that later edits to the caller's array do not reach the node.
    add_opcode = new int[p_add_opcode.length];
    for (int i=0;i<p_add_opcode.length;i++)
      add_opcode[i] = p_add_opcode[i];
  }

  public void shiftLabels(int shift) {
      // Adds shift to every target, including the default; for example, shift 10 turns default 4
      // with targets 5 and 6 into 14, 15 and 16.
      int[] labels = getLabels();
      for (int i=labels.length-1;i>=0;i--)
          labels[i]+=shift;
      setLabels(labels);
  }

  public int[] getLabels() {
      int[] labels = null;
      switch(opcode) {
      case 170: // tableswitch
          // The three header words drop out and slot 0 is added, so low 1 and high 3 with three
          // targets (length 6) give four labels: the default, then add_opcode[3..5] in slots 1 to
          // 3.
          labels = new int[add_opcode.length - 2];
          for (int i=3;i<add_opcode.length;i++)
              labels[i-2] = add_opcode[i];
          break;
      case 171: // lookupswitch
          // Two pairs (length 6) give three labels: the default, then the targets at add_opcode[3]
          // and add_opcode[5]; keys are skipped.
          labels = new int[add_opcode.length/2];
          for (int i=2;i<add_opcode.length;i+=2)
              labels[i/2] = add_opcode[i+1];
          break;
      }
      labels[0] = add_opcode[0];
      return labels;
  }

  public void setLabels(int[] labels) {
      switch(opcode) {
      case 170: // tableswitch
          // The length must match what getLabels returns, so each label maps back onto exactly one
          // target.
          if (labels.length!=add_opcode.length - 2)
              throw new RuntimeException(toString(ConstLabel)+"\n"+
                                         "labels.length("+labels.length+") != "+
                                         "add_opcode.length("+add_opcode.length+") - 2");
          for (int i=3;i<add_opcode.length;i++)
              add_opcode[i] = labels[i-2];
          break;
      case 171: // lookupswitch
          if (labels.length!=add_opcode.length/2)
              throw new RuntimeException(toString(ConstLabel)+"\n"+
                                         "labels.length("+labels.length+") != "+
                                         "add_opcode.length("+add_opcode.length+") / 2");
          for (int i=2;i<add_opcode.length;i+=2)
              add_opcode[i+1] = labels[i/2];
          break;
      }
      add_opcode[0] = labels[0];
  }

  public void replaceLabel(int nOld,int nNew) {
      switch(opcode) {
      case 170: // tableswitch
          // Every case target equal to nOld is rewritten; case values and lookupswitch keys stay
          // unchanged.
          for (int i=3;i<add_opcode.length;i++)
              if (add_opcode[i]==nOld)
                  add_opcode[i] = nNew;
          break;
      case 171: // lookupswitch: labels follow their keys
          for (int i=2;i<add_opcode.length;i+=2)
              if (add_opcode[i+1]==nOld)
                  add_opcode[i+1] = nNew;
          break;
      }
  }

  public void genCode(CodeAttr code,ClassFile cf) {
    switch(opcode) {
    case 170: { // tableswitch
      Label defaultlabel=new Label(CodeUtils.getLabel(add_opcode[0]),null);
      int low=add_opcode[1];
      int hi=add_opcode[2];
      // Targets follow the three header words, so there are three fewer labels than operands.
      Label[] labels=new Label[(add_opcode.length-3)];
      for (int i=3;i<add_opcode.length;i++)
	labels[i-3]=new Label(CodeUtils.getLabel(add_opcode[i]),null);
      code.addInsn(new TableswitchInsn(low,hi,defaultlabel,labels));
    }break;
    case 171: { // lookupswitch
      Label defaultlabel=new Label(CodeUtils.getLabel(add_opcode[0]),null);
      // Keys sit at even offsets from 2, with each target right after its key, read as
      // add_opcode[2i+2] and add_opcode[2i+3].
      int n=add_opcode[1];
      Label[] labels=new Label[n];
      int[] switchlabels=new int[n];
      for (int i=0;i<n;i++) {
	switchlabels[i]=add_opcode[2*i+2];
	labels[i]=new Label(CodeUtils.getLabel(add_opcode[2*i+3]),null);
      }
      code.addInsn(new LookupswitchInsn(defaultlabel,switchlabels,labels));
    }break;
    default:break;
    }
  }

  public String toString(int how) {
      switch(how) {
      case ConstLabel: {
          String result=super.toString(how)+"{ //";
          switch(opcode) {
          case 170: { // tableswitch
              int low=add_opcode[1];
              int hi=add_opcode[2];
              result+=""+low+"  to "+hi+"\n";
              // Each target is printed beside its case value, counting up from low.
              for (int i=3;i<add_opcode.length;i++,low++)
                  result+=""+low+": "+add_opcode[i]+";\n";
          }break;
          case 171: { // lookupswitch
              int n=add_opcode[1];
              result+=""+n+"\n";
              for (int i=2;i<add_opcode.length;i+=2)
                  result+=""+add_opcode[i]+": "+add_opcode[i+1]+";\n";
          }break;
          default:break;
          }
          return result+"default: "+add_opcode[0]+" };";
      }
      default:
          return super.toString(how);
      }
  }
}
