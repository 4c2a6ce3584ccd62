/*
 * Provides the program's objects to Dagger. Each value is read through get, which loads
 * application.properties once in the constructor and lets a system property of the same key win.
 * Path values go through path, which resolves them against app.home. The resource bundle and the
 * Settings are singletons; the other providers build a new value on each call.
 */
package de.dordarix.gui;

import dagger.Module;
import dagger.Provides;

import de.dordarix.gui.component.MainLayoutPanel;
import de.dordarix.gui.component.Settings;
import de.dordarix.gui.custom.CustomVariant;
import de.dordarix.gui.util.MultiResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.HostServices;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Dagger module of the program (the communication comes from {@link CommunicationModule}). The
 * values come from application.properties next to this class; a system property of the same
 * name overrides each. Paths not absolute are taken relative to "app.home" ("~" = user home).
 */
@Module(includes = CommunicationModule.class, injects = MainLayoutPanel.class, library = true)
public class ApplicationModule {

    /**
     * Base name of the message bundle that provideResourceBundle loads.
     */
    public static final String BUNDLE = "de.dordarix.gui.messages";

    private final Application application;
    /**
     * Filled only in the constructor, then only read.
     */
    private final Properties properties = new Properties();

    public ApplicationModule(final Application application) {
        this.application = Objects.requireNonNull(application);

        // A missing application.properties gives a null stream, and requireNonNull turns that into
        // a NullPointerException naming the file.
        try (InputStream in = ApplicationModule.class.getResourceAsStream("application.properties")) {
            properties.load(Objects.requireNonNull(in, "application.properties"));
        }
        catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The value of a key: the system property, else application.properties.
     */
    public String get(final String key) {
        // The default is checked before the system property is read, so a key missing from
        // application.properties throws even when a system property is set.
        return System.getProperty(key, Objects.requireNonNull(properties.getProperty(key), key));
    }

    private Path path(final String key) {
        final String home = get("app.home");
        // With app.home "~/.tool" and user.home "/home/u", this gives "/home/u/.tool". resolve
        // then keeps an absolute value of the key as it is and puts a relative one under that
        // base.
        final Path base = home.startsWith("~") ? Paths.get(System.getProperty("user.home"), home.substring(1)) : Paths.get(home);
        return base.resolve(get(key));
    }

    @Provides
    HostServices provideHostServices() {
        return application.getHostServices();
    }

    @Provides @Singleton
    ResourceBundle provideResourceBundle() {
        // Uses the JVM's default locale, read once because the bundle is a singleton.
        return new MultiResourceBundle(BUNDLE).getBundle(Locale.getDefault());
    }

    @Provides @Singleton
    Settings provideSettings(@Named("path.settings") final Path path) {
        // The settings file path comes from provideSettingsPath through the named binding.
        return new Settings(path);
    }

    @Provides
    CustomVariant provideCustomVariant() {
        // Upper-casing with Locale.ROOT keeps the enum name the same in every default locale. A
        // name that matches no constant throws IllegalArgumentException.
        return CustomVariant.valueOf(get("app.custom").toUpperCase(Locale.ROOT));
    }

    @Provides @Named("app.version")
    String provideVersion() {
        return get("app.version");
    }

    @Provides @Named("app.update.path")
    Path provideUpdatePath() {
        return path("app.update.path");
    }

    @Provides @Named("app.update.cmd")
    String provideUpdateCommand() {
        return get("app.update.cmd");
    }

    @Provides @Named("app.update.ver")
    String provideUpdateVersion() {
        return get("app.update.ver");
    }

    @Provides @Named("app.driver")
    Path provideDriverPath() {
        return path("app.driver");
    }

    @Provides @Named("app.limit")
    Integer provideIoddOpenLimit() {
        // A value that is not a decimal integer throws NumberFormatException.
        return Integer.valueOf(get("app.limit"));
    }

    @Provides @Named("path.errors")
    Path provideErrorsPath() {
        return path("path.errors");
    }

    @Provides @Named("path.settings")
    Path provideSettingsPath() {
        return path("path.settings");
    }

    @Provides @Named("path.iodds")
    Path provideIoddsPath() {
        return path("path.iodds");
    }

    @Provides @Named("url.update")
    String provideUpdateUrl() {
        return get("url.update");
    }

    @Provides @Named("url.iodd.finder")
    String provideIoddFinderUrl() {
        return get("url.iodd.finder");
    }
}
