package de.dordarix.iolink.comm;

/**
 * SystemCommands, written to the ISDU index 0x0002.
 */
public enum IsduCommand {
    PARAM_DOWNLOAD_START((byte) 0x03),
    PARAM_DOWNLOAD_END((byte) 0x04),
    PARAM_DOWNLOAD_STORE((byte) 0x05),
    /**
     * Profile command: the device enters its boot mode (firmware update profile).
     */
    BM_ENTER((byte) 0x4E),
    /**
     * Profile command: the device activates the uploaded firmware and leaves its boot mode.
     */
    BM_ACTIVATE((byte) 0x4F),
    DEVICE_RESET((byte) 0x80);

    public static final int INDEX = 0x0002;

    private final byte code;

    IsduCommand(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
