/*
 * Reads three data storage flags of the port as IQ parameters and maps them onto one DsState.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.DataChannel.DsState;

import java.io.IOException;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Reads the data storage mode of the master's port.
 *
 * <p>Data storage that is active but allows neither upload nor download reads as DISABLE.</p>
 */
public class DataStorageStateService extends AbstractService<DsState> {

    @Inject MasterCommunication master;


    @Override
    protected Task<DsState> createTask() {
        return new Task<DsState>() {
            @Override protected DsState call() throws Exception {
                final boolean isActive;
                final boolean isUp;
                final boolean isDown;
                // Other services lock the same master object, so none of their exchanges can fall
                // between these three reads.
                synchronized (master) {
                    isActive = isSet(IqProtocol.Parameter.DS_ACTIVE_STATE);
                    isUp = isSet(IqProtocol.Parameter.DS_UPLOAD_ENABLE);
                    isDown = isSet(IqProtocol.Parameter.DS_DOWNLOAD_ENABLE);
                }
                if (!isActive) {
                    return DsState.DISABLE;
                }
                // Active with only upload set gives UP_ONLY, and active with only download set
                // gives DOWN_ONLY.
                if (isUp) {
                    return isDown ? DsState.UP_DOWN : DsState.UP_ONLY;
                }
                return isDown ? DsState.DOWN_ONLY : DsState.DISABLE;
            }

            private boolean isSet(final IqProtocol.Parameter parameter) throws IOException {
                final byte[] bytes = master.readIqParameter(parameter.getCode());
                // Only a one-byte answer of 1 counts as set; an empty or longer answer, or any
                // other value, reads as false.
                return bytes.length == 1 && bytes[0] == 1;
            }
        };
    }

}
