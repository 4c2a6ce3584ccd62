package de.dordarix.gui.alert;

/**
 * A notification, e.g. a master notification event or the result of the update check.
 */
public class NotificationAlert extends AbstractAlert {

    public NotificationAlert(final Object key, final String message) {
        super(key, false, message);
    }

    @Override
    protected String getStyle() {
        return "notification";
    }

    @Override
    protected String getGlyph() {
        return "\uf05a";
    }
}
