package de.dordarix.gui.component;

import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.gui.util.Selectable;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Cell control of the process data menu that shows the live value of its reference.
 */
public class ProcessDataRemoteControl extends AbstractComponent implements Selectable {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    @FXML Label valueLabel;

    private final ProcessDataEntityReference reference;
    private final BooleanProperty isSelectedProperty = new SimpleBooleanProperty();

    private ProcessDataRemoteControl(Factory factory, ProcessDataEntityReference reference) {
        super(factory);
        this.reference = Objects.requireNonNull(reference);
    }

    @Override
    public BooleanProperty isSelectedProperty() {
        return isSelectedProperty;
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        isSelectedProperty.addListener((observable, oldValue, newValue) -> parent.pseudoClassStateChanged(SELECTED, newValue));
        valueLabel.textProperty().bind(reference.getRemoteSlot().valueProperty());
    }

    /**
     * Creates the controls; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        public ProcessDataRemoteControl createInstance(ProcessDataEntityReference reference) {
            return new ProcessDataRemoteControl(this, reference);
        }
    }
}
