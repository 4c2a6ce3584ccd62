package de.dordarix.gui.menu;

import de.dordarix.domain.menu.MenuContainer;
import de.dordarix.domain.menu.MenuLeaf;
import de.dordarix.domain.menu.MenuNode;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

/**
 * Builds a {@link TreeItem} tree that mirrors a menu: each item's value is the menu node itself,
 * containers get their children's items in tree order and start expanded. A child with a condition
 * is shown only while its condition holds, and is shown or hidden whenever the condition changes.
 *
 * @param <C> the payload of the menu conditions.
 * @param <L> the entity of the menu leaves.
 */
public class TreeItemVisitor<C, L> implements MenuNode.Visitor<C, L, TreeItem<MenuNode<C, L>>> {

    @Override
    public TreeItem<MenuNode<C, L>> visit(MenuContainer<C, L> container) {
        TreeItem<MenuNode<C, L>> item = new TreeItem<>(container);
        List<TreeItem<MenuNode<C, L>>> children = container.getChildren().stream().map(child -> child.accept(this))
            .collect(Collectors.toList());
        Runnable update = () -> item.getChildren().setAll(children.stream()
            .filter(it -> it.getValue().getCondition().map(MenuNode.Condition::isSatisfied).orElse(true))
            .collect(Collectors.toList()));
        update.run();
        container.getChildren().forEach(child -> child.getCondition()
            .ifPresent(it -> it.getObservable().addListener(observable -> update.run())));
        item.setExpanded(true);
        return item;
    }

    @Override
    public TreeItem<MenuNode<C, L>> visit(MenuLeaf<C, L> leaf) {
        return new TreeItem<>(leaf);
    }
}
