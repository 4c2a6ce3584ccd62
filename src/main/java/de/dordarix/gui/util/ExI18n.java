package de.dordarix.gui.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Resolves the {@code i18n|key|arg1|arg2...} convention of messages through a resource bundle.
 * The bundle value is a {@link MessageFormat} pattern ({@code {0}}, {@code ''} for a quote) that
 * takes the arguments as strings; text without the prefix passes through unchanged.
 */
public final class ExI18n {

    public static final String PREFIX = "i18n|";

    private ExI18n() {
    }

    public static boolean isLocalizable(final String text) {
        return Objects.nonNull(text) && text.startsWith(PREFIX);
    }

    /**
     * Localizes one message. An unknown key gives the key and its arguments.
     */
    public static String localize(final String text, final ResourceBundle resources) {
        if (!isLocalizable(text))
            return text;

        final String[] parts = text.substring(PREFIX.length()).split("\\|", -1);
        final Object[] args = Arrays.copyOfRange(parts, 1, parts.length, Object[].class);

        if (Objects.isNull(resources) || !resources.containsKey(parts[0]))
            return String.join(" ", parts);

        return MessageFormat.format(resources.getString(parts[0]), args);
    }

    /**
     * True when some throwable of the cause chain has no {@code i18n|} message.
     */
    public static boolean isNotFullyLocalized(final Throwable t) {
        for (Throwable it = t; Objects.nonNull(it); it = it.getCause() == it ? null : it.getCause())
            if (!isLocalizable(it.getMessage()))
                return true;

        return false;
    }

    /**
     * The localized messages of the cause chain, one per line; a chain without any gives the
     * outermost throwable's text.
     */
    public static String getLocalizedMessage(final Throwable t, final ResourceBundle resources) {
        final List<String> messages = new ArrayList<>();
        for (Throwable it = t; Objects.nonNull(it); it = it.getCause() == it ? null : it.getCause())
            if (isLocalizable(it.getMessage()))
                messages.add(localize(it.getMessage(), resources));

        if (messages.isEmpty())
            return Objects.nonNull(t.getMessage()) ? t.getMessage() : t.getClass().getSimpleName();

        return String.join("\n  ", messages);
    }
}
