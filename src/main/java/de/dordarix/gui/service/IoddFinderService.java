/*
 * Downloads the IODD for one device and unpacks it locally. restart stores the device info, and
 * createTask turns it into the request address and the per-device target folder. The task then
 * sends the request off the FX thread and streams the zip into unzip. A 404, whether seen in the
 * response code or raised by getInputStream as FileNotFoundException, gives an empty result. Any
 * other I/O error fails the task with an i18n-keyed message that carries the address.
 */
package de.dordarix.gui.service;

import de.dordarix.iolink.comm.DataChannel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.concurrent.Task;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Asks the IODD finder for the IODD of a device. The finder URL is a format with the vendor id
 * and the device id (decimal, {@code %d}); it answers a zip with the IODD and its images, or
 * 404. The zip is unpacked into {@code <path.iodds>/<vendorId>-<deviceId>/}; the value is the
 * IODD's path, empty when the finder has none.
 */
public class IoddFinderService extends AbstractService<Optional<Path>> {

    @Inject @Named("url.iodd.finder") String url;
    @Inject @Named("path.iodds") Path folder;

    /**
     * Null until the first restart(DeviceInfo); createTask dereferences it, so the inherited
     * restart() before then fails with a NullPointerException.
     */
    private DataChannel.DeviceInfo deviceInfo;

    @Inject
    public IoddFinderService() {
    }

    public Optional<DataChannel.DeviceInfo> getDeviceInfo() {
        return Optional.ofNullable(deviceInfo);
    }

    public void restart(final DataChannel.DeviceInfo deviceInfo) {
        this.deviceInfo = Objects.requireNonNull(deviceInfo);
        super.restart();
    }

    @Override
    protected Task<Optional<Path>> createTask() {
        // Both are computed when the task is created, so a later restart for another device cannot
        // redirect a running download; for vendor 310 and device 1234 the folder is 310-1234 under
        // path.iodds.
        final String address = String.format(url, deviceInfo.getVendorId(), deviceInfo.getDeviceId());
        final Path target = folder.resolve(String.format("%d-%d", deviceInfo.getVendorId(), deviceInfo.getDeviceId()));

        return new Task<Optional<Path>>() {
            @Override
            protected Optional<Path> call() throws Exception {
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    // getResponseCode sends the request, and a 404 returns before any folder is
                    // created.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                        return Optional.empty();

                    try (InputStream in = connection.getInputStream()) {
                        return unzip(in, target);
                    }
                }
                catch (final FileNotFoundException e) {
                    return Optional.empty();
                }
                catch (final IOException e) {
                    throw new IOException(String.format("i18n|gui.service.finder|%s", address), e);
                }
            }
        };
    }

    private static Optional<Path> unzip(final InputStream in, final Path target) throws IOException {
        Files.createDirectories(target);

        Path iodd = null;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); Objects.nonNull(entry); entry = zip.getNextEntry()) {
                // Only plain file names; entries with folders are skipped.
                final Path name = target.getFileSystem().getPath(entry.getName()).getFileName();
                // For an entry img/logo.png the file name logo.png differs from the entry name, so
                // the entry is skipped; names with .. parts are skipped the same way.
                if (entry.isDirectory() || Objects.isNull(name) || !name.toString().equals(entry.getName()))
                    continue;

                final Path file = target.resolve(name);
                // ZipInputStream stops reading at the end of the current entry, so only this
                // entry's bytes are copied.
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                // The first name like X-IODD1.1.xml wins; X-IODD1.1-de.xml fails the pattern
                // because de breaks the digit groups before xml.
                if (Objects.isNull(iodd) && name.toString().matches(".*IODD(\\d+.)+xml"))
                    iodd = file;
            }
        }
        return Optional.ofNullable(iodd);
    }
}
