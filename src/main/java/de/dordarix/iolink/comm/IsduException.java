package de.dordarix.iolink.comm;

/**
 * A device refused an ISDU request.
 */
public class IsduException extends Exception {

    private final int errorCode;

    /**
     * @param errorCode the IO-Link ISDU ErrorType: ErrorCode in the high byte, AdditionalCode in
     *                  the low byte, e.g. 0x8011 for an index not available.
     */
    public IsduException(int errorCode) {
        super(String.format("i18n|iolink.isdu.error|0x%04X", errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
