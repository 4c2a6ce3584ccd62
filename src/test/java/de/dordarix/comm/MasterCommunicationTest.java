/*
 * Drives MasterCommunication against a simulated master reached through SimulatorLink, whose time
 * comes from the test's clock. The tests check the identity, the status as the port mode changes,
 * ISDU reads and writes together with the event a write raises, and how device and master errors
 * surface as different exceptions. Each test gets a fresh connection from connect.
 */
package de.dordarix.comm;

import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Mode;
import de.dordarix.iolink.State;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;
import de.dordarix.stub.master.MasterSimulator;
import de.dordarix.stub.master.SimulatorLink;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class MasterCommunicationTest {

    /**
     * Clock the simulator reads through clock::get; tests advance it by hand, so time-dependent
     * state only changes when they choose.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000);
    private MasterCommunication master;

    @BeforeEach
    void connect() throws IOException {
        master = new MasterCommunication(new IqProtocolImpl(SimulatorLink.repository(new MasterSimulator(clock::get))));
        master.connect();
    }

    @Test
    void identityAndStatusFollowThePortMode() throws IOException {
        assertEquals(DataChannel.MasterIdentity.IQINTERFACE, master.readIqIdentity());
        assertEquals(State.INACTIVE, master.getStatus().getState());
        master.setOperationMode(Mode.AUTO);
        assertArrayEquals(new byte[]{0x04, (byte) 0xD2}, master.readIqParameter(IqProtocol.Parameter.VENDOR_ID.getCode()));
        // Moves the simulator's time forward before the status read that expects OPERATE.
        clock.addAndGet(1000);
        master.setPdOut(new byte[]{7});
        MasterCommunication.Status status = master.getStatus();
        assertEquals(State.OPERATE, status.getState());
        assertArrayEquals(new byte[]{7}, status.getPdOut());
        // Only the length of the process data in is checked, not its contents.
        assertEquals(4, status.getPdIn().length);
    }

    @Test
    void isduReadAndWriteRaiseAnEvent() throws Exception {
        master.setOperationMode(Mode.AUTO);
        assertEquals("DX-S100", new String(master.isduRead(IsduIndex.PRODUCT_ID.getValue()), StandardCharsets.US_ASCII));
        master.isduWrite(0x40, new byte[]{0x03, (byte) 0xB6}); // switch point 950
        // After the write, the device status reads 2 and the master flags a pending event. Reading
        // the event consumes it, so the flag clears and a second read gives an empty event.
        assertArrayEquals(new byte[]{2}, master.isduRead(IsduIndex.DEVICE_STATUS.getValue()));
        assertTrue(master.getStatus().isEvent());
        Event event = master.readEvent();
        assertEquals(0x1802, event.getCode());
        assertEquals(Event.Mode.APPEARS, event.getMode());
        assertEquals(Event.Type.WARNING, event.getType());
        assertFalse(master.getStatus().isEvent());
        assertTrue(master.readEvent().isEmpty());
    }

    @Test
    void deviceErrorIsIsduExceptionAndMasterErrorIsIoException() throws Exception {
        // While the port is still INACTIVE the master itself rejects the request, so the result is
        // an IOException rather than an IsduException.
        assertThrows(IOException.class, () -> master.isduRead(IsduIndex.PRODUCT_ID.getValue()), "port INACTIVE");
        master.setOperationMode(Mode.AUTO);
        // With the port in AUTO the request reaches the device, which refuses this value and
        // reports its error code through IsduException.
        IsduException e = assertThrows(IsduException.class, () -> master.isduWrite(0x40, new byte[]{0x03, (byte) 0xE9}));
        assertEquals(0x8030, e.getErrorCode());
        // An unknown index gives 0x8011, index not available.
        assertEquals(0x8011, assertThrows(IsduException.class, () -> master.isduRead(0x0099)).getErrorCode());
    }
}
