package de.dordarix.gui.custom;

/**
 * Customer variants of the program. The active one is chosen by the "app.custom" property;
 * {@link #NONE} is the plain program.
 */
public enum CustomVariant {
    NONE, CDSUTOOL, SENSOIO
}
