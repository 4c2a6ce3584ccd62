package de.dordarix.gui.component;

import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.gui.util.Activable;
import de.dordarix.gui.util.Selectable;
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
import javafx.scene.control.Tooltip;
import javafx.util.Pair;

/**
 * Cell control of a variable menu that shows the device value of a readable variable. A stale
 * (irrelevant) value is marked, and an ISDU error shows its name from the lookup function, with
 * the description as tooltip.
 */
public class VariableRemoteControl extends AbstractComponent implements Selectable, Activable {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    private static final PseudoClass IRRELEVANT = PseudoClass.getPseudoClass("irrelevant");
    private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");

    @FXML Label valueLabel;

    private final VariableEntityReference reference;
    private final Function<? super IsduException, Pair<String, Optional<String>>> lookup;

    private final BooleanProperty isSelectedProperty = new SimpleBooleanProperty();
    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();

    private VariableRemoteControl(Factory factory, VariableEntityReference reference,
                                  Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory);
        this.reference = Objects.requireNonNull(reference);
        this.lookup = Objects.requireNonNull(lookup);
    }

    @Override
    public BooleanProperty isSelectedProperty() {
        return isSelectedProperty;
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return isActiveProperty;
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        final ValueSlot slot = reference.getRemoteSlot();
        isSelectedProperty.addListener((observable, oldValue, newValue) -> parent.pseudoClassStateChanged(SELECTED, newValue));
        // Values are not live while the device is inactive.
        parent.disableProperty().bind(isActiveProperty.not());

        slot.valueProperty().addListener((observable, oldValue, newValue) -> update(slot));
        slot.isduExceptionProperty().addListener((observable, oldValue, newValue) -> update(slot));
        slot.irrelevantProperty().addListener((observable, oldValue, newValue) -> update(slot));
        update(slot);
    }

    private void update(ValueSlot slot) {
        final IsduException e = slot.isduExceptionProperty().get();
        valueLabel.pseudoClassStateChanged(IRRELEVANT, slot.isIrrelevant());
        valueLabel.pseudoClassStateChanged(ERROR, Objects.nonNull(e));

        if (Objects.isNull(e)) {
            valueLabel.setText(slot.getValue());
            valueLabel.setTooltip(null);
            return;
        }

        final Pair<String, Optional<String>> error = lookup.apply(e);
        valueLabel.setText(error.getKey());
        valueLabel.setTooltip(error.getValue().map(Tooltip::new).orElse(null));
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
