package de.dordarix.gui.util;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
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
        // call apply on this cache. The value is held strongly until it is returned, so a
        // collection in between cannot turn it into null.
        final AtomicReference<U> value = new AtomicReference<>();
        cache.compute(t, (k, v) -> {
            value.set(Objects.isNull(v) ? null : v.get());
            // A result that was collected, or that was null, is computed again on the next call.
            if (Objects.isNull(value.get())) {
                value.set(fn.apply(k));
                return new SoftReference<>(value.get());
            } else {
                return v;
            }
        });
        return value.get();
    }

}
