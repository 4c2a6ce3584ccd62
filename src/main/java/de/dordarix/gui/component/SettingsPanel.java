/*
 * Binds the settings tab to Settings: the two check boxes are bound both ways, the directory list
 * shows a copy of the stored directory set, and one check box per user role adds or removes its
 * role. Listeners on the stored directories and roles refresh the list, the role boxes and the
 * order label, so changes made elsewhere show here too.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.DeviceEntity;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import javax.inject.Inject;

/**
 * The settings tab: check for updates at start, use the IODD finder, the IODD directories of the
 * local search and the user roles whose menus the device tabs show, in selection order.
 */
public class SettingsPanel extends AbstractComponent {

    @FXML CheckBox checkUpdatesBox;
    @FXML CheckBox useIoddFinderBox;
    @FXML ListView<Path> directoriesView;
    @FXML Button removeDirectoryButton;
    @FXML VBox userRolesBox;
    @FXML Label userRolesOrder;

    @Inject
    public SettingsPanel() {
    }

    @Override
    protected void initialize(final ResourceBundle resources) {
        checkUpdatesBox.selectedProperty().bindBidirectional(getSettings().checkUpdatesProperty());
        useIoddFinderBox.selectedProperty().bindBidirectional(getSettings().useIoddFinderProperty());

        // The view gets a copy of the set; the listener further down keeps it in step.
        directoriesView.getItems().setAll(settingsIoddDirectoriesProperty());
        removeDirectoryButton.disableProperty().bind(directoriesView.getSelectionModel().selectedItemProperty().isNull());

        for (final DeviceEntity.UserRole role : DeviceEntity.UserRole.values()) {
            // Uses the translated role name when the bundle has a key for it, else the enum name.
            final CheckBox box = new CheckBox(resources.containsKey("gui.settings.role." + role.name()) ?
                    getString("gui.settings.role." + role.name()) : role.name());
            // The id carries the role name, which the set listener turns back into the role with
            // valueOf.
            box.setId(role.name());
            box.setSelected(settingsSelectedUserRolesProperty().contains(role));
            box.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // Adding appends the role to the ordered set, so ticking roles one after another
                // gives that order; unticking removes the role.
                if (newValue)
                    settingsSelectedUserRolesProperty().add(role);
                else
                    settingsSelectedUserRolesProperty().remove(role);
            });
            userRolesBox.getChildren().add(box);
        }
        showUserRolesOrder();

        settingsIoddDirectoriesProperty().addListener(weakSet(change ->
                directoriesView.getItems().setAll(settingsIoddDirectoriesProperty())));
        settingsSelectedUserRolesProperty().addListener(weakSet(change -> {
            // Setting a box to the value it already has fires no change, so this resync does not
            // loop back into the set.
            userRolesBox.getChildren().forEach(node -> ((CheckBox) node).setSelected(
                    settingsSelectedUserRolesProperty().contains(DeviceEntity.UserRole.valueOf(node.getId()))));
            showUserRolesOrder();
        }));
    }

    private void showUserRolesOrder() {
        // Lists the selected roles in set order by their box texts, falling back to the enum name;
        // ticking role B and then role A shows "B, A".
        userRolesOrder.setText(settingsSelectedUserRolesProperty().stream().map(role -> userRolesBox.getChildren().stream().
                filter(node -> role.name().equals(node.getId())).map(node -> ((CheckBox) node).getText()).findFirst().orElse(role.name())).
                collect(Collectors.joining(", ")));
    }

    @FXML
    void onAddDirectory(final ActionEvent e) {
        final DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(getString("gui.settings.directories.title"));
        final File directory = chooser.showDialog(parent.getScene().getWindow());
        // The chooser returns null when cancelled; a directory already in the set is not added
        // twice.
        if (Objects.nonNull(directory))
            settingsIoddDirectoriesProperty().add(directory.toPath());
    }

    @FXML
    void onRemoveDirectory(final ActionEvent e) {
        // The button is disabled while nothing is selected, so a selected item is present when it
        // is pressed.
        settingsIoddDirectoriesProperty().remove(directoriesView.getSelectionModel().getSelectedItem());
    }
}
