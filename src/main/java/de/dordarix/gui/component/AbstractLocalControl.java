package de.dordarix.gui.component;

import de.dordarix.domain.value.ValueSlot;
import de.dordarix.gui.util.Activable;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;

/**
 * Base of the cell controls that edit the local slot of a reference: the text is taken into the
 * slot, "erase all" empties the slots of the pane, and the buttons say "all" while two or more
 * references hold local values.
 */
abstract class AbstractLocalControl extends AbstractCellControl implements Activable {

    private final Runnable eraseAll;

    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();
    private final BooleanProperty isTwoOrMoreModifiedProperty = new SimpleBooleanProperty();
    private final BooleanProperty isAnyConverterExceptionProperty = new SimpleBooleanProperty();

    AbstractLocalControl(AbstractFactory factory, Runnable eraseAll) {
        super(factory);
        this.eraseAll = Objects.requireNonNull(eraseAll);
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return isActiveProperty;
    }

    /**
     * True while two or more references have local values; the buttons then say "all".
     */
    public BooleanProperty isTwoOrMoreModifiedProperty() {
        return isTwoOrMoreModifiedProperty;
    }

    /**
     * True while any local value of the pane cannot be converted; nothing can be set or written
     * then.
     */
    public BooleanProperty isAnyConverterExceptionProperty() {
        return isAnyConverterExceptionProperty;
    }

    /**
     * The local slot of the reference.
     */
    abstract ValueSlot getLocalSlot();

    /**
     * A button text: the text of {@code allKey} while two or more references have local values,
     * else that of {@code key}.
     */
    StringBinding buttonText(String key, String allKey) {
        return Bindings.when(isTwoOrMoreModifiedProperty).then(getString(allKey)).otherwise(getString(key));
    }

    /**
     * Erase all leaves values that cannot be converted (they have no bytes), so this control's own
     * value is erased as well.
     */
    @FXML
    void onErase(ActionEvent e) {
        eraseAll.run();
        getLocalSlot().clear();
    }

    void commit(String text) {
        final ValueSlot slot = getLocalSlot();
        if (!Objects.equals(text, slot.getValue()))
            slot.setValue(text);
    }
}
