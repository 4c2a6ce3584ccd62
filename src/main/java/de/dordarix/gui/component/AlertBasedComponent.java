package de.dordarix.gui.component;

import de.dordarix.gui.alert.AbstractAlert;
import de.dordarix.gui.alert.ExceptionAlert;
import de.dordarix.gui.alert.NotificationAlert;
import de.dordarix.gui.alert.WarningAlert;
import de.dordarix.gui.mixin.IsduLookupMixin;
import de.dordarix.gui.util.ExI18n;
import de.dordarix.iolink.comm.IsduException;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * A component that shows alerts below its view. Alerts can be added before the view exists; each
 * one can be closed by the user unless it is fixed, and all alerts of a key can be removed.
 */
public abstract class AlertBasedComponent extends AbstractComponent {

    /**
     * Follows a service's running flag: start, success and failure. A failure becomes an
     * exception alert (a warning if error tolerant), except while in background. The listener's
     * alerts are removed when the service starts again.
     */
    public class RunningPropertyListener<T> implements ChangeListener<Boolean> {

        private final Service<T> service;
        private final BooleanProperty isInBackground;
        private final boolean isErrorTolerant;

        public RunningPropertyListener(final Service<T> service) {
            this(service, false, false);
        }

        public RunningPropertyListener(final Service<T> service, final boolean isInBackground, final boolean isErrorTolerant) {
            this.service = Objects.requireNonNull(service);
            this.isInBackground = new SimpleBooleanProperty(isInBackground);
            this.isErrorTolerant = isErrorTolerant;
        }

        public Service<T> getService() {
            return service;
        }

        public BooleanProperty isInBackgroundProperty() {
            return isInBackground;
        }

        public boolean isInBackground() {
            return isInBackground.get();
        }

        public Object getAlertsBindingKey() {
            return this;
        }

        @Override
        public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
            if (newValue) {
                removeAlertsByKey(getAlertsBindingKey());
                onStart();
            }
            else if (Objects.equals(service.getState(), Worker.State.SUCCEEDED))
                onSuccess(service.getValue());

            else if (Objects.equals(service.getState(), Worker.State.FAILED))
                onError(service.getException());
        }

        protected void onStart() {
        }

        protected void onSuccess(final T value) {
        }

        protected void onError(final Throwable t) {
            if (isInBackground())
                return;

            addAlert(isErrorTolerant ? new WarningAlert(getAlertsBindingKey(), ExI18n.getLocalizedMessage(t, getResources())) :
                    new ExceptionAlert(getAlertsBindingKey(), t));
        }
    }

    /**
     * Shows an alert while a flag is true (after it stayed true for the delay) and removes it
     * when the flag goes false. The flag {@code isWarning} picks a warning, else a notification.
     */
    public class FlagPropertyListener implements ChangeListener<Boolean> {

        private final PauseTransition delay;
        private final Supplier<String> message;
        private final boolean isWarning;

        public FlagPropertyListener(final Duration delay, final String message, final boolean isWarning) {
            this(delay, () -> message, isWarning);
        }

        public FlagPropertyListener(final String message, final boolean isWarning) {
            this(Duration.ZERO, () -> message, isWarning);
        }

        public FlagPropertyListener(final Supplier<String> message, final boolean isWarning) {
            this(Duration.ZERO, message, isWarning);
        }

        private FlagPropertyListener(final Duration delay, final Supplier<String> message, final boolean isWarning) {
            this.delay = new PauseTransition(delay);
            this.message = Objects.requireNonNull(message);
            this.isWarning = isWarning;
            this.delay.setOnFinished(event -> addAlert(isWarning ?
                    new WarningAlert(this, this.message.get()) : new NotificationAlert(this, this.message.get()), true));
        }

        @Override
        public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
            delay.stop();
            removeAlertsByKey(this);
            if (newValue)
                delay.playFromStart();
        }
    }

    /**
     * Shows a non-null throwable as an exception alert; a new value replaces it, null removes it.
     */
    public class ExceptionPropertyListener implements ChangeListener<Throwable> {

        @Override
        public void changed(final ObservableValue<? extends Throwable> observable, final Throwable oldValue, final Throwable newValue) {
            removeAlertsByKey(this);
            if (Objects.nonNull(newValue))
                addAlert(new ExceptionAlert(this, newValue));
        }
    }


    private final ObservableList<AbstractAlert> alerts = FXCollections.observableArrayList();

    private final VBox alertsBox = new VBox();

    protected AlertBasedComponent() {
        alerts.addListener((ListChangeListener<AbstractAlert>) change -> renderAlerts());
    }

    protected AlertBasedComponent(final AbstractFactory factory) {
        super(factory);
        alerts.addListener((ListChangeListener<AbstractAlert>) change -> renderAlerts());
    }

    private void renderAlerts() {
        alertsBox.getChildren().setAll(alerts.stream().map(alert -> alert.createView(getResources(), this::getIconLabel,
                () -> alerts.remove(alert))).collect(Collectors.toList()));
    }

    /**
     * Wraps the loaded view: the view on top, the alerts below. The wrapper carries this
     * component as user data too.
     */
    @Override
    public Parent load() {
        final Parent content = super.load();
        alertsBox.getStyleClass().add("alerts");

        final VBox view = new VBox(content, alertsBox);
        VBox.setVgrow(content, Priority.ALWAYS);
        view.setUserData(this);
        return view;
    }

    public void addAlert(final AbstractAlert alert) {
        alerts.add(Objects.requireNonNull(alert));
    }

    /**
     * @param isReplacing true removes the alerts of the same key first, so only the newest shows.
     */
    public void addAlert(final AbstractAlert alert, final boolean isReplacing) {
        if (isReplacing)
            removeAlertsByKey(alert.getKey());
        addAlert(alert);
    }

    public void removeAlertsByKey(final Object key) {
        alerts.removeIf(alert -> Objects.equals(alert.getKey(), key));
    }

    public Object getAlertsBindingKey() {
        return this;
    }

    /**
     * A short localized text of an ISDU or converter failure.
     */
    public String formatSelectedGenericException(final Exception e) {
        if (e instanceof IsduException && this instanceof IsduLookupMixin)
            return ((IsduLookupMixin) this).lookupIsduException((IsduException) e).getKey();

        return ExI18n.getLocalizedMessage(e, getResources());
    }
}
