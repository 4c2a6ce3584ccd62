/*
 * Tests CommunicationAgent as built by CommunicationModule, with SimulatorModule supplying a
 * MasterCommunication over the simulator's link. Implementing CommunicationAgent.Mixin lets the
 * test call the agent's operations and properties directly, through getCommunicationAgent. Each
 * test gets a fresh simulator, graph and agent: connect waits for OPERATED before the test, and
 * disconnect waits for DISCONNECTED after it and checks that the master is no longer connected.
 * Agent calls mostly run on the FX thread through fx, and await polls such calls until a condition
 * holds.
 */
package de.dordarix.gui.agent;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.io.IoProvider;
import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.gui.CommunicationModule;
import de.dordarix.gui.agent.CommunicationAgent.State;
import de.dordarix.gui.util.ReflectiveModuleAdapter;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.stub.master.MasterSimulator;
import de.dordarix.stub.master.SimulatorLink;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.util.Pair;

import javax.inject.Singleton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent and its services, built by CommunicationModule, against the master stand-in. The
 * simulator's clock moves 1001 ms per reading, so a started device is in OPERATE at once.
 */
class CommunicationAgentTest implements CommunicationAgent.Mixin {

    /**
     * Held so the reconnect test can close the link under the agent.
     */
    private SimulatorLink link;
    private ObjectGraph graph;
    private CommunicationAgent agent;
    private MasterCommunication master;

    @Module(overrides = true, library = true, complete = false)
    public static class SimulatorModule {
        /**
         * Passed in by the test, so the graph's MasterCommunication uses the same repository whose
         * link the test holds.
         */
        final IqProtocol protocol;

        SimulatorModule(IqProtocol protocol) {
            this.protocol = protocol;
        }

        @Provides @Singleton
        MasterCommunication provideMasterCommunication() {
            return new MasterCommunication(protocol);
        }
    }

    /**
     * As a nested class, its binary name is the module's name plus $$ModuleAdapter, the name
     * Dagger 1 looks for.
     */
    public static final class SimulatorModule$$ModuleAdapter extends ReflectiveModuleAdapter<SimulatorModule> {
        public SimulatorModule$$ModuleAdapter() {
            super(SimulatorModule.class);
        }
    }

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    @BeforeEach
    void connect() throws Exception {
        // A fresh clock for each test, starting at zero.
        AtomicLong millis = new AtomicLong();
        IoProvider.Repository repository = SimulatorLink.repository(new MasterSimulator(() -> millis.addAndGet(1001)));
        // The repository's concrete instance is the simulator link; setup fails if there is none.
        link = (SimulatorLink) repository.getConcreteInstance().orElseThrow();
        graph = ObjectGraph.create(new CommunicationModule(), new SimulatorModule(new IqProtocolImpl(repository)));
        // The agent is created on the FX thread, like the calls made through fx.
        agent = fx(() -> graph.get(CommunicationAgent.class));
        master = graph.get(MasterCommunication.class);
        fx(this::connectAsync);
        awaitState(State.OPERATED);
    }

    @AfterEach
    void disconnect() throws Exception {
        fx(this::disconnectAsync);
        awaitState(State.DISCONNECTED);
        assertFalse(master.isConnected());
    }

    @Override
    public CommunicationAgent getCommunicationAgent() {
        return agent;
    }

    @Test
    void connectsReadsWritesAndSetsProcessData() throws Exception {
        // The graph hands out one shared agent.
        assertEquals(agent, graph.get(CommunicationAgent.class));
        DataChannel.ConnectionInfo connection = getDataChannelConnectionInfo().orElseThrow();
        assertEquals(DataChannel.MasterIdentity.IQINTERFACE, connection.getIdentity());
        assertEquals(0x01020000, connection.getVersion());
        DataChannel.DeviceInfo device = getDataChannelDeviceInfo().orElseThrow();
        assertEquals(List.of(Version.V11, 1234, 257, true, true, false), List.of(device.getVersion(),
                device.getVendorId(), device.getDeviceId(), device.isSupportBlobProfile(),
                device.isSupportFirmwareUpdateProfile(), device.isBootModeActivated()));

        // A one-time read of index 0x40 shows up as index and bytes in the last read/write
        // property; 01 F4 is 500.
        fx(() -> addIndexesToReadOnce(0x40));
        await(() -> Objects.nonNull(dataChannelLastReadWriteParameterProperty().get()));
        assertEquals(0x40, dataChannelLastReadWriteParameterProperty().get().getValue().getKey());
        assertArrayEquals(new byte[]{0x01, (byte) 0xF4}, dataChannelLastReadWriteParameterProperty().get().getValue().getValue());
        // Index 0x99 is refused, and the exception is reported with its index and error code
        // 0x8011.
        fx(() -> addIndexesToReadOnce(0x99));
        await(() -> Objects.nonNull(dataChannelLastReadIsduExceptionProperty().get()));
        assertEquals(new Pair<>(0x99, 0x8011), errorCode(dataChannelLastReadIsduExceptionProperty().get().getValue()));

        Map<Integer, Optional<Integer>> single = new ConcurrentHashMap<>();
        // On success the callback gets a null exception, which collect stores as empty; reading
        // back gives 02 58, which is 600.
        fx(() -> writeSingleParameterAsync(0x40, new byte[]{0x02, 0x58}, false, collect(single)));
        await(() -> single.size() == 1);
        assertEquals(Map.of(0x40, Optional.empty()), single);
        assertArrayEquals(new byte[]{0x02, 0x58}, master.isduRead(0x40));
        assertEquals(0x40, dataChannelLastWriteIsduIndexProperty().get().getValue());

        // A refused parameter of a block is reported with its index; the others are written.
        Map<Integer, Optional<Integer>> block = new ConcurrentHashMap<>();
        fx(() -> writeBlockParametersAsync(List.of(new Pair<>(0x41, new byte[]{2, 3, 0}),
                new Pair<>(0x40, new byte[]{0x07, (byte) 0xD0})), true, collect(block)));
        await(() -> block.size() == 2);
        assertEquals(Map.of(0x41, Optional.empty(), 0x40, Optional.of(0x8030)), block);
        assertArrayEquals(new byte[]{2, 3, 0}, master.isduRead(0x41));

        // Process data out set to 0x2A reaches both the agent's property and the master's status.
        fx(() -> setProcessDataAsync((byte) 0x2A));
        await(() -> Arrays.equals(new byte[]{0x2A}, dataChannelProcessDataOutProperty().get().getValue()));
        assertArrayEquals(new byte[]{0x2A}, master.getStatus().getPdOut());
    }

