/*
 * Checks that Settings writes every change to its properties file as the change happens, without
 * an explicit save. It also checks that a new Settings on the same path reads back each value,
 * including the order of the selected user roles. The file lies in a directory that does not exist
 * yet.
 */
package de.dordarix.gui.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dordarix.domain.DeviceEntity.UserRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void everyChangeIsKeptForTheNextRunWithTheRoleOrder() throws Exception {
        final Path file = Files.createTempDirectory("settings").resolve("dir/settings.properties");
        final Settings settings = new Settings(file);
        // A new file starts with every role selected, in enum order.
        assertEquals(List.of(UserRole.values()), List.copyOf(settings.selectedUserRolesProperty()));

        settings.checkUpdatesProperty().set(false);
        settings.ioddDirectoriesProperty().add(Paths.get("/a b"));
        settings.addLastOpenedIodd(Paths.get("/x/one.xml"));
        settings.addLastOpenedIodd(Paths.get("/x/two.xml"));
        // Removing one.xml leaves only two.xml in the list.
        settings.removeLastOpenedIodd(Paths.get("/x/one.xml"));
        settings.setLastOpenedDirectory(Paths.get("/x"));
        // After the remove and re-add, the reload expects OBSERVER last, so the list's own order
        // is what gets stored.
        settings.selectedUserRolesProperty().remove(UserRole.OBSERVER);
        settings.selectedUserRolesProperty().add(UserRole.OBSERVER);

        // A second instance on the same file, with no save call in between, must see every change.
        final Settings next = new Settings(file);
        assertFalse(next.checkUpdatesProperty().get());
        assertEquals(List.of(Paths.get("/a b")), List.copyOf(next.ioddDirectoriesProperty()));
        assertEquals(List.of(Paths.get("/x/two.xml")), next.lastOpenedIoddsProperty());
        assertEquals(Optional.of(Paths.get("/x")), next.getLastOpenedDirectory());
        assertArrayEquals(new UserRole[] {UserRole.MAINTENANCE, UserRole.SPECIALIST, UserRole.OBSERVER},
                next.selectedUserRolesProperty().toArray());
    }
}
