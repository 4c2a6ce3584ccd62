package de.dordarix.gui;

/**
 * A failure to be shown to the user. The message has the form "i18n|key" or "i18n|key|args".
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }
}
