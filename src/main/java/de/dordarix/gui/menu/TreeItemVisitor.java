package de.dordarix.gui.menu;

import de.dordarix.domain.menu.MenuContainer;
import de.dordarix.domain.menu.MenuLeaf;
import de.dordarix.domain.menu.MenuNode;

import javafx.scene.control.TreeItem;

/**
 * Builds a {@link TreeItem} tree that mirrors a menu: each item's value is the menu node itself,
 * containers get their children's items in tree order and start expanded.
 *
 * @param <C> the payload of the menu conditions.
 * @param <L> the entity of the menu leaves.
 */
public class TreeItemVisitor<C, L> implements MenuNode.Visitor<C, L, TreeItem<MenuNode<C, L>>> {

    @Override
    public TreeItem<MenuNode<C, L>> visit(MenuContainer<C, L> container) {
        TreeItem<MenuNode<C, L>> item = new TreeItem<>(container);
        container.getChildren().forEach(child -> item.getChildren().add(child.accept(this)));
        item.setExpanded(true);
        return item;
    }

    @Override
    public TreeItem<MenuNode<C, L>> visit(MenuLeaf<C, L> leaf) {
        return new TreeItem<>(leaf);
    }
}
