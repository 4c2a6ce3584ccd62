package de.dordarix.domain.data;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An item made of subitems, each placed at its bit offset counted from the lowest bit of the last
 * byte (IODD RecordT). A variable without subitems is a record with none; subindex 0 is the
 * whole record.
 */
public class RecordItem extends DataItem {

    private final List<DataItem> subitems;

    public RecordItem(int bitLength, List<DataItem> subitems) {
        super(0, 0, bitLength);
        this.subitems = new ArrayList<>(subitems);
    }

    public Optional<DataItem> getSubitem(int subindex) {
        if (subindex == 0) {
            return Optional.of(this);
        }
        return subitems.stream().filter(it -> it.getSubindex() == subindex).findFirst();
    }

    /**
     * Sets the whole record and splits it into the subitems.
     */
    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        final BigInteger whole = new BigInteger(1, bytes);
        for (DataItem item : subitems) {
            final BigInteger bits = whole.shiftRight(item.getBitOffset()).and(mask(item.getBitLength()));
            item.setBytes(toBytes(bits, (item.getBitLength() + 7) / 8));
        }
    }

    @Override
    public void setBytes(int subindex, byte[] bytes) {
        if (subindex == 0) {
            setBytes(bytes);
        } else {
            getSubitem(subindex).orElseThrow(() -> new IllegalArgumentException("subindex " + subindex)).setBytes(bytes);
        }
    }

    /**
     * @return the record bytes with every non-empty subitem put in at its bit offset.
     */
    @Override
    public byte[] getCompositeBytes() {
        if (subitems.isEmpty()) {
            return getBytes();
        }
        BigInteger whole = new BigInteger(1, getBytes());
        for (DataItem item : subitems) {
            final byte[] bytes = item.getBytes();
            if (bytes.length == 0) {
                continue;
            }
            final BigInteger mask = mask(item.getBitLength());
            whole = whole.andNot(mask.shiftLeft(item.getBitOffset()))
                .or(new BigInteger(1, bytes).and(mask).shiftLeft(item.getBitOffset()));
        }
        return toBytes(whole, (getBitLength() + 7) / 8);
    }

    @Override
    public RecordItem takeCopy() {
        final List<DataItem> copies = new ArrayList<>();
        subitems.forEach(it -> copies.add(it.takeCopy()));
        final RecordItem copy = new RecordItem(getBitLength(), copies);
        copy.setRawBytes(getBytes());
        return copy;
    }

    private void setRawBytes(byte[] bytes) {
        super.setBytes(Objects.requireNonNull(bytes));
    }

    private static BigInteger mask(int bitLength) {
        return BigInteger.ONE.shiftLeft(bitLength).subtract(BigInteger.ONE);
    }

    private static byte[] toBytes(BigInteger value, int length) {
        final byte[] raw = value.toByteArray();
        final byte[] out = new byte[length];
        final int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }
}
