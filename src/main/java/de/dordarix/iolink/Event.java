package de.dordarix.iolink;

import java.util.Objects;

/**
 * An IO-Link event: the EventQualifier (mode, type, source, instance) and the 16-bit event code.
 */
public class Event {

    public enum Source {
        DEVICE,
        MASTER
    }

    public enum Type {
        NOTIFICATION,
        WARNING,
        ERROR
    }

    public enum Mode {
        SINGLESHOT,
        DISAPPEARS,
        APPEARS
    }

    /**
     * An unused entry: qualifier and code are both zero.
     */
    public static final Event EMPTY = new Event((byte) 0, 0);

    private final byte qualifier;
    private final int code;

    /**
     * @param qualifier the EventQualifier: mode in bits 7-6, type in bits 5-4, source in bit 3.
     * @param code      the event code, 0x0000 to 0xFFFF.
     */
    public Event(byte qualifier, int code) {
        this.qualifier = qualifier;
        this.code = code & 0xFFFF;
    }

    public int getCode() {
        return code;
    }

    public boolean isEmpty() {
        return qualifier == 0 && code == 0;
    }

    /**
     * Codes 0xFF00 to 0xFFFF belong to the port and the master; every other code is the device's.
     */
    public boolean isDeviceSpecific() {
        return !isEmpty() && code < 0xFF00;
    }

    public Source getSource() {
        return (qualifier & 0x08) == 0 ? Source.DEVICE : Source.MASTER;
    }

    /**
     * @return the type, or null for the reserved value 0.
     */
    public Type getType() {
        final int bits = (qualifier >> 4) & 0x03;
        return bits == 0 ? null : Type.values()[bits - 1];
    }

    /**
     * @return the mode, or null for the reserved value 0.
     */
    public Mode getMode() {
        final int bits = (qualifier >> 6) & 0x03;
        return bits == 0 ? null : Mode.values()[bits - 1];
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, code);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Event)) {
            return false;
        }
        final Event other = (Event) obj;
        return qualifier == other.qualifier && code == other.code;
    }

    @Override
    public String toString() {
        return String.format("Event{qualifier=%02X,code=%04X}", qualifier, code);
    }
}
