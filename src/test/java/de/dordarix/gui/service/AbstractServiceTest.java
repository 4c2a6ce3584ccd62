package de.dordarix.gui.service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class AbstractServiceTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    /**
     * The FX thread is held until the task has returned, so its success is still pending when the
     * service is cancelled; the handler must not see it.
     */
    @Test
    void aCancelledRunThatHadReturnedFiresNoSuccess() throws Exception {
        CompletableFuture<Task<String>> started = new CompletableFuture<>();
        AbstractService<String> service = new AbstractService<>() {
            @Override protected Task<String> createTask() {
                Task<String> task = new Task<>() {
                    @Override protected String call() {
                        return "done";
                    }
                };
                started.complete(task);
                return task;
            }
        };
        CompletableFuture<Boolean> succeeded = new CompletableFuture<>();
        Platform.runLater(() -> {
            service.setOnSucceeded(event -> succeeded.complete(true));
            service.start();
            try {
                started.get().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            service.cancel();
            // Runs after the pending success has been delivered.
            Platform.runLater(() -> succeeded.complete(false));
        });
        assertFalse(succeeded.get(10, TimeUnit.SECONDS));
    }
}
