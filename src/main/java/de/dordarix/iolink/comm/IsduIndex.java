package de.dordarix.iolink.comm;

/**
 * ISDU indexes of the IO-Link standard and of the BLOB transfer and firmware update profiles.
 */
public enum IsduIndex {
    PROFILE_CHARACTERISTICS(0x000D),
    PRODUCT_ID(0x0013),
    SERIAL_NUMBER(0x0015),
    HARDWARE_REVISION(0x0016),
    FIRMWARE_REVISION(0x0017),
    DEVICE_STATUS(0x0024),
    DETAILED_STATUS(0x0025),
    /**
     * The BLOB data segments: written one after another, or read until an empty segment comes.
     */
    BLOB_CHANNEL(0x0031),
    /**
     * The BLOB channel in use: positive to write, negative to read, 0 ends the transfer.
     */
    BLOB_ID(0x0032),
    FWUPD_BOOTMODE(0x0033),
    FWUPD_HWID_KEY(0x0034),
    FWUPD_PASSWORD(0x0035);

    private final int value;

    IsduIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
