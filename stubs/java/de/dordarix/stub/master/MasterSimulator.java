package de.dordarix.stub.master;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.LongSupplier;

/**
 * Stand-in for an IQ master (USB IO-Link master) with one IO-Link device, {@link SimulatedDevice}, on
 * its port. It answers the IQ frames that IqProtocolImpl and MasterCommunication send (their class
 * comments list the commands): request [length, channel | checksum, command, payload], reply
 * [length, channel | checksum, command | 0x80, payload], error frame [length, 0x00 | checksum, command,
 * code hi, code lo] with the checksum over the request's command. Error codes: 0x0001 checksum,
 * 0x0002 unknown command or channel, 0x0003 length, 0x0004 parameter or value, 0x0005 no device
 * communication (port INACTIVE).
 * <p>
 * The port is INACTIVE until the port mode is set to AUTO, then PREOPERATE while the device starts
 * up (about 1 s), then OPERATE.
 * <p>
 * It identifies itself as an IQ interface, or as an IQ link when the environment variable
 * {@code IQ_MASTER} is {@code IQLINK}.
 * <p>
 * Run as a serial port: {@code socat pty,raw,echo=0,link=/dev/ttyUSB7
 * EXEC:"java -cp target/classes de.dordarix.stub.master.MasterSimulator"}.
 */
public class MasterSimulator {

    private static final int ERR_CHECKSUM = 0x0001;
    private static final int ERR_COMMAND = 0x0002;
    private static final int ERR_LENGTH = 0x0003;
    private static final int ERR_PARAMETER = 0x0004;
    private static final int ERR_STATE = 0x0005;

    private static final byte STATE_INACTIVE = 0;
    private static final byte STATE_PREOPERATE = 2;
    private static final byte STATE_OPERATE = 3;

    private final SimulatedDevice device;
    private final Deque<byte[]> events = new ArrayDeque<>();
    private final byte[] dataStorage = new byte[3];
    private boolean portActive = false;
    private byte clientId = 0;
    private byte[] pdOut = {0};

    public MasterSimulator() {
        this(System::currentTimeMillis);
    }

    /**
     * @param millis the clock, in milliseconds.
     */
    public MasterSimulator(LongSupplier millis) {
        device = new SimulatedDevice(millis, events::add);
    }

    /**
     * @param request one request frame, its length byte at index 0.
     * @return the reply frame, its length byte at index 0.
     */
    public synchronized byte[] exchange(byte[] request) {
        if (request.length < 3 || Byte.toUnsignedInt(request[0]) != request.length - 1)
            return error(request.length > 2 ? request[2] : 0, ERR_LENGTH);
        byte ch = (byte) (request[1] & 0xC0);
        byte cmd = request[2];
        byte[] payload = Arrays.copyOfRange(request, 3, request.length);
        if ((request[1] & 0x3F) != checksum(ch, cmd, payload))
            return error(cmd, ERR_CHECKSUM);
        if (ch != 0x40)
            return error(cmd, ERR_COMMAND);
        try {
            return frame((byte) 0x40, (byte) (cmd | 0x80), answer(cmd, payload));
        } catch (Refused e) {
            return error(cmd, e.code);
        }
    }

    private byte[] answer(byte cmd, byte[] payload) throws Refused {
        switch (cmd) {
            case 0x11:
                need(payload.length >= 1, ERR_LENGTH);
                writeParameter(payload[0], Arrays.copyOfRange(payload, 1, payload.length));
                return new byte[0];
            case 0x12:
                need(payload.length == 1, ERR_LENGTH);
                return readParameter(payload[0]);
            case 0x20:
                need(payload.length == 1, ERR_LENGTH);
                need(payload[0] == 0 || payload[0] == 1, ERR_PARAMETER);
                if (payload[0] == 1 && !portActive)
                    device.powerOn();
                portActive = payload[0] == 1;
                return new byte[0];
            case 0x21:
                need(payload.length == 0, ERR_LENGTH);
                byte state = state();
                byte[] pdIn = state == STATE_OPERATE ? device.getPdIn() : new byte[0];
                byte[] rsp = new byte[3 + pdIn.length + pdOut.length];
                rsp[0] = state;
                rsp[1] = (byte) (events.isEmpty() ? 0 : 1);
                rsp[2] = (byte) pdIn.length;
                System.arraycopy(pdIn, 0, rsp, 3, pdIn.length);
                System.arraycopy(pdOut, 0, rsp, 3 + pdIn.length, pdOut.length);
                return rsp;
            case 0x22:
                need(payload.length == 0, ERR_LENGTH);
                return events.isEmpty() ? new byte[0] : events.poll();
            case 0x23:
            case 0x24:
                need(payload.length >= 3, ERR_LENGTH);
                need(state() != STATE_INACTIVE, ERR_STATE);
                int index = (Byte.toUnsignedInt(payload[0]) << 8) | Byte.toUnsignedInt(payload[1]);
                try {
                    if (cmd == 0x24) {
                        device.write(index, payload[2], Arrays.copyOfRange(payload, 3, payload.length));
                        return new byte[]{0};
                    }
                    byte[] data = device.read(index, payload[2]);
                    byte[] ok = new byte[data.length + 1];
                    System.arraycopy(data, 0, ok, 1, data.length);
                    return ok;
                } catch (SimulatedDevice.IsduError e) {
                    return new byte[]{1, (byte) (e.errorType >> 8), (byte) e.errorType};
                }
            case 0x25:
                need(payload.length == 1, ERR_LENGTH);
                pdOut = payload;
                return new byte[0];
            default:
                throw new Refused(ERR_COMMAND);
        }
    }

