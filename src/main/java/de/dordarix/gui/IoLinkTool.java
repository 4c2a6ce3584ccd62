package de.dordarix.gui;

import dagger.ObjectGraph;

import de.dordarix.gui.component.MainLayoutPanel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * The start of the program. {@link #main} launches {@link Window}, the JavaFX application (a
 * main class that extends Application cannot start from the class path).
 */
public final class IoLinkTool {

    /**
     * The Font Awesome 4.7 font of the icons (de.jensd:fontawesomefx-fontawesome).
     */
    public static final String ICON_FONT = "/de/jensd/fx/glyphs/fontawesome/fontawesome-webfont.ttf";

    public static final String STYLESHEET = "/de/dordarix/gui/application.css";

    private IoLinkTool() {
    }

    public static void main(final String[] args) {
        Application.launch(Window.class, args);
    }

    /**
     * Builds the object graph, shows the main panel and routes failures: stderr goes to the
     * errors file, uncaught exceptions to the panel.
     */
    public static class Window extends Application {

        @Override
        public void start(final Stage stage) throws IOException {
            final ApplicationModule module = new ApplicationModule(this);

            final Path errors = module.provideErrorsPath();
            Files.createDirectories(errors.toAbsolutePath().getParent());
            System.setErr(new PrintStream(new FileOutputStream(errors.toFile(), true), true, "UTF-8"));

            final MainLayoutPanel panel = ObjectGraph.create(module).get(MainLayoutPanel.class);
            Thread.setDefaultUncaughtExceptionHandler(panel);
            Thread.currentThread().setUncaughtExceptionHandler(panel);

            stage.setScene(createScene(panel));
            final ResourceBundle resources = module.provideResourceBundle();
            stage.setTitle(String.format("%s %s", resources.getString("app.name"), module.provideVersion()));
            stage.show();
        }

        @Override
        public void stop() {
            // Background connection threads must not keep the program alive.
            System.exit(0);
        }
    }

    /**
     * The scene of a loaded panel with the program's stylesheet and the icon font.
     */
    public static Scene createScene(final MainLayoutPanel panel) {
        Font.loadFont(IoLinkTool.class.getResourceAsStream(ICON_FONT), 14.0);

        final Scene scene = new Scene(panel.load());
        scene.getStylesheets().add(IoLinkTool.class.getResource(STYLESHEET).toExternalForm());
        return scene;
    }
}
