/*
 * An alert with the "error" style class and its own glyph.
 */
package de.dordarix.gui.alert;

/**
 * An error, e.g. a master or device error event.
 */
public class ErrorAlert extends AbstractAlert {

    public ErrorAlert(final Object key, final String message) {
        this(key, false, message);
    }

    /**
     * The two-argument constructor always makes a closable alert; this one lets the caller fix it.
     */
    public ErrorAlert(final Object key, final boolean isFixed, final String message) {
        super(key, isFixed, message);
    }

    @Override
    protected String getStyle() {
        return "error";
    }

    @Override
    protected String getGlyph() {
        return "\uf06a";
    }
}
