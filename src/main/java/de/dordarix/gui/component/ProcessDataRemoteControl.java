package de.dordarix.gui.component;

import de.dordarix.domain.reference.ProcessDataEntityReference;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Cell control of the process data menu that shows the live value of its reference.
 */
public class ProcessDataRemoteControl extends AbstractCellControl {

    @FXML Label valueLabel;

    private final ProcessDataEntityReference reference;

    private ProcessDataRemoteControl(Factory factory, ProcessDataEntityReference reference) {
        super(factory);
        this.reference = Objects.requireNonNull(reference);
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        super.initialize(resources);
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
