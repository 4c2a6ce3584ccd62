package de.dordarix.domain.menu;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.Observable;

/**
 * A node of a menu tree: a {@link MenuContainer} or a {@link MenuLeaf}.
 *
 * @param <C> the payload of the conditions.
 * @param <L> the entity of the leaves.
 */
public interface MenuNode<C, L> {

    Optional<String> getTitle();

    /**
     * @return the condition under which this node is shown, if any.
     */
    Optional<Condition<C>> getCondition();

    <T> T accept(Visitor<C, L, T> visitor);

    interface Visitor<C, L, T> {

        T visit(MenuContainer<C, L> container);

        T visit(MenuLeaf<C, L> leaf);

        /**
         * @return a visitor giving {@code defaultValue} for containers and {@code fn(leaf)} for leaves.
         */
        static <C, L, T> Visitor<C, L, T> from(T defaultValue, Function<? super MenuLeaf<C, L>, ? extends T> fn) {
            Objects.requireNonNull(fn);
            return new Visitor<C, L, T>() {
                @Override
                public T visit(MenuContainer<C, L> container) {
                    return defaultValue;
                }

                @Override
                public T visit(MenuLeaf<C, L> leaf) {
                    return fn.apply(leaf);
                }
            };
        }
    }

    /**
     * A condition of a node: it holds while its test accepts the payload; the observable tells when
     * the outcome may have changed.
     */
    final class Condition<C> {

        private final C payload;
        private final Predicate<? super C> test;
        private final Observable observable;

        public Condition(C payload, Predicate<? super C> test, Observable observable) {
            this.payload = Objects.requireNonNull(payload);
            this.test = Objects.requireNonNull(test);
            this.observable = Objects.requireNonNull(observable);
        }

        public C getPayload() {
            return payload;
        }

        public boolean isSatisfied() {
            return test.test(payload);
        }

        public Observable getObservable() {
            return observable;
        }
    }
}
