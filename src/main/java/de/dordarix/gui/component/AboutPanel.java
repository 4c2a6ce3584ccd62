/*
 * About tab. The injected program version is put into the localized version text of the label.
 */
package de.dordarix.gui.component;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The about tab: the program's name and version.
 */
public class AboutPanel extends AbstractComponent {

    @Inject @Named("app.version") String version;

    @FXML Label versionLabel;

    @Inject
    public AboutPanel() {
    }

    @Override
    protected void initialize(final ResourceBundle resources) {
        // MessageFormat fills the placeholders of the gui.about.version text with the injected
        // version string.
        versionLabel.setText(MessageFormat.format(getString("gui.about.version"), version));
    }
}
