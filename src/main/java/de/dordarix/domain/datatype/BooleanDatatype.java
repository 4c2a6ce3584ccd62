/*
 * Converts a one-byte boolean between its byte and the texts "true" and "false". Reading treats
 * any nonzero byte as true, and writing emits 0xFF or 0x00.
 */
package de.dordarix.domain.datatype;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.value.ValueConverter;

/**
 * IODD BooleanT: "false" is all bits zero, "true" is written as 0xFF (one bit inside a record).
 */
public class BooleanDatatype implements ValueConverter {

    @Override
    public String convert(byte[] bytes) throws ConverterException {
        // Any other length, including an empty array, is rejected, and the message carries the
        // expected length 1.
        if (bytes.length != 1) {
            throw new ConverterException(String.format("i18n|converter.length|%d", 1));
        }
        return bytes[0] == 0 ? "false" : "true";
    }

    @Override
    public byte[] reconvert(String text) throws ConverterException {
        // Trimming and lower-casing make " TRUE " and "False" acceptable, while anything else
        // fails.
        switch (text.trim().toLowerCase()) {
        case "true":
            return new byte[] { (byte) 0xFF };
        case "false":
            return new byte[] { 0 };
        default:
            throw new ConverterException(String.format("i18n|converter.boolean|%s", text));
        }
    }
}
