package Opcode;

/**Class for one instruction*/
class  OpcodeType
{    /**Control*/

    int 	Control;
    /**GPresent*/

    int 	GPresent;
    /**Value for size*/

    int 	Size;
    /**Action*/

    int 	Action;
    /**Set of values for operands (input)*/

    int 	InFormat[];
    /**Set of values for operands (output)*/

    int 	OutFormat[];
    /**Name for instruction*/

    String 	Mnemonic;

    /**
     *  @return The string representation of the type.
     */
    public String toString() {
        // Needs InFormat and OutFormat non-null, which the no-arg constructor leaves unset. Arrays
        // print by identity, followed by their length.
        return (super.toString()
                + "\n" + "Control=" + Control
                + "\n" + "GPresent=" + GPresent
                + "\n" + "Size=" + Size
                + "\n" + "Action=" + Action
                + "\n" + "Informat=" + InFormat + " ." + InFormat.length
                + "\n" + "OutFormat=" + OutFormat + " ." + OutFormat.length
                + "\n" + Mnemonic);
    }


    /**Constructor for full instruction*/

    OpcodeType
    ( int Control
    , int GPresent
    , int Size
    , int Action
    , int[] InFormat
    , int[] OutFormat
    , String Mnemonic )
    {this.Control      = Control    ;
        this.GPresent     = GPresent   ;
        this.Size         = Size       ;
        this.Action       = Action     ;
        // The arrays are kept as passed, not copied, so later changes by the caller show through.
        this.InFormat     = InFormat   ;
        this.OutFormat    = OutFormat  ;
        this.Mnemonic      = Mnemonic  ;
    }

    OpcodeType(){}

}
