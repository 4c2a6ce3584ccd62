package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.Mode;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Re-establishes the IO-Link communication with the device: the port is switched off and then
 * back to AUTO, so the device starts up again.
 */
public class DeviceReconnectService extends AbstractService<Void> {

    @Inject MasterCommunication master;


    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override protected Void call() throws Exception {
                synchronized (master) {
                    master.setOperationMode(Mode.INACTIVE);
                    master.setOperationMode(Mode.AUTO);
                }
                return null;
            }
        };
    }

}
