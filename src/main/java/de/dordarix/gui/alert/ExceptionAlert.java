/*
 * Alert for a throwable. It is always closable, and getText shows the localized message chain
 * instead of the stored message.
 */
package de.dordarix.gui.alert;

import de.dordarix.gui.util.ExI18n;

import java.util.Objects;
import java.util.ResourceBundle;

/**
 * A failure; the text is the localized message chain of the throwable.
 */
public class ExceptionAlert extends AbstractAlert {

    private final Throwable throwable;

    public ExceptionAlert(final Object key, final Throwable throwable) {
        // A null throwable fails here, before the superclass gets its message. getMessage keeps
        // the throwable's own raw message.
        super(key, false, Objects.requireNonNull(throwable).getMessage());
        this.throwable = throwable;
    }

    @Override
    public String getText(final ResourceBundle resources) {
        return ExI18n.getLocalizedMessage(throwable, resources);
    }

    @Override
    protected String getStyle() {
        return "exception";
    }

    @Override
    protected String getGlyph() {
        return "\uf188";
    }
}
