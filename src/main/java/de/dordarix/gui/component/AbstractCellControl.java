package de.dordarix.gui.component;

import de.dordarix.gui.util.Selectable;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.util.Pair;

/**
 * Base of the cell controls of the menus: the root follows the selection of the row with the
 * "selected" pseudo class. Subclasses call {@link #initialize} of this class first.
 */
abstract class AbstractCellControl extends AbstractComponent implements Selectable {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");

    private final BooleanProperty isSelectedProperty = new SimpleBooleanProperty();

    AbstractCellControl(AbstractFactory factory) {
        super(factory);
    }

    @Override
    public BooleanProperty isSelectedProperty() {
        return isSelectedProperty;
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        isSelectedProperty.addListener((observable, oldValue, newValue) -> parent.pseudoClassStateChanged(SELECTED, newValue));
    }

    /**
     * Shows an error of the ISDU lookup function: its name as text, its description as tooltip.
     */
    static void showError(Labeled label, Pair<String, Optional<String>> error) {
        label.setText(error.getKey());
        label.setTooltip(error.getValue().map(Tooltip::new).orElse(null));
    }
}
