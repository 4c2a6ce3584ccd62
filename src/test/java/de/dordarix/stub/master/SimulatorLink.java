/*
 * Lets code that talks through an IoProvider drive an in-process MasterSimulator instead of a
 * serial port. open, close and reopen only set a volatile flag. sendRecv refuses to send while
 * that flag is false. Otherwise it hands the whole frame to the simulator's synchronized exchange
 * and returns the reply frame. The repository factory offers one link both as the concrete
 * instance and as the only candidate to search.
 */
package de.dordarix.stub.master;

import de.dordarix.comm.io.IoProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Test helper: an {@link IoProvider} that hands each request frame to an in-process
 * {@link MasterSimulator}.
 */
public class SimulatorLink implements IoProvider {

    private final MasterSimulator simulator;
    /**
     * Starts false, so callers must call open() before sending. It is volatile so that a change
     * made on one thread is seen by sendRecv on another.
     */
    private volatile boolean open = false;

    public SimulatorLink(MasterSimulator simulator) {
        this.simulator = Objects.requireNonNull(simulator);
    }

    /**
     * @return a repository whose only provider is a link to the given simulator.
     */
    public static IoProvider.Repository repository(MasterSimulator simulator) {
        // A single link backs both repository methods, so both return the same object and share
        // one open flag.
        SimulatorLink link = new SimulatorLink(simulator);
        return new IoProvider.Repository() {
            @Override
            public Optional<SimulatorLink> getConcreteInstance() {
                return Optional.of(link);
            }

            @Override
            public Iterable<SimulatorLink> getInstancesForSearchThrough() {
                return List.of(link);
            }
        };
    }

    @Override
    public String getName() {
        return "SIMULATOR";
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void reopen() {
        open = true;
    }

    @Override
    public byte[] sendRecv(byte[] bytes) throws IOException {
        // A closed link fails like a port that is not open, and the frame never reaches the
        // simulator.
        if (!open)
            throw new IOException("i18n|comm.comport.open|SIMULATOR");
        return simulator.exchange(bytes);
    }

    @Override
    public byte[] sendRecv(byte[] bytes, int timeout, int retry) throws IOException {
        // Timeout and retry are ignored, because the simulator answers at once within the calling
        // thread.
        return sendRecv(bytes);
    }
}
