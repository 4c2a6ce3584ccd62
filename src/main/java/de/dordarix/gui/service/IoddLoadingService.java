/*
 * Loads one IODD file off the FX thread. restart stores the path and createTask copies it, so a
 * later restart cannot change the file a running task reads. IoddReader.read yields the pair, and
 * anything it throws fails the task.
 */
package de.dordarix.gui.service;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.format.IoddReader;

import java.nio.file.Path;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Reads an IODD file into its device entity and the reader's warnings.
 */
public class IoddLoadingService extends AbstractService<Pair<DeviceEntity, String[]>> {

    private Path path;

    @Inject
    public IoddLoadingService() {
    }

    public void restart(final Path path) {
        this.path = Objects.requireNonNull(path);
        super.restart();
    }

    @Override
    protected Task<Pair<DeviceEntity, String[]>> createTask() {
        final Path file = path;
        return new Task<Pair<DeviceEntity, String[]>>() {
            @Override
            protected Pair<DeviceEntity, String[]> call() throws Exception {
                return IoddReader.read(file);
            }
        };
    }
}
