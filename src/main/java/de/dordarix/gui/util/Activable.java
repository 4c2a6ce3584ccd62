package de.dordarix.gui.util;

import javafx.beans.property.BooleanProperty;

/**
 * Something that can be switched active, e.g. a control that talks to the connected device.
 */
public interface Activable {

    BooleanProperty isActiveProperty();

    default boolean isActive() {
        return isActiveProperty().get();
    }
}
