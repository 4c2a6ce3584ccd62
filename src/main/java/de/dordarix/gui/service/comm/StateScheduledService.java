package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.State;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Provides updates on the state of the IO-Link device.
 *
 * <p>The service collects data that is computed by an IO-Link master.
 * In particular the following information is provided:</p>
 * <ul>
 * <li>state of the IO-Link connection</li>
 * <li>process data for IO-Link output (OUT port, module output)</li>
 * <li>process data from IO-Link input (IN port, module input)</li>
 * <li>events sent by the IO-Link device</li>
 * </ul>
 *
 */
public class StateScheduledService extends ScheduledService<Void> {

    @Inject MasterCommunication master;


    private final ReadOnlyObjectWrapper<de.dordarix.iolink.State> ioLinkStateWrapper = new ReadOnlyObjectWrapper<>(de.dordarix.iolink.State.INACTIVE);
    /**
     * A new timestamped Pair is set on every poll, so listeners normally fire even when the data
     * is unchanged.
     */
    @SuppressWarnings("unchecked")
    private final ReadOnlyObjectWrapper<Pair<Instant, byte[]>> processDataOutWrapper = new ReadOnlyObjectWrapper<>();
    @SuppressWarnings("unchecked")
    private final ReadOnlyObjectWrapper<Pair<Instant, byte[]>> processDataInWrapper = new ReadOnlyObjectWrapper<>();
    @SuppressWarnings("unchecked")
    private final ReadOnlyObjectWrapper<Pair<Instant, Event>> eventWrapper = new ReadOnlyObjectWrapper<>();


    /**
     * A single failed poll, e.g. after losing the master, leaves the service failed until restart
     * is called.
     */
    public StateScheduledService() {
        // Do not restart the service after a failure.
        setRestartOnFailure(false);
        // Set the delay between successive executions of the service
        setPeriod(new Duration(300));
    }


    /**
     * Access to the IO-Link state property as read only.
     */
    public ReadOnlyObjectProperty<de.dordarix.iolink.State> ioLinkStateProperty() {
        return ioLinkStateWrapper.getReadOnlyProperty();
    }

    /**
     * Access to the Process Data Out property as read only.
     */
    public ReadOnlyObjectProperty<Pair<Instant, byte[]>> processDataOutProperty() {
        return processDataOutWrapper.getReadOnlyProperty();
    }

    /**
     * Access to the Process Data In property as read only.
     */
    public ReadOnlyObjectProperty<Pair<Instant, byte[]>> processDataInProperty() {
        return processDataInWrapper.getReadOnlyProperty();
    }

    /**
     * Returns the optionally already received event. [Synchron]
     */
    @SuppressWarnings("unchecked")
    public Optional<Pair<Instant, Event>> getEvent() {
        // The value changes only on the FX thread, so calls from other threads may see an older
        // event.
        return Optional.ofNullable(eventWrapper.get());
    }

    /**
     * Access to the last received IO-Link event property as read only. [Asynchron]
     */
    public ReadOnlyObjectProperty<Pair<Instant, Event>> eventProperty() {
        return eventWrapper.getReadOnlyProperty();
    }



    /**
     * Resets the current State of the Service. (Not the last event!)
     */
    @Override public void restart() {
        // The state shows INACTIVE until the first poll of the new run has been applied. The last
        // event is kept, so getEvent still returns it.
        super.restart();
        ioLinkStateWrapper.set(de.dordarix.iolink.State.INACTIVE);
    }


    @Override protected Task<Void> createTask() {
        return new Task<Void>() {
            @SuppressWarnings("unchecked")
            @Override protected Void call() throws Exception {
                final MasterCommunication.Status status = master.getStatus();
                // All values come from the same status snapshot read on the worker thread. They
                // are set with runLater so that properties bound to the UI change only on the FX
                // thread.
                Platform.runLater(() -> ioLinkStateWrapper.set(status.getState()));
                // Each update takes its own Instant.now() when it runs on the FX thread. The
                // timestamps show update time, not read time, and the out and in timestamps may
                // differ slightly.
                Platform.runLater(() -> processDataOutWrapper.set(new Pair<>(Instant.now(), status.getPdOut())));
                Platform.runLater(() -> processDataInWrapper.set(new Pair<>(Instant.now(), status.getPdIn())));
                // No event is fetched in PREOPERATE. If the event flag is still set, the next poll
                // tries again.
                if (status.isEvent() && !Objects.equals(status.getState(), de.dordarix.iolink.State.PREOPERATE)) {
                    // fetch the pending event
                    final Event event = master.readEvent();
                    Platform.runLater(() -> eventWrapper.set(new Pair<>(Instant.now(), event)));
                }
                return null;
            }
        };
    }

}
