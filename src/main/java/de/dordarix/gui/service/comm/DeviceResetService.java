package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.IsduCommand;
import de.dordarix.iolink.comm.IsduException;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Resets the device, which makes it leave its boot mode, and waits until it has started up again.
 */
public class DeviceResetService extends AbstractService<Void> {

    @Inject MasterCommunication master;


    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override protected Void call() throws Exception {
                synchronized (master) {
                    try {
                        master.isduCommand(IsduCommand.DEVICE_RESET);
                    } catch (IsduException ignore) {
                        // A refused reset leaves the device as it is; the state polling then
                        // reports it again. Only a link failure fails the task.
                    }
                    DeviceReconnectService.awaitOperate(master);
                }
                return null;
            }
        };
    }

}
