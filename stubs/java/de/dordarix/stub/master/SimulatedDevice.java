package de.dordarix.stub.master;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Stand-in for the IO-Link device on the simulated master's port: "DX-Sample 100" of "Example Sensor
 * Works" (vendor id 1234, device id 257), which the sample IODD in stubs/data describes. It answers
 * the identification, status and parameter indexes of that IODD, sends temperature and counter as
 * process data in, raises events when the switch point crosses 900 and when the counter is reset,
 * keeps BLOBs on channels 1 (firmware image, in boot mode only) and 2, and takes a firmware update
 * in boot mode behind the password 1234. Reads and writes are checked for index, length, access and
 * range with the IO-Link ISDU ErrorTypes.
 */
class SimulatedDevice {

    /**
     * A refused ISDU request, with its IO-Link ISDU ErrorType.
     */
    static class IsduError extends Exception {

        final int errorType;

        IsduError(int errorType) {
            this.errorType = errorType;
        }
    }

    private static final int INDEX_NOT_AVAILABLE = 0x8011;
    private static final int SUBINDEX_NOT_AVAILABLE = 0x8012;
    private static final int ACCESS_DENIED = 0x8023;
    private static final int OUT_OF_RANGE = 0x8030;
    private static final int LENGTH_OVERRUN = 0x8033;
    private static final int LENGTH_UNDERRUN = 0x8034;
    private static final int FUNCTION_NOT_AVAILABLE = 0x8035;
    private static final int TEMPORARILY_UNAVAILABLE = 0x8036;
    private static final int STARTUP_MILLIS = 1000;
    private static final int SEGMENT = 200;
    private static final byte[] PASSWORD = "1234".getBytes(StandardCharsets.UTF_8);

    private final LongSupplier millis;
    private final Consumer<byte[]> events;
    private long readyAt = 0;
    private long counterBase;
    private byte[] applicationTag = ascii("***");
    private int switchPoint = 500;
    private byte[] configuration = {1, 5, 1};
    private String firmwareRevision = "V1.0.0";
    private boolean unlocked = false;
    private boolean bootMode = false;
    /**
     * BLOB channel (1 firmware image, 2 free data) to its data.
     */
    private final Map<Integer, byte[]> blobs = new HashMap<>();
    /**
     * The transfer going on: n > 0 writes channel n, n < 0 reads channel -n, 0 none.
     */
    private int blobId = 0;
    private ByteArrayOutputStream blobWrite = new ByteArrayOutputStream();
    private int blobReadPos = 0;

    /**
     * @param events takes each raised event as [EventQualifier, code hi, code lo].
     */
    SimulatedDevice(LongSupplier millis, Consumer<byte[]> events) {
        this.millis = millis;
        this.events = events;
        counterBase = millis.getAsLong();
    }

    /**
     * The port starts the device: it is in PREOPERATE for a while, then OPERATE.
     */
    void powerOn() {
        readyAt = millis.getAsLong() + STARTUP_MILLIS;
    }

    boolean isStarting() {
        return millis.getAsLong() < readyAt;
    }

    /**
     * @return PD in: Temperature Integer16 (bit offset 16, 0.1 degC), Counter UInteger16 (bit offset 0).
     */
    byte[] getPdIn() {
        int temperature = temperature();
        int counter = (int) ((millis.getAsLong() - counterBase) / 100);
        return new byte[]{(byte) (temperature >> 8), (byte) temperature, (byte) (counter >> 8), (byte) counter};
    }

    /**
     * 25.0 degC, swinging 5 degC with a period of about a minute.
     */
    private int temperature() {
        return 250 + (int) Math.round(50 * Math.sin(millis.getAsLong() / 10000.0));
    }

    byte[] read(int index, int subindex) throws IsduError {
        if (subindex != 0)
            throw new IsduError(SUBINDEX_NOT_AVAILABLE);
        switch (index) {
            case 0x000D: return new byte[]{0x00, 0x30, 0x00, 0x31};
            case 0x0010: return ascii("Example Sensor Works");
            case 0x0012: return ascii("DX-Sample 100");
            case 0x0013: return ascii("DX-S100");
            case 0x0014: return ascii("Sample sensor");
            case 0x0015: return ascii("SN000123");
            case 0x0016: return ascii("HW1");
            case 0x0017: return ascii(firmwareRevision);
            case 0x0018: return applicationTag.clone();
            case 0x0024: return new byte[]{(byte) (switchPoint > 900 ? 2 : 0)};
            case 0x0025:
                byte[] detailed = new byte[12];
                if (switchPoint > 900)
                    System.arraycopy(new byte[]{(byte) 0xE4, 0x18, 0x02}, 0, detailed, 0, 3);
                return detailed;
            case 0x0040: return new byte[]{(byte) (switchPoint >> 8), (byte) switchPoint};
            case 0x0041: return configuration.clone();
            case 0x0042:
                int temperature = temperature();
                return new byte[]{(byte) (temperature >> 8), (byte) temperature};
            case 0x0031:
                if (blobId >= 0)
                    throw new IsduError(TEMPORARILY_UNAVAILABLE);
                byte[] data = blobs.getOrDefault(-blobId, new byte[0]);
                byte[] segment = Arrays.copyOfRange(data, blobReadPos, Math.min(data.length, blobReadPos + SEGMENT));
                blobReadPos += segment.length;
                return segment;
            case 0x0032: return new byte[]{(byte) blobId};
            case 0x0033: return new byte[]{(byte) (bootMode ? 1 : 0)};
            case 0x0034: return ascii("DX-S100-HW1");
            case 0x0002:
            case 0x0035:
                throw new IsduError(ACCESS_DENIED);
            default:
                throw new IsduError(INDEX_NOT_AVAILABLE);
        }
    }

