package de.dordarix.iodd11.std;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.iolink.Event;

/**
 * One entry of the Detailed Device Status (index 0x0025): EventQualifier and 16-bit event code,
 * 3 bytes. An all-zero or empty entry is {@link Event#EMPTY}.
 */
public class DiagnosisEventDatatype {

    public Event convert(byte[] bytes) throws ConverterException {
        if (bytes.length == 0) {
            return Event.EMPTY;
        }
        if (bytes.length != 3) {
            throw new ConverterException(String.format("i18n|converter.length|%d", 3));
        }
        final Event event = new Event(bytes[0], ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF));
        return event.isEmpty() ? Event.EMPTY : event;
    }
}
