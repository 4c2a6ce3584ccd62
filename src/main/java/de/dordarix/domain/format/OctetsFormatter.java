/*
 * Renders bytes as upper-case two-digit hex octets joined by single blanks and parses such text
 * back. Parsing accepts any whitespace between octets and either letter case.
 */
package de.dordarix.domain.format;

import de.dordarix.domain.converter.ConverterException;

/**
 * Writes bytes as hex octets separated by blanks ("01 0A FF") and reads them back.
 */
public class OctetsFormatter {

    public String convert(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF stops negative bytes from being sign-extended, so (byte) -1 prints
            // as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public byte[] reconvert(String text) throws ConverterException {
        final String trimmed = text.trim();
        // Blank or empty text gives an empty array, which is what convert produces from no bytes.
        if (trimmed.isEmpty()) {
            return new byte[0];
        }
        final String[] octets = trimmed.split("\\s+");
        final byte[] bytes = new byte[octets.length];
        for (int i = 0; i < octets.length; i++) {
            // Each token must be exactly two hex digits, so "1" or "0A1" is rejected.
            if (!octets[i].matches("[0-9A-Fa-f]{2}")) {
                throw new ConverterException(String.format("i18n|converter.octets|%s", text));
            }
            bytes[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        return bytes;
    }
}
