package de.dordarix.gui.component;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.gui.custom.CustomVariant;
import de.dordarix.gui.util.ExI18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.WeakSetChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;

import javax.inject.Inject;

/**
 * Base of all views. A component is made by Dagger (no-argument constructor, injected fields) or
 * by a factory ({@link AbstractFactory}, whose injected fields are copied). {@link #load()} reads
 * the FXML file named like the component's class, next to it, with the component as controller.
 */
public abstract class AbstractComponent {

    /**
     * Base of the component factories; carries the dependencies every component needs.
     */
    public static abstract class AbstractFactory {

        @Inject HostServices hostServices;
        @Inject ResourceBundle resources;
        @Inject Settings settings;
        @Inject CustomVariant variant;

        protected AbstractFactory() {
        }
    }

    @Inject protected HostServices hostServices;
    @Inject ResourceBundle resources;
    @Inject Settings settings;
    @Inject CustomVariant variant;

    /**
     * The root of the loaded FXML; set before {@link #initialize} runs.
     */
    protected Parent parent;

    /**
     * Strong references kept for the component's lifetime (see {@link #hold}, {@link #weak}).
     */
    private final List<Object> held = new ArrayList<>();

    protected AbstractComponent() {
    }

    protected AbstractComponent(final AbstractFactory factory) {
        this.hostServices = factory.hostServices;
        this.resources = factory.resources;
        this.settings = factory.settings;
        this.variant = factory.variant;
    }

    /**
     * Loads the FXML with this component as controller, sets {@link #parent}, puts this component
     * into the root's user data and calls {@link #initialize} and {@link #customize}.
     */
    public Parent load() {
        Class<?> type = getClass();
        while (type.isAnonymousClass())
            type = type.getSuperclass();

        final FXMLLoader loader = new FXMLLoader(type.getResource(type.getSimpleName().concat(".fxml")), resources);
        loader.setController(this);
        try {
            parent = loader.load();
        }
        catch (final IOException e) {
            throw new UncheckedIOException(e);
        }

        parent.setUserData(this);
        initialize(resources);
        customize(variant);
        return parent;
    }

    /**
     * Called by {@link #load()} after the FXML fields are injected.
     */
    protected void initialize(final ResourceBundle resources) {
    }

    /**
     * Called by {@link #load()} after {@link #initialize} with the active variant.
     */
    protected void customize(final CustomVariant variant) {
    }

    public ResourceBundle getResources() {
        return resources;
    }

    public String getString(final String key) {
        return resources.getString(key);
    }

    /**
     * Localizes an {@code i18n|key|args} text; other text passes unchanged.
     */
    public String i18n(final String text) {
        return ExI18n.localize(text, resources);
    }

    /**
     * A new label showing a Font Awesome 4.7 glyph.
     */
    public Label getIconLabel(final String glyph) {
        final Label label = new Label(glyph);
        label.getStyleClass().add("icon");
        return label;
    }

    /**
     * The external form of a resource of the class path, e.g. "images/iolink.png".
     */
    public String getUrl(final String resource) {
        final URL url = AbstractComponent.class.getResource("/".concat(resource));
        return Objects.requireNonNull(url, resource).toExternalForm();
    }

    /**
     * The file URI of the local path given by a bundle key.
     */
    public String getLocalUri(final String key) {
        return Paths.get(getString(key)).toAbsolutePath().toUri().toString();
    }

    public boolean isCustomVariant(final CustomVariant variant) {
        return Objects.equals(this.variant, variant);
    }

    protected <T> T hold(final T o) {
        held.add(o);
        return o;
    }

    /**
     * A weak wrapper of the listener; the listener itself is held by this component.
     */
    protected <T> ChangeListener<T> weak(final ChangeListener<T> listener) {
        return new WeakChangeListener<>(hold(listener));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected SetChangeListener weakSet(final SetChangeListener listener) {
        return new WeakSetChangeListener(hold(listener));
    }

    // Settings:

    public Settings getSettings() {
        return settings;
    }

    public boolean isSettingsCheckUpdates() {
        return settings.checkUpdatesProperty().get();
    }

    public BooleanProperty isSettingsUseIoddFinderProperty() {
        return settings.useIoddFinderProperty();
    }

    public boolean isSettingsUseIoddFinder() {
        return settings.useIoddFinderProperty().get();
    }

    public ObservableSet<Path> settingsIoddDirectoriesProperty() {
        return settings.ioddDirectoriesProperty();
    }

    public Collection<Path> settingsLastOpenedIoddsProperty() {
        return settings.lastOpenedIoddsProperty();
    }

    public Optional<Path> getSettingsLastOpenedDirectory() {
        return settings.getLastOpenedDirectory();
    }

    public DeviceEntity.UserRole[] getSettingsSelectedUserRoles() {
        return settings.selectedUserRolesProperty().toArray(new DeviceEntity.UserRole[0]);
    }

    public ObservableSet<DeviceEntity.UserRole> settingsSelectedUserRolesProperty() {
        return settings.selectedUserRolesProperty();
    }
}
