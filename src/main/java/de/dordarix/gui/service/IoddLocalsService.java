/*
 * Looks for an already stored IODD of the connected device without parsing the XML. createTask
 * snapshots the directory list and the two ids. The task walks each existing directory in settings
 * order, keeps files whose names look like IODDs, and hands them to isDeviceIodd newest name
 * first; that method compares the ids in the file's DeviceIdentity tag. The first match ends the
 * whole search, and a cancel is noticed between two files.
 */
package de.dordarix.gui.service;

import de.dordarix.gui.component.Settings;
import de.dordarix.iolink.comm.DataChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import javax.inject.Inject;

/**
 * Searches the IODD directories of the settings (and their subfolders) for an IODD of a device:
 * the first file named like an IODD whose DeviceIdentity has the device's vendor id and device
 * id. Newer IODD versions (by file name) come first.
 */
public class IoddLocalsService extends AbstractService<Optional<Path>> {

    /**
     * Only the first opening DeviceIdentity tag is used, so the ids must be attributes inside it.
     */
    private static final Pattern IDENTITY_PATTERN = Pattern.compile("<DeviceIdentity\\b[^>]*>");
    /**
     * Only decimal digits in double quotes match, so a value like 0x136, or one in single quotes,
     * counts as no match.
     */
    private static final Pattern VENDOR_PATTERN = Pattern.compile("\\bvendorId\\s*=\\s*\"(\\d+)\"");
    private static final Pattern DEVICE_PATTERN = Pattern.compile("\\bdeviceId\\s*=\\s*\"(\\d+)\"");

    @Inject Settings settings;

    private DataChannel.DeviceInfo deviceInfo;

    @Inject
    public IoddLocalsService() {
    }

    public void restart(final DataChannel.DeviceInfo deviceInfo) {
        this.deviceInfo = Objects.requireNonNull(deviceInfo);
        super.restart();
    }

    @Override
    protected Task<Optional<Path>> createTask() {
        // Copied so the background thread iterates a fixed list instead of the live settings
        // property.
        final List<Path> directories = new ArrayList<>(settings.ioddDirectoriesProperty());
        final int vendorId = deviceInfo.getVendorId();
        final int deviceId = deviceInfo.getDeviceId();

        return new Task<Optional<Path>>() {
            @Override
            protected Optional<Path> call() throws Exception {
                for (final Path directory : directories) {
                    if (!Files.isDirectory(directory))
                        continue;

                    final List<Path> files;
                    // Depth 4 reaches files up to three folders below the directory. The stream is
                    // closed before any file is read, and a traversal error fails the task.
                    try (Stream<Path> stream = Files.walk(directory, 4)) {
                        // Sorted on the file name alone, descending: X-IODD1.1.xml comes before
                        // X-IODD1.0.xml, but a name with a later leading letter outranks both.
                        files = stream.filter(it -> it.getFileName().toString().matches(".*IODD(\\d+.)+xml")).
                                sorted(Comparator.comparing((Path it) -> it.getFileName().toString()).reversed()).
                                collect(Collectors.toList());
                    }

                    for (final Path file : files) {
                        if (isCancelled())
                            return Optional.empty();
                        if (isDeviceIodd(file, vendorId, deviceId))
                            return Optional.of(file);
                    }
                }
                return Optional.empty();
            }
        };
    }

    /**
     * Reads the whole file as UTF-8; an unreadable file, or an id too large for int, gives false
     * instead of an error.
     */
    static boolean isDeviceIodd(final Path file, final int vendorId, final int deviceId) {
        try {
            final Matcher identity = IDENTITY_PATTERN.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!identity.find())
                return false;

            final Matcher vendor = VENDOR_PATTERN.matcher(identity.group());
            final Matcher device = DEVICE_PATTERN.matcher(identity.group());
            return vendor.find() && device.find() && Integer.parseInt(vendor.group(1)) == vendorId &&
                    Integer.parseInt(device.group(1)) == deviceId;
        }
        catch (final IOException | NumberFormatException e) {
            return false;
        }
    }
}
