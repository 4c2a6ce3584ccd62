package de.dordarix.domain.value;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.datatype.NumericDatatype;
import java.util.Optional;

/**
 * Converts the bytes of a value to its text and back.
 */
public interface ValueConverter {

    String convert(byte[] bytes) throws ConverterException;

    byte[] reconvert(String text) throws ConverterException;

    /**
     * Implemented by everything that has a converter.
     */
    interface Mixin {

        ValueConverter getValueConverter();

        default Optional<NumericDatatype> getNumericDatatype() {
            return Optional.of(getValueConverter()).filter(NumericDatatype.class::isInstance).map(NumericDatatype.class::cast);
        }

        default boolean hasNumericDatatype() {
            return getNumericDatatype().isPresent();
        }
    }
}
