package de.dordarix.iolink;

/**
 * Operation mode of the master's IO-Link port.
 */
public enum Mode {
    /**
     * The port is switched off.
     */
    INACTIVE((byte) 0x00),
    /**
     * The port starts IO-Link communication with any device and goes on to OPERATE.
     */
    AUTO((byte) 0x01);

    private final byte code;

    Mode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
