/*
 * Holds the user's settings as JavaFX observable properties and collections, loads them from a
 * properties file once in the constructor and rewrites the whole file after every change. read
 * parses the file into the fields, then one invalidation listener per field calls save, which
 * writes all fields again, so callers only change the properties and never save themselves. Path
 * lists are joined with the platform path separator and roles with commas. A missing or unreadable
 * file leaves the defaults: both flags true, no directories or IODDs, no last directory and every
 * user role selected.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.DeviceEntity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

/**
 * The user's settings, kept in a properties file and saved on every change: check for updates
 * at start, use the IODD finder, the IODD directories, the selected user roles (in selection
 * order), the last opened IODDs and the last opened directory.
 */
public class Settings {

    /**
     * The platform path separator, ":" on Unix and ";" on Windows, so a stored path list is split
     * the same way it was joined.
     */
    private static final String SEPARATOR = java.io.File.pathSeparator;

    private final Path file;

    private final BooleanProperty checkUpdates = new SimpleBooleanProperty(true);
    private final BooleanProperty useIoddFinder = new SimpleBooleanProperty(true);
    /**
     * The LinkedHashSet keeps insertion order and holds each directory only once.
     */
    private final ObservableSet<Path> ioddDirectories = FXCollections.observableSet(new LinkedHashSet<>());
    private final ObservableList<Path> lastOpenedIodds = FXCollections.observableArrayList();
    private final ObjectProperty<Path> lastOpenedDirectory = new SimpleObjectProperty<>();
    /**
     * Starts with every role in enum order; the insertion order of this set is the selection order
     * that save writes and the settings tab shows.
     */
    private final ObservableSet<DeviceEntity.UserRole> selectedUserRoles =
            FXCollections.observableSet(new LinkedHashSet<>(Arrays.asList(DeviceEntity.UserRole.values())));

    /**
     * Reads the file if it exists and saves every change into it.
     */
    public Settings(final Path file) {
        this.file = Objects.requireNonNull(file);
        // Reading comes before the listeners are added, so loading the fields does not start one
        // save per field while the state is only half loaded.
        read();

        for (final Observable it : new Observable[] {checkUpdates, useIoddFinder, ioddDirectories, lastOpenedIodds,
                lastOpenedDirectory, selectedUserRoles})
            it.addListener(observable -> save());
    }

    private void read() {
        // Without a file the defaults stay, and the first change creates the file.
        if (!Files.isRegularFile(file))
            return;

        final Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            props.load(reader);
        }
        catch (final IOException e) {
            // A read error is only printed; the defaults stay.
            e.printStackTrace();
            return;
        }

        checkUpdates.set(Boolean.parseBoolean(props.getProperty("check.updates", "true")));
        useIoddFinder.set(Boolean.parseBoolean(props.getProperty("use.iodd.finder", "true")));
        // A missing key falls back to an empty string, which paths turns into an empty list.
        ioddDirectories.addAll(paths(props.getProperty("iodd.directories", "")));
        lastOpenedIodds.setAll(paths(props.getProperty("last.opened.iodds", "")));
        // Only the first stored path counts; an empty value gives null, meaning no last directory.
        lastOpenedDirectory.set(paths(props.getProperty("last.opened.directory", "")).stream().findFirst().orElse(null));

        // Without the key all roles stay selected; with it the defaults are replaced, names that
        // match no role are skipped and the stored order is kept, so an empty value selects no
        // role at all.
        if (props.containsKey("user.roles")) {
            selectedUserRoles.clear();
            Stream.of(props.getProperty("user.roles").split(",")).filter(name -> Stream.of(DeviceEntity.UserRole.values()).
                    anyMatch(role -> role.name().equals(name))).map(DeviceEntity.UserRole::valueOf).forEach(selectedUserRoles::add);
        }
    }

    private static java.util.List<Path> paths(final String text) {
        // Empty pieces are dropped, so "" gives an empty list and doubled separators are ignored;
        // on Unix "a:b" gives the two paths a and b.
        return Stream.of(text.split(SEPARATOR)).filter(it -> !it.isEmpty()).map(Paths::get).collect(Collectors.toList());
    }

    private static String join(final java.util.Collection<?> items, final String separator) {
        return items.stream().map(Object::toString).collect(Collectors.joining(separator));
    }

    /**
     * Builds a fresh Properties from all fields each time, so the file always holds the full
     * current state, not only the value that changed.
     */
    private void save() {
        final Properties props = new Properties();
        props.setProperty("check.updates", Boolean.toString(checkUpdates.get()));
        props.setProperty("use.iodd.finder", Boolean.toString(useIoddFinder.get()));
        props.setProperty("iodd.directories", join(ioddDirectories, SEPARATOR));
        props.setProperty("last.opened.iodds", join(lastOpenedIodds, SEPARATOR));
        props.setProperty("last.opened.directory", Objects.toString(lastOpenedDirectory.get(), ""));
        props.setProperty("user.roles", join(selectedUserRoles, ","));

        try {
            // The absolute form has a parent directory even when the file was given as a bare
            // relative name, and creating it lets the first save work in a new directory.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, "IO-Link tool settings");
            }
        }
        catch (final IOException e) {
            // A write error is only printed; the values in memory stay changed and are written
            // again with the next change.
            e.printStackTrace();
        }
    }

    public BooleanProperty checkUpdatesProperty() {
        return checkUpdates;
    }

    public BooleanProperty useIoddFinderProperty() {
        return useIoddFinder;
    }

    public ObservableSet<Path> ioddDirectoriesProperty() {
        return ioddDirectories;
    }

    public ObservableList<Path> lastOpenedIoddsProperty() {
        return lastOpenedIodds;
    }

    /**
     * Empty while no directory is stored.
     */
    public Optional<Path> getLastOpenedDirectory() {
        return Optional.ofNullable(lastOpenedDirectory.get());
    }

    public void setLastOpenedDirectory(final Path path) {
        lastOpenedDirectory.set(path);
    }

    public void clearLastOpenedIodds() {
        lastOpenedIodds.clear();
    }

    public void addLastOpenedIodd(final Path path) {
        // Keeps each path once: a new path is appended, a known one keeps its place.
        if (!lastOpenedIodds.contains(path))
            lastOpenedIodds.add(path);
    }

    public void removeLastOpenedIodd(final Path path) {
        lastOpenedIodds.remove(path);
    }

    public ObservableSet<DeviceEntity.UserRole> selectedUserRolesProperty() {
        return selectedUserRoles;
    }
}
