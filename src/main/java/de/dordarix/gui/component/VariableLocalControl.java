package de.dordarix.gui.component;

import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.iolink.comm.IsduException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Pair;

/**
 * Cell control of a variable menu that edits the local value of a writable variable: a text
 * field, or a choice when the datatype has single values (editable, since a value range may allow
 * other values). The text is taken on Enter or when the field loses focus. It shows the converter error of the text and the ISDU error of the last
 * write, and, while it holds a value, offers write all and erase all.
 */
public class VariableLocalControl extends AbstractLocalControl {

    @FXML TextField valueField;
    @FXML ComboBox<String> valueChoice;
    @FXML Label errorLabel;
    @FXML Button writeButton, eraseButton;

    private final VariableEntityReference reference;
    private final Runnable writeAll;
    private final Function<? super IsduException, Pair<String, Optional<String>>> lookup;

    private VariableLocalControl(Factory factory, VariableEntityReference reference, Runnable eraseAll, Runnable writeAll,
                                 Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory, eraseAll);
        this.reference = Objects.requireNonNull(reference);
        this.writeAll = Objects.requireNonNull(writeAll);
        this.lookup = Objects.requireNonNull(lookup);
    }

    @Override
    ValueSlot getLocalSlot() {
        return reference.getLocalSlot().get();
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        super.initialize(resources);
        final ValueSlot slot = getLocalSlot();

        // A datatype with single values gets the choice, any other the text field.
        final List<String> texts = reference.getSingleValueTexts();
        final boolean isChoice = !texts.isEmpty();
        valueChoice.getItems().setAll(texts);
        valueChoice.setVisible(isChoice);
        valueField.setVisible(!isChoice);

        // Field and choice follow the slot, e.g. they empty after a successful write.
        show(slot.getValue());
        slot.valueProperty().addListener((observable, oldValue, newValue) -> show(newValue));
        valueField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue)
                commit(valueField.getText());
        });
        valueField.promptTextProperty().bind(reference.getRemoteSlot().valueProperty());
        valueChoice.promptTextProperty().bind(reference.getRemoteSlot().valueProperty());

        slot.converterExceptionProperty().addListener((observable, oldValue, newValue) -> showError(slot));
        slot.isduExceptionProperty().addListener((observable, oldValue, newValue) -> showError(slot));
        showError(slot);
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        // The buttons show only while this slot holds a value (or a text that cannot be converted).
        final BooleanBinding isModified = slot.valueProperty().isNotEmpty();
        writeButton.visibleProperty().bind(isModified);
        writeButton.managedProperty().bind(isModified);
        writeButton.disableProperty().bind(isAnyConverterExceptionProperty());
        writeButton.textProperty().bind(buttonText("gui.control.write", "gui.control.writeall"));
        eraseButton.visibleProperty().bind(isModified);
        eraseButton.managedProperty().bind(isModified);
        eraseButton.textProperty().bind(buttonText("gui.control.erase", "gui.control.eraseall"));
    }

    @FXML
    void onCommit(ActionEvent e) {
        commit(valueField.getText());
    }

    @FXML
    void onChoice(ActionEvent e) {
        if (Objects.nonNull(valueChoice.getValue()))
            commit(valueChoice.getValue());
    }

    /**
     * Text typed but not yet taken is taken first (the buttons do not take the focus).
     */
    @FXML
    void onWrite(ActionEvent e) {
        if (valueField.isVisible())
            commit(valueField.getText());
        else
            valueChoice.commitValue();
        writeAll.run();
    }

    private void show(String text) {
        if (!Objects.equals(valueField.getText(), text))
            valueField.setText(text);
        if (!Objects.equals(valueChoice.getValue(), text.isEmpty() ? null : text))
            valueChoice.setValue(text.isEmpty() ? null : text);
    }

    /**
     * The converter error wins over the ISDU error of the last write.
     */
    private void showError(ValueSlot slot) {
        final Optional<Pair<String, Optional<String>>> error = Optional.ofNullable(slot.converterExceptionProperty().get())
            .map(it -> new Pair<>(i18n(it.getMessage()), Optional.<String>empty()))
            .or(() -> Optional.ofNullable(slot.isduExceptionProperty().get()).map(lookup));

        errorLabel.setText(error.map(Pair::getKey).orElse(""));
        errorLabel.setTooltip(error.flatMap(Pair::getValue).map(Tooltip::new).orElse(null));
        errorLabel.setVisible(error.isPresent());
        valueField.pseudoClassStateChanged(ERROR, error.isPresent());
        valueChoice.pseudoClassStateChanged(ERROR, error.isPresent());
    }

    /**
     * Creates the controls; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        public VariableLocalControl createInstance(VariableEntityReference reference, boolean isBlockParameterSupport,
                                                   boolean isDataStorageSupport, Runnable eraseAll, Runnable writeAll,
                                                   Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
            // The pane writes the values itself, so the block parameter and data storage flags are
            // not needed by the control.
            return new VariableLocalControl(this, reference, eraseAll, writeAll, lookup);
        }
    }
}
