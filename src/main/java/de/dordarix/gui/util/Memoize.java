package de.dordarix.gui.util;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Simple cache for one argument functions.
 * <p>The storing of the results is done in a soft reference.</p>
 *
 */
public class Memoize<T, U> implements Function<T, U> {

    private final Function<T, U> fn;
    /**
     * Keys are held strongly and values softly. ConcurrentHashMap rejects null keys, so
     * apply(null) throws.
     */
    private final Map<T, SoftReference<U>> cache = new ConcurrentHashMap<T, SoftReference<U>>();


    /**
     * Construct the callable function.
     */
    public Memoize(final Function<T, U> fn) {
        this.fn = Objects.requireNonNull(fn);
    }

    /**
     * Clear the internally stored cache values.
     */
    public void clear() {
        cache.clear();
    }

    @Override public U apply(T t) {
        // compute is atomic per key, so fn runs at most once at a time for each key. fn must not
        // call apply on this cache.
        return cache.compute(t, (k, v) -> {
            // A result that was collected, or that was null, is computed again on the next call.
            if (Objects.isNull(v) || Objects.isNull(v.get())) {
                return new SoftReference<>(fn.apply(k));
            } else {
                return v;
            }
        }).get();
    }

}
