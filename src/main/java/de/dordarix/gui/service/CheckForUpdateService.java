package de.dordarix.gui.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Task;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Fetches the latest version of the program: the trimmed text the update URL answers.
 */
public class CheckForUpdateService extends AbstractService<String> {

    /**
     * Wait of the check started with the program, so the window comes up first.
     */
    private static final long START_DELAY_MILLIS = 2000L;

    @Inject @Named("url.update") String url;

    private boolean isAtStart;

    @Inject
    public CheckForUpdateService() {
    }

    @Override
    public void restart() {
        restart(false);
    }

    /**
     * @param isAtStart true for the check that runs when the program starts; it waits a moment.
     */
    public void restart(final boolean isAtStart) {
        this.isAtStart = isAtStart;
        super.restart();
    }

    @Override
    protected Task<String> createTask() {
        final boolean isDelayed = isAtStart;
        final String address = url;

        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                if (isDelayed)
                    Thread.sleep(START_DELAY_MILLIS);

                try {
                    final URLConnection connection = new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (InputStream in = connection.getInputStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    }
                }
                catch (final IOException e) {
                    throw new IOException(String.format("i18n|gui.service.update|%s", address), e);
                }
            }
        };
    }
}
