package de.dordarix.domain.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A container of a menu tree, optionally shown only under a condition.
 */
public class MenuContainer<C, L> implements MenuNode<C, L> {

    private final String title;
    private final Condition<C> condition;
    private final List<MenuNode<C, L>> children;

    public MenuContainer(String title, Condition<C> condition, List<? extends MenuNode<C, L>> children) {
        this.title = title;
        this.condition = condition;
        this.children = new ArrayList<>(children);
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    @Override
    public Optional<Condition<C>> getCondition() {
        return Optional.ofNullable(condition);
    }

    public List<MenuNode<C, L>> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public <T> T accept(Visitor<C, L, T> visitor) {
        return visitor.visit(this);
    }

    /**
     * @return the leaf entities in tree order that satisfy the predicate and lie under nodes whose
     *         conditions currently hold.
     */
    public List<L> collectLeafs(Predicate<? super L> predicate) {
        return collectLeafs(predicate, true);
    }

    /**
     * @param isConditional false to ignore the conditions and collect from the whole tree.
     */
    public List<L> collectLeafs(Predicate<? super L> predicate, boolean isConditional) {
        final List<L> leafs = new ArrayList<>();
        collect(this, predicate, isConditional, leafs);
        return leafs;
    }

    /**
     * @return every condition in the subtree, in tree order.
     */
    public List<Condition<C>> collectConditions() {
        final List<Condition<C>> conditions = new ArrayList<>();
        getCondition().ifPresent(conditions::add);
        for (MenuNode<C, L> child : children) {
            if (child instanceof MenuContainer) {
                conditions.addAll(((MenuContainer<C, L>) child).collectConditions());
            } else {
                child.getCondition().ifPresent(conditions::add);
            }
        }
        return conditions;
    }

    private static <C, L> void collect(MenuNode<C, L> node, Predicate<? super L> predicate, boolean isConditional, List<L> leafs) {
        if (isConditional && node.getCondition().map(it -> !it.isSatisfied()).orElse(false)) {
            return;
        }
        if (node instanceof MenuLeaf) {
            final L entity = ((MenuLeaf<C, L>) node).getEntity();
            if (predicate.test(entity)) {
                leafs.add(entity);
            }
        } else {
            ((MenuContainer<C, L>) node).children.forEach(child -> collect(child, predicate, isConditional, leafs));
        }
    }
}
