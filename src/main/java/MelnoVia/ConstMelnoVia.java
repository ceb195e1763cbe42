package MelnoVia;

import Graph.ConstGraph;

public interface ConstMelnoVia extends ConstGraph {

/**
 * Edge formats are distinct bits, so one edge can carry several at once.
 */
final  int SingleDataEdge = 0x1;
final  int DoubleDataEdge = 0x2;
final  int StackEdge = 0x8;
final  int OrderEdge = 0x10;
final  int LocalMemoryEdge = 0x20;
final  int GlobalMemoryEdge = 0x40;

  final  int MultyEdgeFormat = 0x80;

  // Destination format
  // Is dest a single or a double stack word for getstatic|load?
  final  int NoDestFormat = 0;
  /**
   * Values equal the stack words written: 1 for int or reference, 2 for long or double.
   */
  final  int SingleDestFormat = 1;
  final  int DoubleDestFormat = 2;
  
  final  int NoDestType = 0;
  final  int StackDestType = 1;
  final  int LocalDestType = 2;
  final  int DynamicGlobalDestType = 3;
  final  int StaticGlobalDestType = 4;
  final  int ArrayDestType = 5;

  // special for CmdNode
  final  int NoDest = -1;

}
