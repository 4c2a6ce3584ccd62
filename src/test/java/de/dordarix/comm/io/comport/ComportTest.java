package de.dordarix.comm.io.comport;

import de.dordarix.comm.ftdi.D2XX;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.stub.master.MasterSimulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Serial links to the master stand-in over socat ptys named /dev/ttyUSBn. The surefire configuration
 * lets the D2XX stand-in report COM port 47 and the registry stand-in COM port 49.
 */
class ComportTest {

    private static final byte[] READ_OPERATION_MODE = {0x03, 0x51, 0x12, 0x01};

    private final List<Process> socats = new ArrayList<>();

    @AfterEach
    void stopSocat() throws InterruptedException {
        for (Process socat : socats) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts socat with a pty linked to /dev/ttyUSB{number} that runs the shell command.
     */
    private void serve(int number, String command) throws Exception {
        Path link = Path.of("/dev/ttyUSB" + number);
        Files.deleteIfExists(link);
        socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "SYSTEM:" + command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start());
        for (int i = 0; i < 50 && !Files.exists(link); i++)
            Thread.sleep(100);
        assertTrue(Files.exists(link), "socat made no " + link);
    }

    private static String simulator() throws Exception {
        Path classes = Path.of(MasterSimulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return "exec " + Path.of(System.getProperty("java.home"), "bin", "java") + " -cp " + classes + " " + MasterSimulator.class.getName();
    }

    @Test
    void connectsToThePortTheDriverReports() throws Exception {
        serve(47, simulator());
        assertEquals(List.of(47, 49), D2XX.getComPortNumbers());
        Comport.Repository repository = new Comport.Repository(D2XX::getComPortNumbers);
        Comport port = repository.getInstancesForSearchThrough().iterator().next();
        assertEquals("/dev/ttyUSB47", port.getName());
        port.open();
        port.sendRecv(READ_OPERATION_MODE); // waits until the stand-in has started
        port.close();
        IqProtocolImpl protocol = new IqProtocolImpl(repository);
        protocol.connect();
        try {
            assertEquals(Optional.of("/dev/ttyUSB47"), protocol.getPortName());
            assertEquals(DataChannel.MasterIdentity.IQINTERFACE, protocol.readIdentity());
        } finally {
            protocol.disconnect();
        }
    }

    @Test
    void unansweredRequestIsSentAgain() throws Exception {
        // The first request (4 bytes) is swallowed before the stand-in starts.
        serve(48, "dd bs=1 count=4 of=/dev/null 2>/dev/null; " + simulator());
        Comport port = new Comport.Repository(() -> List.of(48)).getInstancesForSearchThrough().iterator().next();
        port.open();
        try {
            long start = System.nanoTime();
            assertArrayEquals(new byte[]{0x03, 0x79, (byte) 0x92, 0x01}, port.sendRecv(READ_OPERATION_MODE));
            // jssc counts the 3000 ms read timeout in whole milliseconds of System.currentTimeMillis(),
            // so it may end less than a millisecond early by System.nanoTime(); the first request
            // would have been answered at once.
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(3000 - 1), "answered only after the timeout");
        } finally {
            port.close();
        }
    }
}
