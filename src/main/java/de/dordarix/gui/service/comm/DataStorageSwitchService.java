package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.DataChannel.DsState;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Writes a new data storage mode to the master's port. The agent reconnects the device afterwards,
 * so the master applies the mode at the next start-up of the port.
 */
public class DataStorageSwitchService extends AbstractService<Void> {

    @Inject MasterCommunication master;
    private DsState newState = DsState.DISABLE;
    private boolean wasDisabled;


    /**
     * @param wasDisabled whether data storage was DISABLE when the command ran: then the
     *                    directions are written before data storage is switched active;
     *                    otherwise the active state is written first.
     */
    public void restart(final DsState newState, final boolean wasDisabled) {
        this.newState = Objects.requireNonNull(newState);
        this.wasDisabled = wasDisabled;
        super.restart();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            final DsState newState = DataStorageSwitchService.this.newState;
            final boolean wasDisabled = DataStorageSwitchService.this.wasDisabled;

            @Override protected Void call() throws Exception {
                final boolean isActive = !Objects.equals(newState, DsState.DISABLE);
                final boolean isUp = EnumSet.of(DsState.UP_DOWN, DsState.UP_ONLY).contains(newState);
                final boolean isDown = EnumSet.of(DsState.UP_DOWN, DsState.DOWN_ONLY).contains(newState);
                synchronized (master) {
                    if (!wasDisabled) {
                        write(IqProtocol.Parameter.DS_ACTIVE_STATE, isActive);
                    }
                    write(IqProtocol.Parameter.DS_UPLOAD_ENABLE, isUp);
                    write(IqProtocol.Parameter.DS_DOWNLOAD_ENABLE, isDown);
                    if (wasDisabled) {
                        write(IqProtocol.Parameter.DS_ACTIVE_STATE, isActive);
                    }
                }
                return null;
            }

            private void write(final IqProtocol.Parameter parameter, final boolean isSet) throws IOException {
                master.writeIqParameter(parameter.getCode(), (byte) (isSet ? 1 : 0));
            }
        };
    }

}
