/*
 * Checks how IqProtocolImpl turns faulty replies from a simulated master into IOExceptions whose
 * messages are i18n keys: an error frame, and a reply whose checksum no longer matches.
 */
package de.dordarix.comm.iq;

import de.dordarix.comm.io.IoProvider;
import de.dordarix.stub.master.MasterSimulator;
import de.dordarix.stub.master.SimulatorLink;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class IqProtocolImplTest {

    @Test
    void errorFrameBecomesInternalError() throws IOException {
        IqProtocolImpl protocol = new IqProtocolImpl(SimulatorLink.repository(new MasterSimulator()));
        protocol.connect();
        // Command 0x7F on the IOLINK channel draws an error frame, which is reported as
        // comm.iq.internal with the code 0x0002.
        IOException e = assertThrows(IOException.class, () -> protocol.sendRecvCommand(IqProtocol.Channel.IOLINK, (byte) 0x7F));
        assertEquals("i18n|comm.iq.internal|0x0002", e.getMessage());
    }

    @Test
    void replyWithWrongChecksumIsCommunicationError() throws IOException {
        AtomicBoolean corrupt = new AtomicBoolean();
        SimulatorLink link = new SimulatorLink(new MasterSimulator()) {
            @Override
            public byte[] sendRecv(byte[] bytes) throws IOException {
                byte[] rsp = super.sendRecv(bytes);
                // Flips the lowest bit of the reply's second byte, but only while corrupt is set,
                // so connect still sees intact replies.
                rsp[1] ^= corrupt.get() ? 0x01 : 0;
                return rsp;
            }
        };
        // The repository offers only the wrapped link, both as the concrete instance and for
        // searching.
        IqProtocolImpl protocol = new IqProtocolImpl(new IoProvider.Repository() {
            @Override
            public Optional<IoProvider> getConcreteInstance() {
                return Optional.of(link);
            }

            @Override
            public Iterable<IoProvider> getInstancesForSearchThrough() {
                return List.of(link);
            }
        });
        protocol.connect();
        // Corruption starts only after connect, so the parameter read is the one that meets the
        // wrong checksum.
        corrupt.set(true);
        IOException e = assertThrows(IOException.class, () -> protocol.readParameter(IqProtocol.Parameter.OPERATION_MODE.getCode()));
        assertEquals("i18n|comm.iq.communication", e.getMessage());
    }
}