    void write(int index, int subindex, byte[] data) throws IsduError {
        if (subindex != 0)
            throw new IsduError(SUBINDEX_NOT_AVAILABLE);
        switch (index) {
            case 0x0002:
                length(data, 1, 1);
                command(data[0]);
                return;
            case 0x0018:
                length(data, 0, 32);
                applicationTag = data.clone();
                return;
            case 0x0040:
                length(data, 2, 2);
                int value = (Byte.toUnsignedInt(data[0]) << 8) | Byte.toUnsignedInt(data[1]);
                if (value > 1000)
                    throw new IsduError(OUT_OF_RANGE);
                if (value > 900 && switchPoint <= 900)
                    events.accept(new byte[]{(byte) 0xE4, 0x18, 0x02});
                if (value <= 900 && switchPoint > 900)
                    events.accept(new byte[]{(byte) 0xA4, 0x18, 0x02});
                switchPoint = value;
                return;
            case 0x0041:
                length(data, 3, 3);
                if (data[0] < 0 || data[0] > 2 || data[1] < 0 || data[1] > 10 || data[2] < 0 || data[2] > 1)
                    throw new IsduError(OUT_OF_RANGE);
                configuration = data.clone();
                return;
            case 0x0031:
                if (blobId <= 0)
                    throw new IsduError(TEMPORARILY_UNAVAILABLE);
                length(data, 0, SEGMENT);
                blobWrite.writeBytes(data);
                return;
            case 0x0032:
                length(data, 1, 1);
                startBlobTransfer(data[0]);
                return;
            case 0x0035:
                length(data, 0, 16);
                unlocked = Arrays.equals(data, PASSWORD);
                if (!unlocked)
                    throw new IsduError(ACCESS_DENIED);
                return;
            default:
                read(index, 0); // 0x8011 for an unknown index
                throw new IsduError(ACCESS_DENIED);
        }
    }

    private void command(byte code) throws IsduError {
        switch (Byte.toUnsignedInt(code)) {
            case 0x03: // ParamDownloadStart
            case 0x04: // ParamDownloadEnd
            case 0x05: // ParamDownloadStore
                return;
            case 0x4E: // enter boot mode, after the password
                if (!unlocked)
                    throw new IsduError(ACCESS_DENIED);
                bootMode = true;
                return;
            case 0x4F: // activate the uploaded image: its first line is the new firmware revision
                byte[] image = blobs.get(1);
                if (!bootMode || image == null || image.length == 0)
                    throw new IsduError(TEMPORARILY_UNAVAILABLE);
                firmwareRevision = new String(image, StandardCharsets.UTF_8).split("\\R", 2)[0];
                blobs.remove(1);
                bootMode = false;
                return;
            case 0x80: // device reset
                bootMode = false;
                unlocked = false;
                blobId = 0;
                powerOn();
                return;
            case 0xA0: // reset counter: single shot notification 0x1801
                counterBase = millis.getAsLong();
                events.accept(new byte[]{0x54, 0x18, 0x01});
                return;
            default:
                throw new IsduError(FUNCTION_NOT_AVAILABLE);
        }
    }

    private void startBlobTransfer(int id) throws IsduError {
        if (id < -2 || id > 2)
            throw new IsduError(OUT_OF_RANGE);
        if (Math.abs(id) == 1 && !bootMode)
            throw new IsduError(TEMPORARILY_UNAVAILABLE);
        if (id == 0 && blobId > 0)
            blobs.put(blobId, blobWrite.toByteArray());
        blobId = id;
        blobWrite = new ByteArrayOutputStream();
        blobReadPos = 0;
    }

    private static void length(byte[] data, int min, int max) throws IsduError {
        if (data.length < min)
            throw new IsduError(LENGTH_UNDERRUN);
        if (data.length > max)
            throw new IsduError(LENGTH_OVERRUN);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
