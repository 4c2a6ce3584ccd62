/*
 * Wraps one non-null entity, with an optional title, as an end node of a menu tree. A leaf never
 * has its own condition, so only the containers above it can hide it.
 */
package de.dordarix.domain.menu;

import java.util.Objects;
import java.util.Optional;

/**
 * A leaf of a menu tree, holding one entity.
 */
public class MenuLeaf<C, L> implements MenuNode<C, L> {

    private final String title;
    private final L entity;

    public MenuLeaf(String title, L entity) {
        this.title = title;
        this.entity = Objects.requireNonNull(entity);
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    @Override
    public Optional<Condition<C>> getCondition() {
        return Optional.empty();
    }

    public L getEntity() {
        return entity;
    }

    @Override
    public <T> T accept(Visitor<C, L, T> visitor) {
        // Dispatches to the leaf overload of the visitor.
        return visitor.visit(this);
    }
}
