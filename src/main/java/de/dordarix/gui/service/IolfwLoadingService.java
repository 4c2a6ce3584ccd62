/*
 * Loads one firmware file off the FX thread. restart stores the path and createTask copies it, so
 * a later restart cannot change the file a running task reads. The pair comes straight from
 * IolfwReader.read, and anything it throws fails the task.
 */
package de.dordarix.gui.service;

import de.dordarix.domain.FirmwareEntity;
import de.dordarix.format.IolfwReader;

import java.nio.file.Path;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Reads a firmware file (.iolfw) into its firmware entity and the reader's warnings.
 */
public class IolfwLoadingService extends AbstractService<Pair<FirmwareEntity, String[]>> {

    private Path path;

    @Inject
    public IolfwLoadingService() {
    }

    public void restart(final Path path) {
        this.path = Objects.requireNonNull(path);
        super.restart();
    }

    @Override
    protected Task<Pair<FirmwareEntity, String[]>> createTask() {
        final Path file = path;
        return new Task<Pair<FirmwareEntity, String[]>>() {
            @Override
            protected Pair<FirmwareEntity, String[]> call() throws Exception {
                return IolfwReader.read(file);
            }
        };
    }
}
