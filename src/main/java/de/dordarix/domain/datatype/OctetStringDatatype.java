/*
 * Shows a byte string as blank-separated hex octets and parses such text back. In both directions
 * it rejects arrays longer than the fixed length, and shorter ones, including empty, pass
 * unchanged.
 */
package de.dordarix.domain.datatype;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.value.ValueConverter;

/**
 * IODD OctetStringT (and whole records): at most {@code fixedLength} bytes, shown as hex octets.
 */
public class OctetStringDatatype implements ValueConverter {

    private final int fixedLength;
    private final OctetsFormatter formatter = new OctetsFormatter();

    public OctetStringDatatype(int fixedLength) {
        this.fixedLength = fixedLength;
    }

    @Override
    public String convert(byte[] bytes) throws ConverterException {
        return formatter.convert(check(bytes));
    }

    @Override
    public byte[] reconvert(String text) throws ConverterException {
        // The length check runs after parsing, so "01 02 03" with a fixed length of 2 parses to
        // three bytes and then fails.
        return check(formatter.reconvert(text));
    }

    private byte[] check(byte[] bytes) throws ConverterException {
        if (bytes.length > fixedLength) {
            throw new ConverterException(String.format("i18n|converter.length|%d", fixedLength));
        }
        return bytes;
    }
}
