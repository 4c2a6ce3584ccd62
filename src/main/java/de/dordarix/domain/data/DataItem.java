package de.dordarix.domain.data;

import java.util.Objects;

/**
 * The bytes of one item: a whole variable or process data, or one subitem of a {@link RecordItem}
 * at a bit offset and bit length within it.
 */
public class DataItem {

    private final int subindex;
    private final int bitOffset;
    private final int bitLength;
    private byte[] bytes = new byte[0];

    /**
     * @param subindex  the subindex, 0 for a whole item.
     * @param bitOffset the offset of the lowest bit within the record (IODD bitOffset).
     * @param bitLength the length in bits.
     */
    public DataItem(int subindex, int bitOffset, int bitLength) {
        this.subindex = subindex;
        this.bitOffset = bitOffset;
        this.bitLength = bitLength;
    }

    public int getSubindex() {
        return subindex;
    }

    public int getBitOffset() {
        return bitOffset;
    }

    public int getBitLength() {
        return bitLength;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public void setBytes(byte[] bytes) {
        this.bytes = Objects.requireNonNull(bytes).clone();
    }

    /**
     * Subindex 0 (or this item's own subindex) addresses the whole item.
     */
    public void setBytes(int subindex, byte[] bytes) {
        if (subindex != 0 && subindex != this.subindex) {
            throw new IllegalArgumentException("subindex " + subindex);
        }
        setBytes(bytes);
    }

    /**
     * @return the full byte image of the item.
     */
    public byte[] getCompositeBytes() {
        return getBytes();
    }

    /**
     * @return a detached deep copy.
     */
    public DataItem takeCopy() {
        final DataItem copy = new DataItem(subindex, bitOffset, bitLength);
        copy.bytes = bytes.clone();
        return copy;
    }

    /**
     * Implemented by everything that holds a value.
     */
    public interface Mixin {

        /**
         * Empties the bytes.
         */
        void clear();

        /**
         * Marks the value stale until new bytes or an error arrive.
         */
        void irrelevant();
    }
}
