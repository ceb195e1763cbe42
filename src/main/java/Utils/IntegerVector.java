/*
 * Holds ints in a raw Vector as boxed Integer objects, with unboxing access and a
 * duplicate-skipping add.
 */
package Utils;

import java.util.Vector;

public class IntegerVector extends Vector {
    public void add(int value)
    {
        addElement(new Integer(value));
    }

    public int getInt(int index) {
        return ((Integer)elementAt(index)).intValue();
    }

    /**
     * Linear scan; the value is only appended when no equal element exists.
     */
    public void chackedAdd(int value) {
        for (int j = 0; j < size(); j++)
            if (getInt(j) == value)
                return;
        add(value);
    }
}
