package de.dordarix.format.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value computed on the first {@link #get()} and kept afterwards.
 */
public final class Lazy<T> {

    private Supplier<? extends T> supplier;
    private T value;

    private Lazy(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    /**
     * Does not call the supplier.
     */
    public static <T> Lazy<T> create(Supplier<? extends T> supplier) {
        return new Lazy<>(Objects.requireNonNull(supplier));
    }

    public synchronized T get() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
