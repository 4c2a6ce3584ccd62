/*
 * Writes process data out to the master in a background task: restart stores a copy of the
 * caller's bytes, then restarts the service.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;

import java.util.Arrays;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Sets the process data the master sends to the device (process data out).
 */
public class ProcessDataOutService extends AbstractService<Void> {

    @Inject MasterCommunication master;
    private byte[] bytes = new byte[0];


    public void restart(final byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        super.restart();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            // Captured here so that a later restart, which replaces the field, cannot change the
            // data this task writes.
            final byte[] bytes = ProcessDataOutService.this.bytes;

            @Override protected Void call() throws Exception {
                master.setPdOut(bytes);
                return null;
            }
        };
    }

}
