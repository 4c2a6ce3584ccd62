package de.dordarix.gui.util;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

/**
 * The MultiResourceBundle contains information from different resource bundles. [Thread-Safe]
 *
 * <p>If a key is present in several bundles, the value of the last given bundle is used.</p>
 *
 */
public class MultiResourceBundle {

    private final String names[];
    private final Memoize<Locale, ResourceBundle> bundles;


    public MultiResourceBundle(final String ... names) {
        assert names.length != 0;
        // The array is stored as given, so later changes by the caller affect bundles built
        // afterwards.
        this.names = names;
        // One combined bundle is built per locale and cached softly, so it is rebuilt only after
        // it is collected.
        this.bundles = new Memoize<>(this::combine);
    }


    /**
     * Returns a list based resource bundle that is thread safe. [Thread-Safe]
     */
    public ResourceBundle getBundle(final Locale locale) {
        return bundles.apply(locale);
    }


    @SuppressWarnings("serial")
    private ResourceBundle combine(final Locale locale) {
        // ResourceBundle objects contain locale-specific information
        final Object[][] res = Stream.of(names)
                .map(name -> ResourceBundle.getBundle(name, locale))
                .flatMap(b -> b.keySet().stream().map(key -> new String[] {key, b.getString(key)}))
                .toArray(Object[][]::new);
        return new ListResourceBundle() {
            @Override protected Object[][] getContents() {
                return res;
            }
        };
    }

}
