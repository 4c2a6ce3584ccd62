/*
 * Switches the device into boot mode with ISDU commands and then checks that boot mode is active,
 * pausing one second between tries. When either step runs out of tries, it sends a device reset
 * and throws an ApplicationException. The task catches that exception and hands it to the feedback
 * consumer on the FX thread; success is reported with null. Callers use restart(counter, feedback)
 * so the task picks up both values when it is created. BootModeMixin reaches the master through
 * getMasterCommunication.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.domain.util.Exceptions;
import de.dordarix.gui.ApplicationException;
import de.dordarix.gui.mixin.BootModeMixin;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.IsduCommand;

import java.lang.ref.SoftReference;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.inject.Inject;

public class DeviceFirmwareActivateService extends AbstractService<Void> implements BootModeMixin {

    private static final int WAITING_TIMEOUT_IN_MSEC = 1000;
    @Inject MasterCommunication master;
    private int activationRetryCounter;
    /**
     * Held softly, so the service does not keep the callback alive; once it is collected, get
     * returns null and no result is reported.
     */
    private SoftReference<Consumer<? super Exception>> feedback;


    public DeviceFirmwareActivateService() {
        // An empty reference makes get return null, so a plain restart runs without feedback.
        feedback =  new SoftReference<>(null);
    }

    @Override
    public MasterCommunication getMasterCommunication() {
        return master;
    }

    public void restart(final int counter, final Consumer<? super Exception> feedback) {
        // Enforces at least three retries: a counter of 1 becomes 3, while 10 stays 10.
        activationRetryCounter = Math.max(3, counter);
        this.feedback = new SoftReference<>(feedback);
        super.restart();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            // Both values are copied when the task is created, so a later restart with new values
            // does not change a running task.
            final int activationRetryCounter = DeviceFirmwareActivateService.this.activationRetryCounter;
            final Consumer<? super Exception> feedback = DeviceFirmwareActivateService.this.feedback.get();

            @Override protected Void call() throws Exception {
                try {
                    // activate boot mode
                    for (int i = 0; Exceptions.ignore(() -> {
                        master.isduCommand(IsduCommand.BM_ACTIVATE);
                    }); i++) {
                        // With a counter of 3, passes 0 to 2 sleep and retry; pass 3 resets and
                        // throws, so there are at most four activation attempts.
                        if (i < activationRetryCounter) {
                            Thread.sleep(WAITING_TIMEOUT_IN_MSEC);
                            continue;
                        } else {
                            // Errors from the reset are ignored, so the ApplicationException below
                            // is the one reported.
                            Exceptions.ignore(() -> {
                                master.isduCommand(IsduCommand.DEVICE_RESET);
                            });
                            Thread.sleep(WAITING_TIMEOUT_IN_MSEC);
                            throw new ApplicationException("i18n|gui.service.fw-update.activate");
                        }
                    }

                    // check boot mode
                    for (int i = 0; Exceptions.ignore(() -> isBootModeActive(), true); i++) {
                        // Same pattern as above with a fixed limit: passes 0 to 2 wait, and pass 3
                        // resets and throws.
                        if (i < 3) {
                            Thread.sleep(WAITING_TIMEOUT_IN_MSEC);
                            continue;
                        } else {
                            Exceptions.ignore(() -> {
                                master.isduCommand(IsduCommand.DEVICE_RESET);
                            });
                            Thread.sleep(WAITING_TIMEOUT_IN_MSEC);
                            throw new ApplicationException("i18n|gui.service.fw-update.fallback");
                        }
                    }
                    if (Objects.nonNull(feedback)) {
                        Platform.runLater(() -> feedback.accept(null));
                    }
                } catch (ApplicationException e) {
                    if (Objects.nonNull(feedback)) {
                        Platform.runLater(() -> feedback.accept(e));
                    }
                }
                // The result is always null; the outcome reaches callers only through feedback.
                return null;
            }
        };
    }

}