    private byte[] readParameter(byte par) throws Refused {
        switch (par) {
            case 0x01: // operation mode: master mode
                return new byte[]{0x01};
            case 0x02: // boot version
                return new byte[]{1, 0, 0, 0};
            case 0x03: // software version
                return new byte[]{1, 2, 0, 0};
            case 0x05: // serial number, 24 bytes: the number 4711 as a big-endian long in bytes 2 to 9
                return ByteBuffer.allocate(24).putLong(2, 4711L).array();
            case 0x08: // master ident: 1 IQ interface, 2 IQ link
                return new byte[]{(byte) ("IQLINK".equals(System.getenv("IQ_MASTER")) ? 2 : 1)};
            case 0x09:
                return new byte[]{clientId};
            case 0x2F: // revision id of the device
                need(state() != STATE_INACTIVE, ERR_STATE);
                return new byte[]{0x11};
            case 0x33: // vendor id 1234
                need(state() != STATE_INACTIVE, ERR_STATE);
                return new byte[]{0x04, (byte) 0xD2};
            case 0x34: // device id 257
                need(state() != STATE_INACTIVE, ERR_STATE);
                return new byte[]{0x00, 0x01, 0x01};
            case 0x3C: // data storage: active, download enable, upload enable
            case 0x3D:
            case 0x3E:
                return new byte[]{dataStorage[par - 0x3C]};
            default:
                throw new Refused(ERR_PARAMETER);
        }
    }

    private void writeParameter(byte par, byte[] value) throws Refused {
        need(value.length == 1, ERR_LENGTH);
        if (par == 0x09) {
            clientId = value[0];
            return;
        }
        need(par >= 0x3C && par <= 0x3E, ERR_PARAMETER);
        need(value[0] == 0 || value[0] == 1, ERR_PARAMETER);
        dataStorage[par - 0x3C] = value[0];
    }

    private byte state() {
        if (!portActive)
            return STATE_INACTIVE;
        return device.isStarting() ? STATE_PREOPERATE : STATE_OPERATE;
    }

    private static void need(boolean condition, int code) throws Refused {
        if (!condition)
            throw new Refused(code);
    }

    private static byte[] error(byte cmd, int code) {
        byte[] payload = {(byte) (code >> 8), (byte) code};
        return frame((byte) 0x00, cmd, payload);
    }

    private static byte[] frame(byte ch, byte cmd, byte[] payload) {
        byte[] buf = new byte[payload.length + 3];
        buf[0] = (byte) (payload.length + 2);
        buf[1] = (byte) (ch | checksum(ch, cmd, payload));
        buf[2] = cmd;
        System.arraycopy(payload, 0, buf, 3, payload.length);
        return buf;
    }

    /**
     * The IQ frame's 6-bit checksum over the channel bits, the command and the payload.
     */
    static byte checksum(byte ch, byte cmd, byte[] bytes) {
        byte seed = (byte) (0x52 ^ (ch & 0xc0) ^ cmd);
        for (byte b : bytes)
            seed ^= b;
        byte spread = (byte) (seed ^ (seed << 4));
        spread ^= spread >>> 2;
        byte folded = (byte) (seed ^ (seed >>> 1));
        return (byte) ((spread & 0x30) | ((folded & 0x40) >>> 3) | ((folded & 0x10) >>> 2) | ((folded & 0x04) >>> 1) | (folded & 0x01));
    }

    private static class Refused extends Exception {

        private final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    /**
     * Serves frames read on stdin, replies on stdout, until stdin ends.
     */
    public static void main(String[] args) throws IOException {
        MasterSimulator sim = new MasterSimulator();
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = System.out;
        try {
            while (true) {
                int len = in.readUnsignedByte();
                byte[] request = new byte[len + 1];
                request[0] = (byte) len;
                in.readFully(request, 1, len);
                out.write(sim.exchange(request));
                out.flush();
            }
        } catch (EOFException e) {
            // the port was closed
        }
    }
}
