/*
 * Stores several fixed-length bit sets, nSets of them with nBits bits each, packed one after
 * another into a single BitSet. Each set starts on a 64-bit word boundary, so whole sets can be
 * filled, cleared or copied out word by word through the BitSet's bits array. Single-bit access
 * goes through a bounds check. The and, or, xor, sub, copy, equals and hashCode methods work on
 * the whole packed BitSet at once.
 */
package Utils;

public final class BitSetVector implements Cloneable {
    private int nSets;
    private int nBits;
    /**
     * Bits reserved per set: nBits rounded up to a multiple of 64, so every set occupies nOffset
     * >> 6 whole words.
     */
    private int nOffset;
    BitSet bitSet;

    public BitSetVector(int nSets, int nBits) {
        // Rounds up to the next multiple of 64; for example, nBits = 70 gives (133 >> 6) << 6 =
        // 128, that is, two words per set.
        nOffset = (nBits + 63) >> 6 << 6;
        this.nSets = nSets;
        this.nBits = nBits;
        bitSet = new BitSet(nSets * nOffset);
    }

    private void check(int nSet, int nBit) {
        if (nSet >= nSets || nSet < 0 || nBit >= nBits || nBit < 0)
            throw new RuntimeException("Index out of bounds. Set " + nSet + ", bit " + nBit);
    }

    public boolean get(int nSet, int nBit) {
        check(nSet, nBit);
        // A set's bits start at nSet * nOffset; with nOffset = 128, set 2 bit 5 maps to position
        // 261.
        return bitSet.get(nSet * nOffset + nBit);
    }
    /**
     * Copies the set's words straight out of the backing array, starting at word nSet * (nOffset
     * >> 6) and taking as many words as the new BitSet's array holds; check is not called here.
     */
    public BitSet get(int nSet) {
        BitSet bs = new BitSet(nBits);
        System.arraycopy(bitSet.bits, nSet * (nOffset >> 6),
                         bs.bits, 0, bs.bits.length);
        return bs;
    }

    public void set(int nSet, int nBit) {
        check(nSet, nBit);
        bitSet.set(nSet * nOffset + nBit);
    }

    public void set(int nSet) {
        int offset = nSet * (nOffset >> 6);
        // Number of valid bits in the set's last word; 0 means nBits fills its words exactly.
        int last_size = nBits % 64;

        if (last_size == 0) {
            for (int i = 0; i < nOffset >> 6; i++)
                bitSet.bits[offset + i] = ~0;
        } else {
            // For nBits = 70 there are two words: word 0 gets all ones and word 1 (last) gets the
            // low 6 bits, which is 63. The padding bits above nBits stay clear, as they are after
            // single-bit set calls.
            int last = (nOffset >> 6) - 1;

            for (int i = 0; i < last; i++)
                bitSet.bits[offset + i] = ~0;
            long last_value = 0;
            for (int i = 0; i < last_size; i++)
                last_value = (last_value << 1) + 1;
            bitSet.bits[offset + last] = last_value;
        }
    }

    public void clear(int nSet, int nBit) {
        check(nSet, nBit);
        bitSet.clear(nSet * nOffset + nBit);
    }

    public void clear(int nSet) {
        // Zeroes every word of the set, padding included.
        for (int i = 0, offset = nSet * (nOffset >> 6); i < (nOffset >> 6); i++, offset++)
            bitSet.bits[offset] = 0;
    }

    public void copy(BitSetVector source) {
        // Works position by position on the packed bits, so it applies to every set at once;
        // positions only line up when both vectors have the same nSets and nBits.
        bitSet.copy(source.bitSet);
    }

    public void and(BitSetVector bsv) {
        bitSet.and(bsv.bitSet);
    }

    public void or(BitSetVector bsv) {
        bitSet.or(bsv.bitSet);
    }

    public void xor(BitSetVector bsv) {
        bitSet.xor(bsv.bitSet);
    }

    public void sub(BitSetVector bsv) {
        bitSet.sub(bsv.bitSet);
    }

    public int hashCode() {
        return bitSet.hashCode();
    }

    public Object clone() {
        try {
            BitSetVector bitSetVector = (BitSetVector)super.clone();
            // super.clone copies the size fields, and the BitSet reference is then replaced by its
            // own clone so the two vectors do not share storage.
            bitSetVector.bitSet = (BitSet)bitSet.clone();
            return bitSetVector;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public boolean equals(Object bsVector) {
        if (bsVector == null || !(bsVector instanceof BitSetVector))
            return false;
        // Only the packed bits are compared; nSets and nBits are not.
        return bitSet.equals(((BitSetVector)bsVector).bitSet);
    }

    public boolean isEmpty() {
        return bitSet.isEmpty();
    }

    /**
     * Writes one line per set listing the indices of its set bits, for example "{1, 4}" followed
     * by "\n\r"; an empty set gives "{}".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < nSets; j++) {
            boolean needSeparator = false;
            buffer.append('{');
            for (int i = 0; i < nBits; i++) {
                if (get(j, i)) {
                    if (needSeparator) buffer.append(", ");
                    else needSeparator = true;
                    buffer.append(i);
                }
            }
            buffer.append('}');
            buffer.append("\n\r");
        }
        return buffer.toString();
    }
}
