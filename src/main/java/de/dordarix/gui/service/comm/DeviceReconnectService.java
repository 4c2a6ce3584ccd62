package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.Mode;

import java.io.IOException;
import java.util.Objects;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Re-establishes the IO-Link communication with the device: the port is switched off and then
 * back to AUTO, so the device starts up again.
 */
public class DeviceReconnectService extends AbstractService<Void> {

    private static final int STARTUP_TIMEOUT_IN_MSEC = 5000;
    private static final int POLLING_PERIOD_IN_MSEC = 100;
    @Inject MasterCommunication master;


    /**
     * Waits until the port is in OPERATE again, at most five seconds. The caller holds the master,
     * so the state polling cannot report the start-up while the agent still waits for the service
     * (it would start loading the metadata in the middle of the operation).
     */
    static void awaitOperate(final MasterCommunication master) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + STARTUP_TIMEOUT_IN_MSEC;
             !Objects.equals(master.getStatus().getState(), de.dordarix.iolink.State.OPERATE)
                     && System.currentTimeMillis() < end; ) {
            Thread.sleep(POLLING_PERIOD_IN_MSEC);
        }
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override protected Void call() throws Exception {
                synchronized (master) {
                    master.setOperationMode(Mode.INACTIVE);
                    master.setOperationMode(Mode.AUTO);
                    awaitOperate(master);
                }
                return null;
            }
        };
    }

}
