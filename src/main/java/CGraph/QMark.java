/*
 * Records one matched pattern: its marker opcode, both constants, and the pcs of its branch, its
 * goto and the instruction after it.
 */
package CGraph;

class QMark { int opcode,const1,const2,if_index,goto_index,next_index;
              QMark(int opcode,int const1,int const2,
                    int if_index,int goto_index,int next_index)
               { this.opcode  = opcode;
                 this.const1  = const1;
                 this.const2  = const2;
                 this.if_index= if_index;
                 this.goto_index= goto_index;
                 this.next_index= next_index;
               }
            }
