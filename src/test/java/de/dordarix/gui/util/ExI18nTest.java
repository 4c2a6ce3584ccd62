/*
 * Tests ExI18n with a two-key in-memory bundle. Text starting with i18n| is split at each | into a
 * key and arguments and formatted; other text passes unchanged; an unknown key yields its key and
 * arguments joined by spaces. An exception chain becomes one line per cause, and any cause without
 * the prefix marks the chain as not fully localized.
 */
package de.dordarix.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class ExI18nTest {

    private static final ResourceBundle BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            // The doubled single quotes are MessageFormat escapes, giving literal quotes around
            // argument 1.
            return new Object[][] {{"a", "Port {0} on ''{1}''"}, {"b", "Link lost"}};
        }
    };

    @Test
    void localizesKeyAndArgumentsAndPassesOtherText() {
        assertEquals("Port 7 on 'COM7'", ExI18n.localize("i18n|a|7|COM7", BUNDLE));
        assertEquals("plain | text", ExI18n.localize("plain | text", BUNDLE));
        assertEquals("missing 1", ExI18n.localize("i18n|missing|1", BUNDLE));
    }

    @Test
    void exceptionChainIsLocalizedOnlyWhenEveryMessageIs() {
        final Exception wrapped = new RuntimeException("i18n|b", new IOException("i18n|a|1|x"));
        assertFalse(ExI18n.isNotFullyLocalized(wrapped));
        // Each cause's message goes on its own line, indented by two spaces.
        assertEquals("Link lost\n  Port 1 on 'x'", ExI18n.getLocalizedMessage(wrapped, BUNDLE));

        final Exception raw = new RuntimeException("i18n|b", new IOException("device gone"));
        assertTrue(ExI18n.isNotFullyLocalized(raw));
        // The cause without the prefix is left out rather than shown raw.
        assertEquals("Link lost", ExI18n.getLocalizedMessage(raw, BUNDLE));
        // With no message at all, the exception's simple class name is used.
        assertEquals("NullPointerException", ExI18n.getLocalizedMessage(new NullPointerException(), BUNDLE));
    }
}