    @Test
    void switchesDataStorage() throws Exception {
        // Data storage starts disabled; after each switch the agent returns to OPERATED, and the
        // new state is then polled.
        assertEquals(DataChannel.DsState.DISABLE, getDataChannelDsState());
        fx(() -> switchDsStateAsync(DataChannel.DsState.UP_ONLY));
        awaitState(State.OPERATED);
        await(() -> Objects.equals(DataChannel.DsState.UP_ONLY, getDataChannelDsState()));
        fx(() -> switchDsStateAsync(DataChannel.DsState.DISABLE));
        awaitState(State.OPERATED);
        await(() -> Objects.equals(DataChannel.DsState.DISABLE, getDataChannelDsState()));
        // After switching back, the master's data storage parameter reads 0.
        assertArrayEquals(new byte[]{0}, master.readIqParameter(IqProtocol.Parameter.DS_ACTIVE_STATE.getCode()));
    }

    /**
     * A wrong password is refused; the device leaves boot mode by the exit. The update itself runs
     * in the device panel test.
     */
    @Test
    void refusesAWrongPasswordAndExitsBootMode() throws Exception {
        CompletableFuture<Exception> refused = new CompletableFuture<>();
        // The callback gets the exception, carrying 0x8023 for the wrong password, and the agent
        // returns to OPERATED.
        fx(() -> unlockDeviceBootModeAsync("0000".getBytes(StandardCharsets.UTF_8), refused::complete));
        assertEquals(0x8023, ((IsduException) refused.get(10, TimeUnit.SECONDS)).getErrorCode());
        awaitState(State.OPERATED);

        // The right password unlocks boot mode; the exit brings the agent back to OPERATED with
        // boot mode off in the device info.
        unlock();
        fx(this::exitDeviceBootModeAsync);
        awaitState(State.OPERATED);
        assertFalse(getDataChannelDeviceInfo().orElseThrow().isBootModeActivated());
    }

    @Test
    void reconnectsAfterLostLink() throws Exception {
        List<State> faultStates = new ArrayList<>();
        // Records the agent's state each time a non-null exception is set.
        fx(() -> communicationExceptionProperty().addListener((o, ov, n) -> {
            if (Objects.nonNull(n)) {
                faultStates.add(getCommunicationState());
            }
        }));
        // The next exchange fails; IqProtocolImpl reopens the link right after.
        fx(link::close);
        await(() -> !faultStates.isEmpty());
        awaitState(State.OPERATED);
        // The only fault state seen is RECONNECTING, and the exception is cleared once the link is
        // back.
        assertEquals(List.of(State.RECONNECTING), fx(() -> new ArrayList<>(faultStates)));
        assertNull(fx(() -> communicationExceptionProperty().get()));
    }

    /**
     * A disconnect asked for while data storage is switched, or while the master connects, is
     * carried out; a read asked for while disconnected waits instead of failing.
     */
    @Test
    void carriesOutADisconnectAskedForDuringAConnectionStep() throws Exception {
        // One FX task issues both requests, so the disconnect comes before the switch has
        // finished.
        fx(() -> {
            switchDsStateAsync(DataChannel.DsState.UP_ONLY);
            disconnectAsync();
        });
        awaitState(State.DISCONNECTED);
        // The read is asked for while disconnected, and the test goes on without waiting for it.
        fx(() -> addIndexesToReadOnce(0x40));
        fx(() -> {
            connectAsync();
            disconnectAsync();
        });
        awaitState(State.DISCONNECTED);
    }

    private void unlock() throws Exception {
        CompletableFuture<Exception> unlocked = new CompletableFuture<>();
        fx(() -> unlockDeviceBootModeAsync("1234".getBytes(StandardCharsets.UTF_8), unlocked::complete));
        assertNull(unlocked.get(10, TimeUnit.SECONDS));
        awaitState(State.BM_ACTIVATED);
    }

    /**
     * Maps each reported index to its error code, or to empty when the exception is null.
     */
    private static BiConsumer<Integer, IsduException> collect(Map<Integer, Optional<Integer>> map) {
        return (index, e) -> map.put(index, Optional.ofNullable(e).map(IsduException::getErrorCode));
    }

    private static Pair<Integer, Integer> errorCode(Pair<Integer, IsduException> pair) {
        return new Pair<>(pair.getKey(), pair.getValue().getErrorCode());
    }

    private void awaitState(State state) throws Exception {
        await(() -> Objects.equals(state, getCommunicationState()));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 s, each check running on the FX thread, and fails with
        // timed out.
        for (long end = System.currentTimeMillis() + 10_000; !fx(condition::getAsBoolean); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    private static void fx(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits up to 10 s; an exception in the task reaches the caller wrapped in ExecutionException.
     */
    private static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
