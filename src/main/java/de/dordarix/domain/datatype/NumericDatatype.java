package de.dordarix.domain.datatype;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.value.ValueConverter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * IODD UIntegerT, IntegerT and Float32T: big-endian, {@code (bitLength + 7) / 8} bytes, shown as a
 * decimal number, or as the name of its single value when it has one. Writing takes a number or a
 * single value name and checks the type's limits and the optional value range.
 */
public class NumericDatatype implements ValueConverter {

    public enum Kind {
        UINTEGER,
        INTEGER,
        FLOAT32
    }

    private final Kind kind;
    private final int bitLength;
    private final BigDecimal min;
    private final BigDecimal max;
    private final Map<String, String> singleValues;

    public NumericDatatype(Kind kind, int bitLength) {
        this(kind, bitLength, null, null, Map.of());
    }

    /**
     * @param min the lower bound of the value range, or null for the type's own limit.
     * @param max the upper bound of the value range, or null for the type's own limit.
     * @param singleValues the names of single values by their number text (e.g. "1"), in IODD order.
     */
    public NumericDatatype(Kind kind, int bitLength, BigDecimal min, BigDecimal max, Map<String, String> singleValues) {
        this.kind = Objects.requireNonNull(kind);
        this.bitLength = kind == Kind.FLOAT32 ? 32 : bitLength;
        this.min = Optional.ofNullable(min).orElseGet(() -> limit(false));
        this.max = Optional.ofNullable(max).orElseGet(() -> limit(true));
        this.singleValues = new LinkedHashMap<>(singleValues);
    }

    public int getBitLength() {
        return bitLength;
    }

    public BigDecimal getMax() {
        return max;
    }

    /**
     * @return the single value names in IODD order; each is accepted by {@link #reconvert(String)}.
     */
    public List<String> getSingleValueTexts() {
        return new ArrayList<>(singleValues.values());
    }

    @Override
    public String convert(byte[] bytes) throws ConverterException {
        if (bytes.length != (bitLength + 7) / 8) {
            throw new ConverterException(String.format("i18n|converter.length|%d", (bitLength + 7) / 8));
        }
        final String text;
        if (kind == Kind.FLOAT32) {
            text = Float.toString(ByteBuffer.wrap(bytes).getFloat());
        } else {
            BigInteger value = new BigInteger(1, bytes);
            if (kind == Kind.INTEGER && value.testBit(bitLength - 1)) {
                value = value.subtract(BigInteger.ONE.shiftLeft(bitLength));
            }
            text = value.toString();
        }
        return singleValues.getOrDefault(text, text);
    }

    @Override
    public byte[] reconvert(String text) throws ConverterException {
        final String number = singleValues.entrySet().stream().filter(it -> it.getValue().equals(text))
            .map(Map.Entry::getKey).findFirst().orElse(text);
        final BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            throw new ConverterException(String.format("i18n|converter.number|%s", text), e);
        }
        if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
            throw new ConverterException(String.format("i18n|converter.range|%s|%s", min, max));
        }
        if (kind == Kind.FLOAT32) {
            return ByteBuffer.allocate(Float.BYTES).putFloat(value.floatValue()).array();
        }
        final BigInteger integer;
        try {
            integer = value.toBigIntegerExact();
        } catch (ArithmeticException e) {
            throw new ConverterException(String.format("i18n|converter.number|%s", text), e);
        }
        final int length = (bitLength + 7) / 8;
        final byte[] raw = integer.toByteArray();
        final byte[] out = new byte[length];
        if (integer.signum() < 0) {
            Arrays.fill(out, (byte) 0xFF);
        }
        final int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        if (bitLength % 8 != 0) {
            out[0] &= (1 << (bitLength % 8)) - 1;
        }
        return out;
    }

    private BigDecimal limit(boolean upper) {
        switch (kind) {
        case FLOAT32:
            return BigDecimal.valueOf(upper ? Float.MAX_VALUE : -Float.MAX_VALUE);
        case INTEGER:
            final BigInteger half = BigInteger.ONE.shiftLeft(bitLength - 1);
            return new BigDecimal(upper ? half.subtract(BigInteger.ONE) : half.negate());
        default:
            return new BigDecimal(upper ? BigInteger.ONE.shiftLeft(bitLength).subtract(BigInteger.ONE) : BigInteger.ZERO);
        }
    }
}
