package de.dordarix.gui.component;

import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.gui.util.Observables;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Cell control of the process data menu that edits a process data out value in the reference's
 * local slot. The text is taken on Enter or when the field loses focus; a value that cannot be
 * converted shows the converter error. "Set all" sends every local value through the pane, "erase
 * all" empties them.
 */
public class ProcessDataLocalControl extends AbstractLocalControl {

    @FXML TextField valueField;
    @FXML Label errorLabel;
    @FXML Button setButton, eraseButton;

    private final ProcessDataEntityReference reference;
    private final Runnable setAll;

    private final BooleanProperty isNoneModifiedProperty = new SimpleBooleanProperty(true);

    private ProcessDataLocalControl(Factory factory, ProcessDataEntityReference reference, Runnable eraseAll, Runnable setAll) {
        super(factory, eraseAll);
        this.reference = Objects.requireNonNull(reference);
        this.setAll = Objects.requireNonNull(setAll);
    }

    /**
     * True while no process data reference of the pane has a local value.
     */
    public BooleanProperty isNoneModifiedProperty() {
        return isNoneModifiedProperty;
    }

    @Override
    ValueSlot getLocalSlot() {
        return reference.getLocalSlot().get();
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        super.initialize(resources);
        final ValueSlot slot = getLocalSlot();

        // The field follows the slot, e.g. it empties when the values are set or erased.
        valueField.setText(slot.getValue());
        slot.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!Objects.equals(valueField.getText(), newValue))
                valueField.setText(newValue);
        });
        valueField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue)
                commit(valueField.getText());
        });
        valueField.promptTextProperty().bind(reference.getRemoteSlot().valueProperty());

        errorLabel.textProperty().bind(Observables.convert(slot.converterExceptionProperty(), e -> i18n(e.getMessage()), ""));
        errorLabel.visibleProperty().bind(slot.converterExceptionProperty().isNotNull());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        slot.converterExceptionProperty().addListener((observable, oldValue, newValue)
            -> valueField.pseudoClassStateChanged(ERROR, Objects.nonNull(newValue)));

        setButton.textProperty().bind(buttonText("gui.control.set", "gui.control.setall"));
        setButton.disableProperty().bind(isActiveProperty().not().or(isNoneModifiedProperty).or(isAnyConverterExceptionProperty()));
        eraseButton.textProperty().bind(buttonText("gui.control.erase", "gui.control.eraseall"));
        eraseButton.disableProperty().bind(isNoneModifiedProperty);
    }

    @FXML
    void onCommit(ActionEvent e) {
        commit(valueField.getText());
    }

    @FXML
    void onSet(ActionEvent e) {
        commit(valueField.getText());
        setAll.run();
    }

    /**
     * Creates the controls; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        public ProcessDataLocalControl createInstance(ProcessDataEntityReference reference, Runnable eraseAll, Runnable setAll) {
            return new ProcessDataLocalControl(this, reference, eraseAll, setAll);
        }
    }
}
