package de.dordarix.gui.component;

import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.util.Activable;
import de.dordarix.iolink.comm.IsduException;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.util.Pair;

/**
 * Base of the profile panes that run a transfer through the communication agent: the status label
 * shows how it goes, and a run ends with a message or a failure.
 */
abstract class AbstractProfilePane extends AbstractComponent implements Activable, CommunicationAgent.Mixin {

    @FXML Label statusLabel;

    private final CommunicationAgent communicationAgent;
    private final Function<? super IsduException, Pair<String, Optional<String>>> lookup;

    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();
    /**
     * True while a run is going on.
     */
    final ReadOnlyBooleanWrapper isRunningWrapper = new ReadOnlyBooleanWrapper();

    AbstractProfilePane(AbstractFactory factory, CommunicationAgent communicationAgent,
                        Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory);
        this.communicationAgent = communicationAgent;
        this.lookup = Objects.requireNonNull(lookup);
    }

    @Override
    public CommunicationAgent getCommunicationAgent() {
        return communicationAgent;
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return isActiveProperty;
    }

    void stop(String message) {
        isRunningWrapper.set(false);
        statusLabel.setText(i18n(message));
    }

    /**
     * Device errors show their name from the lookup function, other failures their message.
     */
    void fail(Exception e) {
        stop(e instanceof IsduException ? lookup.apply((IsduException) e).getKey() : e.getMessage());
    }
}
