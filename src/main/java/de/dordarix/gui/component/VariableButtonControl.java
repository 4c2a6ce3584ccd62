package de.dordarix.gui.component;

import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.reference.ButtonVariableEntityReference;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.util.Activable;
import de.dordarix.iolink.comm.IsduException;

import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Cell control of a variable menu for a button: pressing it writes the button's value to the
 * device at once. An ISDU error of the write shows next to the button until the next press.
 */
public class VariableButtonControl extends AbstractCellControl implements Activable, CommunicationAgent.Mixin {

    @FXML Button button;
    @FXML Label errorLabel;

    private final CommunicationAgent communicationAgent;
    private final ButtonVariableEntityReference reference;
    private final boolean isDataStorageSupport;
    private final Function<? super IsduException, Pair<String, Optional<String>>> lookup;

    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();
    /**
     * The agent keeps its feedback only softly, so the control holds it.
     */
    private final BiConsumer<Integer, IsduException> feedback = this::onWriteResponse;

    private VariableButtonControl(Factory factory, ButtonVariableEntityReference reference, boolean isDataStorageSupport,
                                  Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory);
        this.communicationAgent = factory.communicationAgent;
        this.reference = Objects.requireNonNull(reference);
        this.isDataStorageSupport = isDataStorageSupport;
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

    @Override
    protected void initialize(ResourceBundle resources) {
        super.initialize(resources);
        reference.getDescription().ifPresent(it -> button.setTooltip(new Tooltip(it)));
        button.disableProperty().bind(isActiveProperty.not());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        errorLabel.setVisible(false);
    }

    /**
     * The button's bytes go into a copy of the root item at the reference's subindex, and the
     * composite bytes are written to the root's index.
     */
    @FXML
    void onPress(ActionEvent e) {
        errorLabel.setVisible(false);
        DataItem item = reference.getVariableRoot().getDataItem().takeCopy();
        item.setBytes(reference.getVariableIsduSubindex(), reference.getButtonBytes());
        writeSingleParameterAsync(reference.getVariableIsduIndex(), item.getCompositeBytes(), isDataStorageSupport, feedback);
    }

    private void onWriteResponse(Integer index, IsduException e) {
        if (Objects.isNull(e))
            return;

        showError(errorLabel, lookup.apply(e));
        errorLabel.setVisible(true);
    }

    /**
     * Creates the controls; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        @Inject CommunicationAgent communicationAgent;

        public VariableButtonControl createInstance(ButtonVariableEntityReference reference, boolean isDataStorageSupport,
                                                    Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
            return new VariableButtonControl(this, reference, isDataStorageSupport, lookup);
        }
    }
}
