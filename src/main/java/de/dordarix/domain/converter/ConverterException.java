package de.dordarix.domain.converter;

/**
 * A value cannot be converted between its bytes and its text.
 */
public class ConverterException extends Exception {

    public ConverterException(String message) {
        super(message);
    }

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
