package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Writes or reads one BLOB over ISDU (BLOB transfer profile): BLOB_ID selects the channel (positive
 * to write, negative to read) and BLOB_CHANNEL carries the segments. The transfer always ends with
 * BLOB_ID 0, also after an error or a cancel.
 *
 * <p>Not a singleton: the agent holds one instance for the firmware upload and one for other
 * BLOBs.</p>
 */
public class DeviceBlobTransferService extends AbstractService<Void> {

    private static final int SEGMENT_SIZE = 200;
    @Inject MasterCommunication master;
    private int channelId;
    private byte[] bytes;
    private SoftReference<Consumer<? super Exception>> feedback = new SoftReference<>(null);
    @SuppressWarnings("unchecked")
    private final ReadOnlyObjectWrapper<Pair<Instant, byte[]>> readBytesWrapper = new ReadOnlyObjectWrapper<>();


    /**
     * Writes the bytes to the channel (greater than 0). The feedback gets null on success or the
     * device's IsduException, on the FX thread.
     */
    public void restart(final int channelId, final byte[] bytes, final Consumer<? super Exception> feedback) {
        this.channelId = channelId;
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        this.feedback = new SoftReference<>(feedback);
        super.restart();
    }

    /**
     * Reads the channel -channelId (channelId less than 0) into readBytesProperty. The feedback as
     * for the write.
     */
    public void restart(final int channelId, final Consumer<? super Exception> feedback) {
        this.channelId = channelId;
        this.bytes = null;
        this.feedback = new SoftReference<>(feedback);
        super.restart();
    }

    /**
     * The bytes read so far, set on the FX thread after each segment; the read is complete when
     * its feedback gets null. A read starts with an empty array.
     */
    public ReadOnlyObjectProperty<Pair<Instant, byte[]>> readBytesProperty() {
        return readBytesWrapper.getReadOnlyProperty();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            final int channelId = DeviceBlobTransferService.this.channelId;
            final byte[] bytes = DeviceBlobTransferService.this.bytes;
            final Consumer<? super Exception> feedback = DeviceBlobTransferService.this.feedback.get();

            @Override protected Void call() throws Exception {
                Exception result = null;
                try {
                    master.isduWrite(IsduIndex.BLOB_ID.getValue(), new byte[]{(byte) channelId});
                    try {
                        if (Objects.nonNull(bytes)) {
                            write();
                        } else {
                            read();
                        }
                    } finally {
                        master.isduWrite(IsduIndex.BLOB_ID.getValue(), new byte[]{0});
                    }
                } catch (IsduException e) {
                    result = e;
                }
                // A cancelled transfer reports nothing.
                if (!isCancelled() && Objects.nonNull(feedback)) {
                    final Exception e = result;
                    Platform.runLater(() -> feedback.accept(e));
                }
                return null;
            }

            private void write() throws IOException, IsduException {
                for (int offset = 0; offset < bytes.length && !isCancelled(); offset += SEGMENT_SIZE) {
                    final int end = Math.min(bytes.length, offset + SEGMENT_SIZE);
                    master.isduWrite(IsduIndex.BLOB_CHANNEL.getValue(), Arrays.copyOfRange(bytes, offset, end));
                    updateProgress(end, bytes.length);
                }
            }

            private void read() throws IOException, IsduException {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The size is not known before the end, so the progress stays indeterminate until
                // the empty segment arrives.
                byte[] segment = new byte[0];
                do {
                    out.write(segment, 0, segment.length);
                    final byte[] read = out.toByteArray();
                    Platform.runLater(() -> readBytesWrapper.set(new Pair<>(Instant.now(), read)));
                } while (!isCancelled() && (segment = master.isduRead(IsduIndex.BLOB_CHANNEL.getValue())).length != 0);
                if (!isCancelled()) {
                    updateProgress(1, 1);
                }
            }
        };
    }

}
