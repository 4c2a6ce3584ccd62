package de.dordarix.gui.component;

import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.gui.util.Activable;
import de.dordarix.gui.util.Observables;
import de.dordarix.gui.util.Selectable;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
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
public class ProcessDataLocalControl extends AbstractComponent implements Selectable, Activable {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");

    @FXML TextField valueField;
    @FXML Label errorLabel;
    @FXML Button setButton, eraseButton;

    private final ProcessDataEntityReference reference;
    private final Runnable eraseAll;
    private final Runnable setAll;

    private final BooleanProperty isSelectedProperty = new SimpleBooleanProperty();
    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();
    private final BooleanProperty isAnyNotModifiedProperty = new SimpleBooleanProperty(true);
    private final BooleanProperty isMoreThanTwoModifiedProperty = new SimpleBooleanProperty();
    private final BooleanProperty isAnyConverterExceptionProperty = new SimpleBooleanProperty();

    private ProcessDataLocalControl(Factory factory, ProcessDataEntityReference reference, Runnable eraseAll, Runnable setAll) {
        super(factory);
        this.reference = Objects.requireNonNull(reference);
        this.eraseAll = Objects.requireNonNull(eraseAll);
        this.setAll = Objects.requireNonNull(setAll);
    }

    @Override
    public BooleanProperty isSelectedProperty() {
        return isSelectedProperty;
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return isActiveProperty;
    }

    /**
     * True while no process data reference of the pane has a local value.
     */
    public BooleanProperty isAnyNotModifiedProperty() {
        return isAnyNotModifiedProperty;
    }

    /**
     * True while two or more references have local values; the buttons then say "all".
     */
    public BooleanProperty isMoreThanTwoModifiedProperty() {
        return isMoreThanTwoModifiedProperty;
    }

    /**
     * True while any local value of the pane cannot be converted; nothing can be set then.
     */
    public BooleanProperty isAnyConverterExceptionProperty() {
        return isAnyConverterExceptionProperty;
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        final ValueSlot slot = reference.getLocalSlot().get();
        isSelectedProperty.addListener((observable, oldValue, newValue) -> parent.pseudoClassStateChanged(SELECTED, newValue));

        // The field follows the slot, e.g. it empties when the values are set or erased.
        valueField.setText(slot.getValue());
        slot.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!Objects.equals(valueField.getText(), newValue))
                valueField.setText(newValue);
        });
        valueField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue)
                commit();
        });
        valueField.promptTextProperty().bind(reference.getRemoteSlot().valueProperty());

        errorLabel.textProperty().bind(Observables.convert(slot.converterExceptionProperty(), e -> i18n(e.getMessage()), ""));
        errorLabel.visibleProperty().bind(slot.converterExceptionProperty().isNotNull());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        slot.converterExceptionProperty().addListener((observable, oldValue, newValue)
            -> valueField.pseudoClassStateChanged(ERROR, Objects.nonNull(newValue)));

        setButton.textProperty().bind(Bindings.when(isMoreThanTwoModifiedProperty)
            .then(getString("gui.control.setall")).otherwise(getString("gui.control.set")));
        setButton.disableProperty().bind(isActiveProperty.not().or(isAnyNotModifiedProperty).or(isAnyConverterExceptionProperty));
        eraseButton.textProperty().bind(Bindings.when(isMoreThanTwoModifiedProperty)
            .then(getString("gui.control.eraseall")).otherwise(getString("gui.control.erase")));
        eraseButton.disableProperty().bind(isAnyNotModifiedProperty);
    }

    @FXML
    void onCommit(ActionEvent e) {
        commit();
    }

    @FXML
    void onSet(ActionEvent e) {
        commit();
        setAll.run();
    }

    /**
     * Erase all leaves values that cannot be converted (they have no bytes), so this control's own
     * value is erased as well.
     */
    @FXML
    void onErase(ActionEvent e) {
        eraseAll.run();
        reference.getLocalSlot().get().clear();
    }

    private void commit() {
        final ValueSlot slot = reference.getLocalSlot().get();
        if (!Objects.equals(valueField.getText(), slot.getValue()))
            slot.setValue(valueField.getText());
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
