/*
 * Serves two modes, chosen by whether params is null. restart(int[]) reads each index
 * independently and publishes a value or an error per index. The write restart sends a list of
 * parameters as one locked block, which SystemCommands may enclose and store depending on
 * Attributes. createTask copies every field into the task, so a restart while a task runs affects
 * only the next task. Every result reaches the FX thread through Platform.runLater, which runs
 * them in posting order.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.IsduCommand;
import de.dordarix.iolink.comm.IsduException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Reads or writes ISDU parameters of the device.
 *
 * <p>Results go to the three last-read/write properties (set on the FX thread, each with a new
 * Instant) and, for writes, to the feedback. A device error never fails the task.</p>
 */
public class IsduRequestService extends AbstractService<Void> {

    @Inject MasterCommunication master;
    private int[] indexes = new int[0];
    /**
     * Null selects read mode; only the write restart sets a list.
     */
    private List<Pair<Integer, byte[]>> params = null;
    /**
     * Soft, so the service does not keep the callback alive; if it is collected before the task is
     * created, no feedback is given.
     */
    private SoftReference<BiConsumer<Integer, ? super IsduException>> feedback = new SoftReference<>(null);
    /**
     * Both are false by default, which means writes go out without any SystemCommand.
     */
    private Attributes attributes = new Attributes(false, false);
    private final ReadOnlyObjectWrapper<Pair<Instant, Integer>> lastWriteIsduIndexWrapper = new ReadOnlyObjectWrapper<>();
    /**
     * Holds successful reads and successful writes alike, as index and bytes.
     */
    private final ReadOnlyObjectWrapper<Pair<Instant, Pair<Integer, byte[]>>> lastReadWriteParameterWrapper = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<Pair<Instant, Pair<Integer, IsduException>>> lastReadIsduExceptionWrapper = new ReadOnlyObjectWrapper<>();


    /**
     * What the device supports for a write.
     */
    public static class Attributes {
        private final boolean isBlockParameterSupport;
        private final boolean isDataStorageSupport;

        public Attributes(boolean isBlockParameterSupport, boolean isDataStorageSupport) {
            this.isBlockParameterSupport = isBlockParameterSupport;
            this.isDataStorageSupport = isDataStorageSupport;
        }

        boolean isBlockParameterSupport() {
            return isBlockParameterSupport;
        }

        boolean isDataStorageSupport() {
            return isDataStorageSupport;
        }
    }


    /**
     * Reads the indexes one after the other.
     */
    public void restart(final int[] indexes) {
        // Copied so later changes to the caller's array do not affect the reads.
        this.indexes = Arrays.copyOf(indexes, indexes.length);
        this.params = null;
        super.restart();
    }

    /**
     * Writes the parameters, enclosed in ParamDownloadStart/End when block parameters are
     * supported and followed by ParamDownloadStore when data storage is supported. The feedback
     * gets (index, null) or (index, exception) per parameter, and (-1, exception) when a
     * SystemCommand for the whole block is refused.
     */
    public void restart(final Iterable<Pair<Integer, byte[]>> params,
                        final BiConsumer<Integer, ? super IsduException> feedback,
                        final Attributes attributes) {
        // The Iterable is consumed here, on the calling thread, into a private list that the task
        // then reads.
        this.params = new ArrayList<>();
        params.forEach(this.params::add);
        this.feedback = new SoftReference<>(feedback);
        this.attributes = Objects.requireNonNull(attributes);
        super.restart();
    }

    public ReadOnlyObjectProperty<Pair<Instant, Integer>> lastWriteIsduIndexProperty() {
        return lastWriteIsduIndexWrapper.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Pair<Instant, Pair<Integer, byte[]>>> lastReadWriteParameterProperty() {
        return lastReadWriteParameterWrapper.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Pair<Instant, Pair<Integer, IsduException>>> lastReadIsduExceptionProperty() {
        return lastReadIsduExceptionWrapper.getReadOnlyProperty();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            final int[] indexes = IsduRequestService.this.indexes;
            final List<Pair<Integer, byte[]>> params = IsduRequestService.this.params;
            final BiConsumer<Integer, ? super IsduException> feedback = IsduRequestService.this.feedback.get();
            final Attributes attributes = IsduRequestService.this.attributes;

            @Override protected Void call() throws Exception {
                if (Objects.isNull(params)) {
                    for (int index : indexes) {
                        // The catch is per index, so one refused index does not stop the rest; an
                        // IOException leaves the loop and fails the task.
                        try {
                            final byte[] bytes = master.isduRead(index);
                            Platform.runLater(() -> lastReadWriteParameterWrapper.set(new Pair<>(Instant.now(), new Pair<>(index, bytes))));
                        } catch (IsduException e) {
                            Platform.runLater(() -> lastReadIsduExceptionWrapper.set(new Pair<>(Instant.now(), new Pair<>(index, e))));
                        }
                    }
                    return null;
                }
                // Other services lock the same master object, so none of their exchanges can fall
                // between the start command, the writes and the end commands.
                synchronized (master) {
                    // A refused start ends the task after (-1, exception) is reported, and nothing
                    // is written.
                    if (attributes.isBlockParameterSupport()
                            && !command(IsduCommand.PARAM_DOWNLOAD_START)) {
                        return null;
                    }
                    // A refused write is reported, and the loop goes on with the next parameter.
                    for (Pair<Integer, byte[]> param : params) {
                        write(param.getKey(), param.getValue());
                    }
                    // END is sent before data storage support is checked. With block and data
                    // storage support and END accepted, STORE follows. With block support and END
                    // refused, nothing follows. Without block support but with data storage, STORE
                    // comes right after the writes. Without data storage, END still goes out but
                    // STORE does not.
                    if ((!attributes.isBlockParameterSupport() || command(IsduCommand.PARAM_DOWNLOAD_END))
                            && attributes.isDataStorageSupport()) {
                        command(IsduCommand.PARAM_DOWNLOAD_STORE);
                    }
                }
                return null;
            }

            private void write(final int index, final byte[] bytes) throws IOException {
                try {
                    master.isduWrite(index, bytes);
                    // Both properties are set in one FX run, index first, and each gets its own
                    // Instant.
                    Platform.runLater(() -> {
                        lastWriteIsduIndexWrapper.set(new Pair<>(Instant.now(), index));
                        lastReadWriteParameterWrapper.set(new Pair<>(Instant.now(), new Pair<>(index, bytes)));
                    });
                    // Queued after the property update, so the feedback sees the properties
                    // already set.
                    report(index, null);
                } catch (IsduException e) {
                    Platform.runLater(() -> lastReadIsduExceptionWrapper.set(new Pair<>(Instant.now(), new Pair<>(index, e))));
                    report(index, e);
                }
            }

            /**
             * @return false when the device refused the command, which is reported with index -1.
             */
            private boolean command(final IsduCommand command) throws IOException {
                // Only an IsduException turns into false; an IOException propagates and fails the
                // task.
                try {
                    master.isduCommand(command);
                    return true;
                } catch (IsduException e) {
                    report(-1, e);
                    return false;
                }
            }

            // Does nothing when no feedback was given or it has been collected.
            private void report(final int index, final IsduException e) {
                if (Objects.nonNull(feedback)) {
                    Platform.runLater(() -> feedback.accept(index, e));
                }
            }
        };
    }

}
