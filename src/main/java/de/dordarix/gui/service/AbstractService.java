package de.dordarix.gui.service;

import javafx.concurrent.Service;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Base of the program's one-shot services. Subclasses supply only createTask, plus restart
 * overloads of their own that store the arguments and then call restart().
 */
public abstract class AbstractService<T> extends Service<T> {

    private boolean cancelled;


    protected AbstractService() {
        // cancel() cannot stop a task that has already returned, so its SUCCEEDED or FAILED is
        // still delivered later; the state that waited for it has been left by then, so such a
        // run must not reach the onSucceeded and onFailed handlers.
        EventHandler<WorkerStateEvent> dropWhenCancelled = event -> {
            if (cancelled) {
                event.consume();
            }
        };
        addEventFilter(WorkerStateEvent.WORKER_STATE_SUCCEEDED, dropWhenCancelled);
        addEventFilter(WorkerStateEvent.WORKER_STATE_FAILED, dropWhenCancelled);
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    @Override
    public void start() {
        cancelled = false;
        super.start();
    }

}
