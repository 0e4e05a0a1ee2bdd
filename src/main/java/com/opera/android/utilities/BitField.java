/*
 * Packs a word index and a flag mask into one int, so subclasses only need to read and write whole
 * words by index. isSet and setBits are synchronized so their read-modify-write of a word cannot
 * interleave with each other on the same object.
 */
package com.opera.android.utilities;

public abstract class BitField {
    private final int indexMask;
    private final int indexShift;

    protected abstract int readBits(int index);

    protected abstract void writeBits(int index, int bits);

    public BitField() {
        this.indexMask = -16777216;
        this.indexShift = 24;
    }

    // The top 8 bits select the word, the lower 24 bits are the flags within it.
    private int extractIndex(int bit) {
        return (bit & this.indexMask) >>> this.indexShift;
    }

    /**
     * Clears the top 8 bits and keeps the 24-bit mask, e.g. 0x02000005 yields index 2 and mask 5.
     */
    private int extractValue(int bit) {
        return ((this.indexMask ^ -1) & bit) << 0;
    }

    public synchronized boolean isSet(int bit) {
        boolean result;
        int index = extractIndex(bit);
        int value = extractValue(bit);
        // True only when every bit in the mask is set, not merely any one of them.
        if ((readBits(index) & value) == value) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public synchronized void setBits(int bit) {
        int index = extractIndex(bit);
        writeBits(index, readBits(index) | extractValue(bit));
    }
}
