package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Closes the connection to the IO-Link master. Nothing happens when it is not connected.
 */
public class DisconnectService extends AbstractService<Void> {

    @Inject MasterCommunication master;


    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override protected Void call() throws Exception {
                // Waits for an exchange of another service that is still running on the link.
                synchronized (master) {
                    master.disconnect();
                }
                return null;
            }
        };
    }

}
