package de.dordarix.gui.util;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Helpers around the operating system.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Opens a local file with the given document opener (e.g. {@code hostServices::showDocument}),
     * which takes a URI string.
     */
    public static void showDocument(final String path, final Consumer<String> showDocument) {
        Objects.requireNonNull(showDocument).accept(Paths.get(path).toAbsolutePath().toUri().toString());
    }
}
