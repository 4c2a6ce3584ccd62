package de.dordarix.gui.alert;

import de.dordarix.gui.util.ExI18n;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * An alert shown in a component's view. It carries a key (alerts are removed by key) and a
 * message that is either plain text or an {@code i18n|key|args} message, localized when shown.
 * A fixed alert has no close button; it goes only when its key is removed.
 */
public abstract class AbstractAlert {

    private final Object key;
    private final boolean isFixed;
    private final String message;

    private BiConsumer<? super Pane, ? super ResourceBundle> custom;

    protected AbstractAlert(final Object key, final boolean isFixed, final String message) {
        this.key = Objects.requireNonNull(key);
        this.isFixed = isFixed;
        this.message = message;
    }

    public Object getKey() {
        return key;
    }

    public boolean isFixed() {
        return isFixed;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Adds nodes after the message text when the view is built.
     */
    public void setCustom(final BiConsumer<? super Pane, ? super ResourceBundle> custom) {
        this.custom = custom;
    }

    /**
     * The style class of the view ("error", "warning", "notification", "exception").
     */
    protected abstract String getStyle();

    /**
     * The Font Awesome glyph of the view.
     */
    protected abstract String getGlyph();

    public String getText(final ResourceBundle resources) {
        return ExI18n.localize(message, resources);
    }

    /**
     * Builds the view: icon, message (plus the custom nodes) and, unless fixed, a close button
     * that runs {@code onClose}.
     */
    public Node createView(final ResourceBundle resources, final Function<String, ? extends Node> icon,
            final Runnable onClose) {
        final Label text = new Label(getText(resources));
        text.setWrapText(true);

        final HBox pane = new HBox(text);
        pane.setAlignment(Pos.CENTER_LEFT);
        if (Objects.nonNull(custom))
            custom.accept(pane, resources);

        final BorderPane view = new BorderPane(pane);
        view.setLeft(icon.apply(getGlyph()));
        BorderPane.setAlignment(view.getLeft(), Pos.CENTER);

        if (!isFixed) {
            final Button close = new Button();
            close.setGraphic(icon.apply("\uf00d"));
            close.getStyleClass().add("alert-close");
            close.setFocusTraversable(false);
            close.setOnAction(event -> onClose.run());
            view.setRight(close);
            BorderPane.setAlignment(close, Pos.CENTER);
        }

        view.getStyleClass().addAll("alert", getStyle());
        return view;
    }
}
