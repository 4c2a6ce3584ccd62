package de.dordarix.domain.format;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats decimal numbers with a fixed number of fraction digits, e.g. 2.3 with one digit gives
 * "2.3".
 */
public class NumericFormatter {

    private final int fractionDigits;

    private NumericFormatter(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    public static NumericFormatter getDecimalFormatter(int fractionDigits) {
        return new NumericFormatter(fractionDigits);
    }

    public String format(BigDecimal value) {
        return value.setScale(fractionDigits, RoundingMode.HALF_UP).toPlainString();
    }
}
