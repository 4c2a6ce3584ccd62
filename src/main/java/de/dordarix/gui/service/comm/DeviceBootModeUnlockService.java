/*
 * Unlocks firmware update and enters boot mode in one locked exchange: the password is written to
 * its ISDU index, then the BM_ENTER command follows. A device refusal goes to the feedback. A link
 * IOException fails the task without any feedback.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.IsduCommand;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Unlocks the device with its firmware update password and switches it into boot mode.
 */
public class DeviceBootModeUnlockService extends AbstractService<Void> {

    @Inject MasterCommunication master;
    private byte[] password = new byte[0];
    /**
     * Held softly, so the service does not keep the caller's callback alive; if it is gone by the
     * time the task is made, nothing is reported.
     */
    private SoftReference<Consumer<? super Exception>> feedback = new SoftReference<>(null);


    /**
     * The feedback gets null on success or the device's IsduException, on the FX thread.
     */
    public void restart(final byte[] password, final Consumer<? super Exception> feedback) {
        // Copied so that a caller changing its array afterwards cannot change what is written.
        this.password = Arrays.copyOf(password, password.length);
        this.feedback = new SoftReference<>(feedback);
        super.restart();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            final byte[] password = DeviceBootModeUnlockService.this.password;
            final Consumer<? super Exception> feedback = DeviceBootModeUnlockService.this.feedback.get();

            @Override protected Void call() throws Exception {
                Exception result = null;
                try {
                    synchronized (master) {
                        master.isduWrite(IsduIndex.FWUPD_PASSWORD.getValue(), password);
                        // Runs only after the password write succeeded, since a refused write
                        // jumps straight to the catch.
                        master.isduCommand(IsduCommand.BM_ENTER);
                    }
                } catch (IsduException e) {
                    result = e;
                }
                if (Objects.nonNull(feedback)) {
                    final Exception e = result;
                    Platform.runLater(() -> feedback.accept(e));
                }
                return null;
            }
        };
    }

}
