package de.dordarix.gui.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.util.Pair;

/**
 * Bindings that derive values from observables.
 */
public final class Observables {

    private Observables() {
    }

    /**
     * {@code fn(value)}, or {@code dflt} while the value is null.
     */
    public static <T, R> ObjectBinding<R> convert(final ObservableValue<T> src,
            final Function<? super T, ? extends R> fn, final R dflt) {
        Objects.requireNonNull(fn);
        return Bindings.createObjectBinding(() -> {
            final T value = src.getValue();
            return Objects.isNull(value) ? dflt : fn.apply(value);
        }, src);
    }

    /**
     * {@code fn(a, b)}, or {@code dflt} while either value is null.
     */
    public static <T, U, R> ObjectBinding<R> convert(final ObservableValue<T> a, final ObservableValue<U> b,
            final BiFunction<? super T, ? super U, ? extends R> fn, final R dflt) {
        Objects.requireNonNull(fn);
        return Bindings.createObjectBinding(() -> {
            final T t = a.getValue();
            final U u = b.getValue();
            return Objects.isNull(t) || Objects.isNull(u) ? dflt : fn.apply(t, u);
        }, a, b);
    }

    /**
     * The item's text: unselected, the key plus {@code marker} when a description exists;
     * selected, the key and the description on the next lines, each indented by {@code indent}.
     */
    public static ObservableValue<String> selectable(final ObservableBooleanValue selected,
            final Pair<String, Optional<String>> item, final String marker, final String indent) {
        return Bindings.createStringBinding(() -> {
            if (!item.getValue().isPresent())
                return item.getKey();

            if (!selected.get())
                return item.getKey().concat(marker);

            return item.getKey().concat(indent).concat(item.getValue().get().replace("\n", indent));
        }, selected);
    }
}
