/*
 * Checks how the numeric, string and boolean datatypes and the octets formatter turn bytes into
 * text (convert) and text back into bytes (reconvert), throwing ConverterException on input that
 * does not fit. It also checks how a ValueSlot keeps text, bytes and a converter error together.
 */
package de.dordarix.domain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.datatype.BooleanDatatype;
import de.dordarix.domain.datatype.NumericDatatype;
import de.dordarix.domain.datatype.StringDatatype;
import de.dordarix.domain.format.NumericFormatter;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.value.ValueSlot;
import java.math.BigDecimal;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DatatypeAndSlotTest {

    @Test
    void numbersConvertWithSignAndRange() throws ConverterException {
        // Signed 8-bit integer limited to -2..2, with the value 2 shown by the name Max instead of
        // its digits.
        final NumericDatatype int8 = new NumericDatatype(NumericDatatype.Kind.INTEGER, 8, BigDecimal.valueOf(-2), BigDecimal.valueOf(2),
            Map.of("2", "Max"));
        // 0xFE is -2 in two's complement.
        assertEquals("-2", int8.convert(new byte[] { (byte) 0xFE }));
        assertEquals("Max", int8.convert(new byte[] { 2 }));
        assertArrayEquals(new byte[] { 2 }, int8.reconvert("Max"));
        assertArrayEquals(new byte[] { (byte) 0xFF }, int8.reconvert("-1"));
        // 3 lies above the upper bound, 1.5 is no integer, and two bytes are too many for an 8-bit
        // value.
        assertThrows(ConverterException.class, () -> int8.reconvert("3"));
        assertThrows(ConverterException.class, () -> int8.reconvert("1.5"));
        assertThrows(ConverterException.class, () -> int8.convert(new byte[] { 1, 2 }));
        final NumericDatatype uint16 = new NumericDatatype(NumericDatatype.Kind.UINTEGER, 16);
        // Unsigned, so 0xFFFF reads as 65535; 65536 would need a seventeenth bit.
        assertEquals("65535", uint16.convert(new byte[] { (byte) 0xFF, (byte) 0xFF }));
        assertThrows(ConverterException.class, () -> uint16.reconvert("65536"));
        assertThrows(ConverterException.class, () -> uint16.reconvert("abc"));
        // The bytes 3F C0 00 00 are 1.5 as a big-endian IEEE 754 single.
        assertEquals("1.5", new NumericDatatype(NumericDatatype.Kind.FLOAT32, 32).convert(new byte[] { 0x3F, (byte) 0xC0, 0, 0 }));
        // With one fraction digit, the trailing zero of 2.30 is dropped.
        assertEquals("2.3", NumericFormatter.getDecimalFormatter(1).format(new BigDecimal("2.30")));
    }

    @Test
    void textsBooleansAndOctetsConvert() throws ConverterException {
        final StringDatatype string = new StringDatatype(4, StringDatatype.Encoding.UTF8);
        // Zero bytes after the text are dropped from the result.
        assertEquals("HW1", string.convert(new byte[] { 'H', 'W', '1', 0, 0, 0 }));
        // 0xC3 alone is an incomplete UTF-8 sequence; five characters exceed the length of 4.
        assertThrows(ConverterException.class, () -> string.convert(new byte[] { (byte) 0xC3 }));
        assertThrows(ConverterException.class, () -> string.reconvert("12345"));
        assertEquals("true", new BooleanDatatype().convert(new byte[] { 1 }));
        assertThrows(ConverterException.class, () -> new BooleanDatatype().reconvert("yes"));
        final OctetsFormatter octets = new OctetsFormatter();
        // Each byte is written as two upper-case hex digits, separated by spaces, and reads back
        // to the same array; G is no hex digit.
        assertEquals("00 0A FF", octets.convert(new byte[] { 0, 10, (byte) 0xFF }));
        assertArrayEquals(new byte[] { 0, 10, (byte) 0xFF }, octets.reconvert(octets.convert(new byte[] { 0, 10, (byte) 0xFF })));
        assertThrows(ConverterException.class, () -> octets.reconvert("0G"));
    }

    @Test
    void slotKeepsConverterErrorsAndIrrelevantBytes() {
        final ValueSlot slot = new ValueSlot(new DataItem(0, 0, 8), new NumericDatatype(NumericDatatype.Kind.UINTEGER, 8));
        // 300 exceeds 255, so the text is kept as the value, the error is held in the property and
        // the bytes stay empty.
        slot.setValue("300");
        assertNotNull(slot.converterExceptionProperty().get());
        assertEquals("300", slot.getValue());
        assertEquals(0, slot.getBytes().length);
        slot.setValue("7");
        assertArrayEquals(new byte[] { 7 }, slot.getBytes());
        // Irrelevant bytes mark the slot irrelevant and still show as text.
        slot.setIrrelevantBytes(new byte[] { 8 });
        assertTrue(slot.isIrrelevant());
        assertEquals("8", slot.getValue());
        slot.setValue("");
        assertEquals(0, slot.getBytes().length);
    }
}
