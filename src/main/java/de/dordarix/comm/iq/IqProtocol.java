/*
 * Defines a command protocol addressed by channel and command byte, on top of which parameters are
 * written with command 0x11 and read with command 0x12 on the IOLINK channel. Implementations
 * supply connection handling and sendRecvCommand, and the default methods build their payloads and
 * hand them over, so one parameter access is one command exchange. Mixin lets a class expose these
 * operations by forwarding each call to the IqProtocol it returns from getIqProtocol.
 */
package de.dordarix.comm.iq;

import de.dordarix.iolink.comm.DataChannel;

import java.io.IOException;
import java.util.Optional;

/**
 * This interface encapsulates implementation of IqProtocol communication.
 */
public interface IqProtocol {

    interface Mixin {

        default boolean isConnected() {
            return getIqProtocol().isConnected();
        }

        default Optional<String> getPortName() {
            return getIqProtocol().getPortName();
        }

        default void connect() throws IOException {
            getIqProtocol().connect();
        }

        default void connect(ConnectionPredicate predicate) throws IOException {
            getIqProtocol().connect(predicate);
        }

        default void disconnect() throws IOException {
            getIqProtocol().disconnect();
        }

        default DataChannel.MasterIdentity readIqIdentity() {
            return getIqProtocol().readIdentity();
        }

        default void writeIqParameter(byte par, byte...bytes) throws IOException {
            getIqProtocol().writeParameter(par, bytes);
        }

        default byte[] readIqParameter(byte par) throws IOException {
            return getIqProtocol().readParameter(par);
        }

        default byte[] sendRecvIqCommand(Channel ch, byte cmd, byte... bytes) throws IOException {
            return getIqProtocol().sendRecvCommand(ch, cmd, bytes);
        }

        IqProtocol getIqProtocol();
    }

    /**
     * Values use only the top two bits, so IqProtocolImpl can OR a six-bit checksum into the low
     * bits of the same byte; a reply whose top bits are 00 is read as an error.
     */
    enum Channel {
        ERROR((byte) 0x00),
        IOLINK((byte) 0x40),
        IQMONITOR((byte) 0x80),
        IQINTERFACE((byte) 0xC0);
        private final byte value;

        byte getValue() {
            return value;
        }

        Channel(byte value) {
            this.value = value;
        }
    }

    /**
     * The id is sent by handshake as the value of the CLIENT_IDENT parameter.
     */
    enum Client {
        DEFAULT((byte) 0x00),
        IQPDCT((byte) 0x03);
        private final byte id;

        byte getId() {
            return id;
        }

        Client(byte id) {
            this.id = id;
        }
    }

    enum Parameter {
        OPERATION_MODE((byte) 0x01),
        BOOT_VERSION((byte) 0x02),
        SW_VERSION((byte) 0x03),
        SERIAL_NUMBER((byte) 0x05),
        MASTER_IDENT((byte) 0x08),
        CLIENT_IDENT((byte) 0x09),
        REVISION_ID((byte) 0x2F),
        VENDOR_ID((byte) 0x33),
        DEVICE_ID((byte) 0x34),
        DS_ACTIVE_STATE((byte) 0x3C),
        DS_DOWNLOAD_ENABLE((byte) 0x3D),
        DS_UPLOAD_ENABLE((byte) 0x3E);
        private final byte code;

        Parameter(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    enum OperationMode {
        MASTER_MODE((byte) 0x01),
        DEVICE_MODE((byte) 0x02),
        DIRECT_MODE((byte) 0xFD);
        private final byte code;

        OperationMode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    @FunctionalInterface
    interface ConnectionPredicate {

        /**
         * Runs after the port is open and while the protocol already counts as connected, so it
         * may exchange commands; returning false makes connect reject that port.
         */
        boolean check(IqProtocol protocol) throws IOException;

        static ConnectionPredicate getDefault() {
            // Accepts a port when reading OPERATION_MODE returns exactly one data byte.
            return comm -> comm.readParameter(Parameter.OPERATION_MODE.getCode()).length == 1;
        }
    }

    default void handshake(Client client) {
        // Only IOException is swallowed; an IllegalStateException from an unconnected protocol
        // still propagates.
        try { // shall silently finish
            writeParameter(Parameter.CLIENT_IDENT.getCode(), client.getId());
        } catch (IOException e) {
            // ignore errors
        }
    }

    default DataChannel.MasterIdentity readIdentity() {
        try {
            byte[] rsp = readParameter(Parameter.MASTER_IDENT.getCode());
            // The reply byte is a 1-based index into MasterIdentity, so 1 gives the first
            // constant. The assert only runs with assertions enabled; otherwise an empty reply or
            // a byte out of range makes the array access throw.
            assert rsp.length == 1 && rsp[0] > 0 && rsp[0] <= DataChannel.MasterIdentity.values().length;
            return DataChannel.MasterIdentity.values()[rsp[0] - 1];
        } catch (IOException e) {
            // Any failed read falls back to IQINTERFACE instead of propagating.
            return DataChannel.MasterIdentity.IQINTERFACE;
        }
    }

    default void writeParameter(byte par, byte... bytes) throws IOException {
        assert bytes.length <= 0x20;
        // The payload is prefixed with the parameter code: writing CLIENT_IDENT with id 0x03 sends
        // 09 03 as command 0x11, and the reply data is discarded.
        byte[] buf = new byte[bytes.length + 1];
        buf[0] = par;
        System.arraycopy(bytes, 0, buf, 1, bytes.length);
        sendRecvCommand(Channel.IOLINK, (byte) 0x11, buf);
    }

    default byte[] readParameter(byte par) throws IOException {
        // Returns only the reply payload after the three header bytes, as sendRecvCommand strips
        // them.
        return sendRecvCommand(Channel.IOLINK, (byte) 0x12, par);
    }

    boolean isConnected();

    Optional<String> getPortName();

    void connect() throws IOException;

    void connect(ConnectionPredicate predicate) throws IOException;

    void disconnect() throws IOException;

    void reconnect() throws IOException;

    byte[] sendRecvCommand(Channel ch, byte cmd, byte... bytes) throws IOException;
}
