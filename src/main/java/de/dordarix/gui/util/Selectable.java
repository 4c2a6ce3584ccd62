package de.dordarix.gui.util;

import javafx.beans.property.BooleanProperty;

/**
 * Something that follows the selection of the row or cell it is shown in.
 */
public interface Selectable {

    BooleanProperty isSelectedProperty();
}
