/*
 * Decodes and encodes length-limited device text in UTF-8 or US-ASCII. It throws a
 * ConverterException when the text is too long or cannot be represented in the chosen charset.
 */
package de.dordarix.domain.datatype;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.value.ValueConverter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * IODD StringT: at most {@code fixedLength} bytes of text; trailing NUL padding is dropped.
 */
public class StringDatatype implements ValueConverter {

    public enum Encoding {
        UTF8(StandardCharsets.UTF_8),
        US_ASCII(StandardCharsets.US_ASCII);

        private final Charset charset;

        Encoding(Charset charset) {
            this.charset = charset;
        }
    }

    private final int fixedLength;
    private final Encoding encoding;

    public StringDatatype(int fixedLength, Encoding encoding) {
        this.fixedLength = fixedLength;
        this.encoding = encoding;
    }

    @Override
    public String convert(byte[] bytes) throws ConverterException {
        // Trailing zero bytes are dropped before the length check, so "AB" followed by 30 NUL
        // bytes, with fixedLength 2, counts down from 32 to 2 and decodes to "AB".
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        if (length > fixedLength) {
            throw new ConverterException(String.format("i18n|converter.length|%d", fixedLength));
        }
        try {
            // A fresh decoder set to REPORT makes malformed or unmappable bytes throw instead of
            // being replaced by substitution characters.
            return encoding.charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 0, length)).toString();
        } catch (CharacterCodingException e) {
            throw new ConverterException("i18n|converter.string", e);
        }
    }

    @Override
    public byte[] reconvert(String text) throws ConverterException {
        // This check comes first because String.getBytes would quietly replace unencodable
        // characters, such as "é" in US-ASCII.
        if (!encoding.charset.newEncoder().canEncode(text)) {
            throw new ConverterException("i18n|converter.string");
        }
        final byte[] bytes = text.getBytes(encoding.charset);
        // The limit counts encoded bytes, not characters: in UTF-8 with fixedLength 2, "é" (two
        // bytes) fits but "éa" (three bytes) fails, and no padding is added.
        if (bytes.length > fixedLength) {
            throw new ConverterException(String.format("i18n|converter.length|%d", fixedLength));
        }
        return bytes;
    }
}
