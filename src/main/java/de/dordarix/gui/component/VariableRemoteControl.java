/*
 * Shows the device-side value of a readable variable in a label and restyles it for stale values
 * and ISDU errors. Any change of the remote slot's value, ISDU error or irrelevant flag reruns
 * update, which rebuilds the whole label state from the slot; the cell is disabled while the
 * control is inactive.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.gui.util.Activable;
import de.dordarix.iolink.comm.IsduException;

import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.util.Pair;

/**
 * Cell control of a variable menu that shows the device value of a readable variable. A stale
 * (irrelevant) value is marked, and an ISDU error shows its name from the lookup function, with
 * the description as tooltip.
 */
public class VariableRemoteControl extends AbstractCellControl implements Activable {

    /**
     * CSS pseudo-class set on the label while the slot's value is irrelevant.
     */
    private static final PseudoClass IRRELEVANT = PseudoClass.getPseudoClass("irrelevant");

    @FXML Label valueLabel;

    private final VariableEntityReference reference;
    private final Function<? super IsduException, Pair<String, Optional<String>>> lookup;

    /**
     * Starts false, so the cell stays disabled until the control is activated.
     */
    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();

    private VariableRemoteControl(Factory factory, VariableEntityReference reference,
                                  Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory);
        this.reference = Objects.requireNonNull(reference);
        this.lookup = Objects.requireNonNull(lookup);
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return isActiveProperty;
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        super.initialize(resources);
        final ValueSlot slot = reference.getRemoteSlot();
        // Values are not live while the device is inactive.
        parent.disableProperty().bind(isActiveProperty.not());

        slot.valueProperty().addListener((observable, oldValue, newValue) -> update(slot));
        slot.isduExceptionProperty().addListener((observable, oldValue, newValue) -> update(slot));
        slot.irrelevantProperty().addListener((observable, oldValue, newValue) -> update(slot));
        // Shows the state the slot already has, since the listeners fire only on later changes.
        update(slot);
    }

    private void update(ValueSlot slot) {
        final IsduException e = slot.isduExceptionProperty().get();
        // Both pseudo-classes are set or cleared on every call, so neither outlives the state that
        // caused it.
        valueLabel.pseudoClassStateChanged(IRRELEVANT, slot.isIrrelevant());
        valueLabel.pseudoClassStateChanged(ERROR, Objects.nonNull(e));

        // Without an error the value is shown and any tooltip left from an earlier error is
        // removed.
        if (Objects.isNull(e)) {
            valueLabel.setText(slot.getValue());
            valueLabel.setTooltip(null);
            return;
        }

        // With an error the value is not shown; the label gets the name and description that the
        // lookup gives for the error.
        showError(valueLabel, lookup.apply(e));
    }

    /**
     * Creates the controls; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        public VariableRemoteControl createInstance(VariableEntityReference reference,
                                                    Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
            return new VariableRemoteControl(this, reference, lookup);
        }
    }
}
