/*
 * Opens the connection to the master on a background task, switches it to automatic mode and then
 * reads port name, identity, software version and serial number into a ConnectionInfo. Any
 * exception from these calls fails the task.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.Mode;
import de.dordarix.iolink.comm.DataChannel.ConnectionInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Performs a connection attempt to the IO-Link master.
 *
 */
public class ConnectService extends AbstractService<ConnectionInfo> {

    @Inject MasterCommunication master;


    @Override
    protected Task<ConnectionInfo> createTask() {
        return new Task<ConnectionInfo>() {
            @Override protected ConnectionInfo call() throws Exception {
                master.connect();
                master.setOperationMode(Mode.AUTO);
                // A missing port name is shown as "-".
                return new ConnectionInfo(
                        master.getPortName().orElse("-"),
                        master.readIqIdentity(),
                        convertVersion(master.readIqParameter(IqProtocol.Parameter.SW_VERSION.getCode())),
                        formatSerial(master.readIqParameter(IqProtocol.Parameter.SERIAL_NUMBER.getCode())));
            }
        };
    }

    /**
     * Reads the four bytes big-endian as an unsigned value, so FF FF FF FF gives 4294967295 rather
     * than -1.
     */
    private long convertVersion(final byte[] bytes) {
        assert Objects.nonNull(bytes) && bytes.length == 4;
        return Integer.toUnsignedLong(ByteBuffer.wrap(bytes).getInt());
    }

    /**
     * Only bytes 2 to 9 form the number, because getLong reads the first eight of the copied bytes
     * 2 to 15, big-endian and signed; for example eight bytes ending in 01 after zeros give "SN1".
     */
    private String formatSerial(final byte[] bytes) {
        assert Objects.nonNull(bytes) && bytes.length == 24;
        return "SN".concat(String.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 2, 16)).getLong()));
    }

}
