/*
 * Runs the whole program against the MasterSimulator and two local HTTP servers, and drives it
 * through the main window. The steps are opening an IODD by drag and drop, arranging and closing
 * tabs, connecting, finding the device's IODD online and in a local folder, checking for an
 * update, and saving and loading a parameter set. startProgram sets up a temporary home with
 * settings and points the update and finder URLs at the servers by system properties. Only then
 * does it build the object graph and show the scene. The ordered tests share the static panel,
 * scene and tab pane, each starting from the tabs and connection the previous one left; most
 * JavaFX access goes through fx on the FX thread, and await polls until a condition holds.
 */
package de.dordarix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.net.httpserver.HttpServer;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.format.parameters.DeviceParameters;
import de.dordarix.gui.component.DeviceEntityPanel;
import de.dordarix.gui.component.MainLayoutPanel;
import de.dordarix.gui.util.ReflectiveModuleAdapter;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.stub.master.MasterSimulator;
import de.dordarix.stub.master.SimulatorLink;
import de.dordarix.stub.web.IoddFinderServer;
import de.dordarix.stub.web.UpdateServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import javax.inject.Singleton;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as a whole: its object graph (master stand-in in-process, web stand-ins on
 * loopback), driven through the main window's controls. The tests build on each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainLayoutPanelTest {

    /**
     * Absolute, because tab user data and the last-opened list are compared with it.
     */
    private static final Path SAMPLE = Paths.get("stubs/data/ExampleSensorWorks-DX-S100-20260101-IODD1.1.xml").toAbsolutePath();

    /**
     * Replaces the master connection by the master stand-in.
     */
    @Module(overrides = true, library = true, complete = false)
    static class SimulatedMaster {

        /**
         * Singleton, so the whole graph shares one connection to the simulator.
         */
        @Provides @Singleton
        MasterCommunication provideMasterCommunication() {
            return new MasterCommunication(new IqProtocolImpl(SimulatorLink.repository(new MasterSimulator())));
        }

        /**
         * Nested here, its binary name is SimulatedMaster$$ModuleAdapter, the name under which
         * Dagger 1 looks for a module's adapter.
         */
        public static final class $ModuleAdapter extends ReflectiveModuleAdapter<SimulatedMaster> {
            public $ModuleAdapter() {
                super(SimulatedMaster.class);
            }
        }
    }

    /**
     * Shared by the ordered tests and set once in startProgram.
     */
    private static Path home;
    private static HttpServer update, finder;
    private static MainLayoutPanel panel;
    private static Scene scene;
    private static TabPane tabPane;

    @BeforeAll
    static void startProgram() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, as after another test class.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException e) {
            // already started
        }
        home = Files.createTempDirectory("gui-test");
        // Update checks at start are off, so only the explicit check later reports a version; the
        // finder is on, so connecting can fetch the IODD.
        Files.write(home.resolve("settings.properties"), Arrays.asList("check.updates=false", "use.iodd.finder=true"));
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // below.
        update = UpdateServer.start(0, "9.9.9");
        finder = IoddFinderServer.start(0, SAMPLE.getParent());
        // Set before the object graph is built.
        System.setProperty("app.home", home.toString());
        System.setProperty("url.update", String.format("http://127.0.0.1:%d/latest", update.getAddress().getPort()));
        // %%d leaves a literal %d in the URL, one for the vendor id and one for the device id.
        System.setProperty("url.iodd.finder", String.format("http://127.0.0.1:%d/api/iodd?vendorId=%%d&deviceId=%%d", finder.getAddress().getPort()));

        // SimulatedMaster overrides the module's MasterCommunication; the panel is taken from the
        // graph on the FX thread.
        panel = fx(() -> ObjectGraph.create(new ApplicationModule(new IoLinkTool.Window()), new SimulatedMaster()).get(MainLayoutPanel.class));
        scene = fx(() -> IoLinkTool.createScene(panel));
        fx(() -> { final Stage stage = new Stage(); stage.setScene(scene); stage.show(); return null; });
        tabPane = fx(() -> (TabPane) lookup("#tabPane"));
    }

    @AfterAll
    static void stop() throws Exception {
        // panel is null when startup failed before the graph was built.
        if (Objects.nonNull(panel))
            fx(() -> { panel.disconnectAsync(); return null; });
        update.stop(0);
        finder.stop(0);
        // Clearing the properties keeps them out of later test classes in the same JVM.
        Stream.of("app.home", "url.update", "url.iodd.finder").forEach(System::clearProperty);
    }

    @Test @Order(1)
    void graphStartsMainLayoutPanel() throws Exception {
        // The scene root carries the panel as user data.
        assertEquals(panel, fx(() -> scene.getRoot().getUserData()));
        assertEquals(0, tabPane.getTabs().size());
        assertTrue(fx(() -> lookup("#promptBox").isVisible()));
        assertEquals("Connect", fx(() -> ((ToggleButton) lookup("#toggleButton")).getText()));
    }

    @Test @Order(2)
    void droppingTheSampleIoddMakesADeviceTab() throws Exception {
        fx(() -> {
            // A proxy clipboard: getContent yields the sample file, hasContent is true only for
            // the file format, and any other method returns null.
            final TKClipboard files = (TKClipboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TKClipboard.class},
                    (proxy, method, args) -> method.getName().equals("getContent") ? List.of(SAMPLE.toFile()) :
                            method.getName().equals("hasContent") ? Objects.equals(args[0], DataFormat.FILES) : null);
            // A drop of that clipboard, fired at the root's first child.
            final DragEvent drop = new DragEvent(DragEvent.DRAG_DROPPED, DragboardHelper.createDragboard(files),
                    0, 0, 0, 0, TransferMode.LINK, null, null, null);
            scene.getRoot().getChildrenUnmodifiable().get(0).fireEvent(drop);
            return null;
        });
        // The tab appears later, so the test polls for it.
        await(() -> tabPane.getTabs().size() == 1);
        // The tab title is the device name followed by the vendor name in brackets; the file path
        // is kept as tab user data and in the last-opened list.
        assertEquals("DX-Sample 100 (Example Sensor Works)", tabPane.getTabs().get(0).getText());
        assertEquals(SAMPLE, tabPane.getTabs().get(0).getUserData());
        assertEquals(List.of(SAMPLE), panel.getSettings().lastOpenedIoddsProperty());
    }

    @Test @Order(3)
    void tabsMoveSortAndClose() throws Exception {
        // Menu items are found here by text, below by fx:id.
        fire(menuItem("Settings"));
        fire(menuItem("About"));
        assertEquals(List.of("DX-Sample 100 (Example Sensor Works)", "Settings", "About"), fx(MainLayoutPanelTest::tabTexts));

        // About, opened last, moves one place left of Settings; sorting then orders the tabs by
        // title and keeps About selected.
        fire(menuItem("moveLeftItem"));
        assertEquals(List.of("DX-Sample 100 (Example Sensor Works)", "About", "Settings"), fx(MainLayoutPanelTest::tabTexts));
        fire(menuItem("sortItem"));
        assertEquals(List.of("About", "DX-Sample 100 (Example Sensor Works)", "Settings"), fx(MainLayoutPanelTest::tabTexts));
        assertEquals("About", fx(() -> tabPane.getSelectionModel().getSelectedItem().getText()));

        // Only the selected About tab is left; closing it empties the window, clears the
        // last-opened list and brings the prompt back.
        fire(menuItem("closeOthersItem"));
        assertEquals(List.of("About"), fx(MainLayoutPanelTest::tabTexts));
        fire(menuItem("Close"));
        assertEquals(List.of(), fx(MainLayoutPanelTest::tabTexts));
        assertEquals(List.of(), panel.getSettings().lastOpenedIoddsProperty());
        assertTrue(fx(() -> lookup("#promptBox").isVisible()));
    }

    @Test @Order(4)
    void connectShowsMasterAndTheFinderLoadsTheDeviceIodd() throws Exception {
        // Firing the toggle connects to the simulator; the button text then names the master, its
        // firmware and its port.
        fx(() -> { ((ToggleButton) lookup("#toggleButton")).fire(); return null; });
        await(() -> panel.getDataChannelState() == DataChannel.State.OPERATED);
        final String text = fx(() -> ((ToggleButton) lookup("#toggleButton")).getText());
        assertTrue(text.startsWith("IQ interface / ") && text.endsWith("(Firmware: V1.2.0.0, Port: SIMULATOR)"), text);

        // With no tab open, the finder server serves the sample, which is stored under the home's
        // iodds folder in a vendorId-deviceId subfolder.
        await(() -> tabPane.getTabs().size() == 1);
        final Path path = (Path) tabPane.getTabs().get(0).getUserData();
        assertEquals(home.resolve("iodds/1234-257").resolve(SAMPLE.getFileName()), path);
        // Polls until the selected device panel is active.
        await(() -> device().isActive());
    }

    @Test @Order(5)
    void localSearchLoadsTheDeviceIodd() throws Exception {
        // The finder goes off before the device tab closes, so it cannot load the device's IODD again.
        fire(menuItem("Settings"));
        // Firing the checkbox turns the finder setting off.
        fx(() -> { ((CheckBox) lookup("#useIoddFinderBox")).fire(); return null; });
        assertTrue(!panel.isSettingsUseIoddFinder());
        // The two closes remove the Settings tab and the device tab.
        fire(menuItem("Close"));
        fire(menuItem("Close"));
        assertEquals(0, tabPane.getTabs().size());

        // The directory chooser needs a desktop; a folder is added to the setting directly.
        fx(() -> panel.settingsIoddDirectoriesProperty().add(SAMPLE.getParent()));
        // The folder holds the sample, so the tab shows the sample path itself rather than a copy
        // under home.
        await(() -> tabPane.getTabs().size() == 1);
        assertEquals(SAMPLE, tabPane.getTabs().get(0).getUserData());
        await(() -> device().isActive());
    }

    @Test @Order(6)
    void updateCheckReportsTheNewerVersion() throws Exception {
        // The update server answers with 9.9.9, which the check reports in an alert.
        fire(menuItem("checkForUpdateItem"));
        await(() -> scene.getRoot().lookupAll(".alert .label").stream().anyMatch(it -> ((Label) it).getText().contains("Version 9.9.9 is available")));
    }

    @Test @Order(7)
    void parameterSetIsSavedAndLoaded() throws Exception {
        final DeviceEntityPanel device = fx(MainLayoutPanelTest::device);
        final OctetsFormatter formatter = new OctetsFormatter();
        // Waits until the switch point at index 0x40 has been read as its two bytes.
        await(() -> device.getAnyDeviceVariableEntity(0x40).get().getBytes().length == 2);

        // The file dialogs do not exist under Monocle: this is what onSaveProfile and onLoadProfile
        // do with the chosen file.
        final File file = home.resolve("pset.xml").toFile();
        fx(() -> {
            // Read-write variables are stored by id as octet text and marshalled with JAXB.
            final DeviceParameters saved = new DeviceParameters(device.getDeviceId(), device.getVendorId());
            device.getDeviceVariableEntities(VariableEntity.Attributes.READWRITEABLE).forEach(var -> saved.add(var.getId(), formatter.convert(var.getBytes())));
            JAXBContext.newInstance(DeviceParameters.class).createMarshaller().marshal(saved, file);
            return null;
        });
        final DeviceParameters loaded = (DeviceParameters) JAXBContext.newInstance(DeviceParameters.class).createUnmarshaller().unmarshal(file);
        // 01 F4 is 500, the value read from the device.
        assertEquals(formatter.convert(new byte[] {0x01, (byte) 0xF4}), loaded.getValue("V_SwitchPoint").get());

        // The set now carries 02 BC, which is 700, for the switch point, and match confirms it
        // fits the device.
        loaded.add("V_SwitchPoint", formatter.convert(new byte[] {0x02, (byte) 0xBC}));
        assertTrue(loaded.match(device.getDeviceEntity()));
        final String value = fx(() -> {
            // Loading for the specialist role fills the local slot of the switch point reference,
            // which then shows 700.
            device.loadProfile(DeviceEntity.UserRole.SPECIALIST, loaded);
            return device.collectDeviceVariableEntityReferences(DeviceEntity.UserRole.SPECIALIST, VariableEntityReference.Visitor.from(
                    ref -> ref.getVariableRoot().getId().equals("V_SwitchPoint"), false)).iterator().next().getLocalSlot().get().getValue();
        });
        assertEquals("700", value);
    }

    /**
     * The node of a selector after a layout pass (tab contents and tool bar items need skins).
     */
    private static Node lookup(final String selector) {
        scene.getRoot().applyCss();
        scene.getRoot().layout();
        return scene.lookup(selector);
    }

    /**
     * The selected tab's content carries its DeviceEntityPanel as user data.
     */
    private static DeviceEntityPanel device() {
        return (DeviceEntityPanel) tabPane.getSelectionModel().getSelectedItem().getContent().getUserData();
    }

    private static List<String> tabTexts() {
        return tabPane.getTabs().stream().map(Tab::getText).collect(Collectors.toList());
    }

    /**
     * The menu item with this fx:id, else with this text.
     */
    private static MenuItem menuItem(final String idOrText) throws Exception {
        return fx(() -> ((MenuBar) scene.lookup(".menu-bar")).getMenus().stream().flatMap(MainLayoutPanelTest::items).
                filter(it -> idOrText.equals(it.getId()) || idOrText.equals(it.getText())).findFirst().get());
    }

    private static Stream<MenuItem> items(final MenuItem item) {
        // Depth-first: each item comes before the items of its submenu, so nested items are found
        // too.
        return Stream.concat(Stream.of(item), item instanceof Menu ? ((Menu) item).getItems().stream().flatMap(MainLayoutPanelTest::items) : Stream.empty());
    }

    private static void fire(final MenuItem item) throws Exception {
        fx(() -> { item.fire(); return null; });
    }

    /**
     * Runs the callable on the FX thread and waits up to 20 s; an exception there reaches the
     * caller wrapped in ExecutionException.
     */
    private static <T> T fx(final Callable<T> callable) throws Exception {
        final CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            }
            catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(20, TimeUnit.SECONDS);
    }

    /**
     * Polls every 100 ms for up to 20 s and fails with timed out; each check itself runs on the FX
     * thread.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
