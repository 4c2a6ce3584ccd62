package de.dordarix.gui.alert;

/**
 * A warning, e.g. an IODD loading remark or a device warning.
 */
public class WarningAlert extends AbstractAlert {

    public WarningAlert(final Object key, final String message) {
        this(key, false, message);
    }

    public WarningAlert(final Object key, final boolean isFixed, final String message) {
        super(key, isFixed, message);
    }

    @Override
    protected String getStyle() {
        return "warning";
    }

    @Override
    protected String getGlyph() {
        return "\uf071";
    }
}
