/*
 * Drives a DeviceEntityPanel end to end. The BeforeAll method builds a Dagger graph in which
 * SimulatorModule overrides ApplicationModule, reads an IODD, shows the panel in a Stage and
 * starts the CommunicationAgent connection. The AfterAll method disconnects and closes the stage.
 * The ordered tests share that panel and the device's state, so later ones build on what earlier
 * ones left, such as Mode set to Fast or the firmware pane left expanded. Every view access goes
 * through fx, every asynchronous outcome is polled with await, and control and pane find views
 * through the accordion's panes and table rows.
 */
package de.dordarix.gui.component;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.menu.MenuNode;
import de.dordarix.format.IoddReader;
import de.dordarix.gui.ApplicationModule;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.util.ReflectiveModuleAdapter;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.stub.master.MasterSimulator;
import de.dordarix.stub.master.SimulatorLink;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.inject.Singleton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The program's device panel on the sample IODD against the in-process master stand-in, built by
 * the program's Dagger modules. The tests run in order on one connection; each drives the real
 * views (nodes looked up in the shown panel, handlers fired).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceEntityPanelTest {

    /**
     * Resolved against the working directory, so the tests must run where stubs/data exists. Both
     * the IODD and the firmware file are read from here.
     */
    private static final Path DATA = Paths.get("stubs/data").toAbsolutePath();

    /**
     * Set once in connect and shared by all tests. The per-class instance lifecycle is what lets
     * the BeforeAll and AfterAll methods be non-static and fill these fields.
     */
    private Settings settings;
    private CommunicationAgent agent;
    private Stage stage;
    private DeviceEntityPanel panel;

    /**
     * overrides = true lets this module's MasterCommunication binding replace the one from
     * ApplicationModule. The injects list makes graph.get legal for the three types fetched in
     * connect.
     */
    @Module(overrides = true, library = true, complete = false,
            injects = {DeviceEntityPanel.Factory.class, CommunicationAgent.class, Settings.class})
    public static class SimulatorModule {

        // Singleton, so every injection of MasterCommunication in the graph gets the same instance
        // and the same MasterSimulator.
        @Provides @Singleton
        MasterCommunication provideMasterCommunication() {
            return new MasterCommunication(new IqProtocolImpl(SimulatorLink.repository(new MasterSimulator())));
        }
    }

    /**
     * Dagger 1 loads a module's adapter by the module's binary name with $$ModuleAdapter appended.
     * This nested class has exactly that name and delegates to ReflectiveModuleAdapter.
     */
    public static final class SimulatorModule$$ModuleAdapter extends ReflectiveModuleAdapter<SimulatorModule> {
        public SimulatorModule$$ModuleAdapter() {
            super(SimulatorModule.class);
        }
    }

    @BeforeAll
    void connect(@TempDir Path home) throws Exception {
        // Set before the graph is created, so objects built by the graph see the JUnit temporary
        // directory as app.home.
        System.setProperty("app.home", home.toString());
        try {
            // Platform.startup throws IllegalStateException when the FX toolkit already runs in
            // this JVM, for example after another test class started it; that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }

        // The anonymous Application is never started; it only serves as the argument
        // ApplicationModule takes.
        final ObjectGraph graph = ObjectGraph.create(new ApplicationModule(new Application() {
            @Override
            public void start(Stage stage) {
            }
        }), new SimulatorModule());
        final Path iodd = DATA.resolve("ExampleSensorWorks-DX-S100-20260101-IODD1.1.xml");
        // The key is the DeviceEntity and the value a string array; both go to the factory
        // unchanged.
        final Pair<DeviceEntity, String[]> entity = IoddReader.read(iodd);

        settings = graph.get(Settings.class);
        agent = graph.get(CommunicationAgent.class);
        // The role set is narrowed to SPECIALIST before the panel is created, so the accordion
        // starts with one role pane. rolePanes().get(0) and the pane counts in test 5 rely on
        // this.
        panel = fx(() -> {
            settings.selectedUserRolesProperty().clear();
            settings.selectedUserRolesProperty().add(DeviceEntity.UserRole.SPECIALIST);
            final DeviceEntityPanel panel = graph.get(DeviceEntityPanel.Factory.class)
                .createInstance(iodd, e -> { }, entity.getKey(), entity.getValue());
            stage = new Stage();
            stage.setScene(new Scene(panel.load(), 1200, 780));
            stage.show();
            // connectAsync does not wait for the connection; the first test polls until the panel
            // turns active.
            agent.connectAsync();
            return panel;
        });
    }

    @AfterAll
    void disconnect() throws Exception {
        // disconnectAsync is only started, not awaited, before the stage closes.
        fx(() -> {
            agent.disconnectAsync();
            stage.close();
            return null;
        });
        // Cleared so later test classes in the same JVM do not inherit the temporary home.
        System.clearProperty("app.home");
    }

    @Test
    @Order(1)
    void activatesAndReadsParameters() throws Exception {
        // Activation and the variant label both arrive asynchronously after connectAsync, so each
        // is polled.
        await(() -> panel.isActive());
        await(() -> panel.variantName.isVisible() && panel.variantName.getText().startsWith("DX-Sample 100 (Id: DX-S100)"));
        fx(() -> {
            // control and varTitles look only at the expanded pane, so the single role pane is
            // expanded first.
            panel.accordion.setExpandedPane(rolePanes().get(0));
            return null;
        });
        // The starting device values, 500 and Standard; test 2 changes both.
        await(() -> "500".equals(control("Switch point", VariableRemoteControl.class).valueLabel.getText()));
        // The "Fast mode" menu is shown only while Mode is Fast.
        await(() -> "Standard".equals(control("Mode", VariableRemoteControl.class).valueLabel.getText()));
        // Titles are compared as Optional because MenuNode.getTitle returns one. Only expanded
        // rows count; test 2 checks that Filter appears once Mode is Fast.
        assertFalse(fx(() -> varTitles().contains(Optional.of("Filter"))));
        // The panel is active already in PREOPERATE. Process data in comes with OPERATE, when the
        // agent re-enters OPERATED (dropping commands queued before); the panel is then active again.
        await(() -> panel.dataChannelProcessDataInProperty().get().getValue().length > 0 && panel.isActive());
    }

    @Test
    @Order(2)
    void writeAllReachesTheDeviceAndComesBack() throws Exception {
        // Each parameter row has a local control for the edited value and a remote control showing
        // the device's value. The tests edit the local ones and poll the remote ones.
        final VariableLocalControl point = fx(() -> control("Switch point", VariableLocalControl.class));
        final VariableLocalControl mode = fx(() -> control("Mode", VariableLocalControl.class));
        fx(() -> {
            // onCommit(null) commits the typed text, as confirming the field would.
            point.valueField.setText("700");
            point.onCommit(null);
            mode.valueChoice.setValue("Fast");
            // With edits pending in two rows, point's button reads as write all, and one press of
            // it sends both values.
            assertEquals(List.of("Off", "Standard", "Fast"), mode.valueChoice.getItems());
            assertEquals(point.getString("gui.control.writeall"), point.writeButton.getText());
            point.writeButton.fire();
            return null;
        });
        // Success needs the device values shown remotely and the local edits cleared: the field is
        // empty again and Mode's write button is hidden.
        await(() -> "700".equals(control("Switch point", VariableRemoteControl.class).valueLabel.getText())
            && "Fast".equals(control("Mode", VariableRemoteControl.class).valueLabel.getText())
            && point.valueField.getText().isEmpty() && !mode.writeButton.isVisible());
        await(() -> varTitles().contains(Optional.of("Filter")));
    }

    /**
     * A value the converter rejects blocks writing; a value only the device rejects shows its ISDU
     * error.
     */
    @Test
    @Order(3)
    void showsConverterAndDeviceErrors() throws Exception {
        final VariableLocalControl point = fx(() -> control("Switch point", VariableLocalControl.class));
        final VariableLocalControl mode = fx(() -> control("Mode", VariableLocalControl.class));
        fx(() -> {
            // 1001 lies outside the converter's range of 0 to 1000. The converter reports it, the
            // write button is disabled, and erase drops the edit before anything is sent.
            point.valueField.setText("1001");
            point.onCommit(null);
            assertEquals(point.i18n("i18n|converter.range|0|1000"), point.errorLabel.getText());
            assertTrue(point.writeButton.isDisabled());
            point.eraseButton.fire();
            // "3" is not among the three choice items. It passes locally, so the error must come
            // back from the device.
            mode.valueChoice.setValue("3");
            mode.writeButton.fire();
            return null;
        });
        // The expected text is the key of the pair the panel's lookup returns for an IsduException
        // with code 0x8030.
        final String outOfRange = panel.lookupIsduException(new IsduException(0x8030)).getKey();
        await(() -> mode.errorLabel.isVisible() && outOfRange.equals(mode.errorLabel.getText()));
        fx(() -> {
            // Erasing the refused edit leaves Mode with no pending write for the later tests.
            mode.eraseButton.fire();
            return null;
        });
    }

    @Test
    @Order(4)
    void showsProcessDataInAndSetsProcessDataOut() throws Exception {
        // Captured once. The test then waits for the label to change by itself as process data in
        // keeps arriving.
        final String counter = fx(() -> control("Counter", ProcessDataRemoteControl.class).valueLabel.getText());
        await(() -> !counter.equals(control("Counter", ProcessDataRemoteControl.class).valueLabel.getText()));
        fx(() -> {
            final ProcessDataLocalControl output = control("Output", ProcessDataLocalControl.class);
            // Set is disabled while no value has been committed.
            assertTrue(output.setButton.isDisabled());
            output.valueField.setText("42");
            output.onCommit(null);
            output.setButton.fire();
            return null;
        });
        // The remote Output control shows the value read back after setting process data out.
        await(() -> "42".equals(control("Output", ProcessDataRemoteControl.class).valueLabel.getText()));
    }

    @Test
    @Order(5)
    void switchingRolesInTheSettingsAddsAndRemovesPanes() throws Exception {
        fx(() -> {
            // The last pane is kept to check that a role pane added for OBSERVER is inserted
            // before it rather than appended. The asserts follow the list changes directly, so the
            // panes update within the same FX call and no await is needed.
            final TitledPane last = panel.accordion.getPanes().get(panel.accordion.getPanes().size() - 1);
            settings.selectedUserRolesProperty().add(DeviceEntity.UserRole.OBSERVER);
            assertEquals(2, rolePanes().size());
            assertEquals(last, panel.accordion.getPanes().get(panel.accordion.getPanes().size() - 1));
            settings.selectedUserRolesProperty().remove(DeviceEntity.UserRole.OBSERVER);
            assertEquals(1, rolePanes().size());
            return null;
        });
    }

    /**
     * The button resets the device's counter, which raises a notification event each time; the
     * table lists both, the later notification alert replaces the earlier one.
     */
    @Test
    @Order(6)
    void buttonRaisesEventsShownInTheEventsTable() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // A final copy of i, so the lambda can capture it. After each press the table must
            // hold exactly that many events with code 0x1801.
            final long count = i;
            fx(() -> {
                control("Reset counter", VariableButtonControl.class).button.fire();
                return null;
            });
            await(() -> panel.eventsView.getItems().stream().filter(it -> it.getValue().getCode() == 0x1801).count() == count);
        }
        // Looked up across the whole scene: two events in the table, yet only one notification
        // alert node.
        assertEquals(1, fx(() -> panel.accordion.getScene().getRoot().lookupAll(".alert.notification").size()));
    }

    @Test
    @Order(7)
    void writesAndReadsABlob(@TempDir Path dir) throws Exception {
        // The text is 17 bytes in UTF-8, the count the read status is expected to show.
        final Path source = Files.write(dir.resolve("in.bin"), "BLOB of channel 2".getBytes(StandardCharsets.UTF_8));
        final Path target = dir.resolve("out.bin");
        final BlobTransferProfilePane blob = fx(() -> pane(BlobTransferProfilePane.class));
        fx(() -> {
            blob.channelChoice.setValue(2);
            blob.pathField.setText(source.toString());
            return null;
        });
        // The write button is enabled only once channel and path are set, so the test waits for
        // it.
        await(() -> !blob.writeButton.isDisabled());
        fx(() -> {
            blob.writeButton.fire();
            return null;
        });
        await(() -> blob.statusLabel.getText().equals(blob.i18n("i18n|gui.pane.blob.written|in.bin")));
        fx(() -> {
            // The read goes to a new file from the channel still selected, and the last assertion
            // compares its content with what was written.
            blob.pathField.setText(target.toString());
            blob.readButton.fire();
            return null;
        });
        await(() -> blob.statusLabel.getText().equals(blob.i18n("i18n|gui.pane.blob.read|17|out.bin")));
        assertEquals("BLOB of channel 2", Files.readString(target));
    }

    @Test
    @Order(8)
    void updatesTheFirmwareFromAttachToExitOfBootMode() throws Exception {
        final FirmwareUpdateProfilePane update = fx(() -> pane(FirmwareUpdateProfilePane.class));
        fx(() -> {
            // The file is loaded through the panel, and the firmware update pane shows its
            // contents.
            panel.loadFirmware(DATA.resolve("ExampleSensorWorks-DX-S100-V2.0.0.iolfw"));
            return null;
        });
        // The file's hardware ids appear, while update stays disabled until a password is entered.
        await(() -> update.firmwareHardwareIdKeys.getText().contains("DX-S100-HW1") && update.updateButton.isDisabled());
        fx(() -> {
            update.passwordField.setText("1234");
            update.updateButton.fire();
            // The running flag is already true within the same FX call that fired the button.
            assertTrue(update.isRunningProperty().get());
            return null;
        });
        // Up to 90 s for the whole update, then up to 30 s for the device to come back active with
        // the new revision.
        await(() -> !update.isRunningProperty().get(), 90);
        assertEquals(update.i18n("i18n|gui.pane.fwupdate.done"), fx(() -> update.statusLabel.getText()));
        await(() -> panel.isActive() && "V2.0.0".equals(update.deviceFirmwareRevision.getText()), 30);
    }

    /**
     * A parameter column resized by the user keeps its width; the process data column follows it.
     * The role pane is folding away since the firmware update pane was expanded: while it folds,
     * its tables show and hide their scroll bars and the resize policy fits the columns anew, so
     * the resize waits until the pane has hidden its content at the end of the fold.
     */
    @Test
    @Order(9)
    void resizedParameterColumnIsFollowedByTheProcessDataColumn() throws Exception {
        final TitledPane rolePane = fx(() -> rolePanes().get(0));
        // Waits for the end of the fold, when the role pane's content is hidden.
        await(() -> !rolePane.getContent().isVisible());
        final UserRoleMenuPane pane = fx(() -> (UserRoleMenuPane) rolePane.getUserData());
        final double width = fx(() -> {
            // resizeColumn takes a width delta. The width read right after it is the value both
            // columns must settle at, within one pixel.
            pane.varView.resizeColumn(pane.varParameterColumn, -80);
            return pane.varParameterColumn.getWidth();
        });
        await(() -> Math.abs(pane.pdParameterColumn.getWidth() - width) < 1
            && Math.abs(pane.varParameterColumn.getWidth() - width) < 1);
    }

    /**
     * Runs on the FX thread and waits for the result.
     */
    private static <T> T fx(Callable<T> callable) throws Exception {
        // Must be called from a thread other than the FX thread. Called on the FX thread, it would
        // block that thread while waiting for work queued behind it, until the 30 s timeout. A
        // Throwable from the callable, such as an AssertionError, reaches the caller wrapped in
        // the ExecutionException thrown by get.
        final CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls the condition on the FX thread (for up to 20 s by default); a NullPointerException
     * counts as not yet.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 20);
    }

    private static void await(Callable<Boolean> condition, int seconds) throws Exception {
        // Each poll is one fx round trip followed by a 100 ms sleep. The deadline is checked only
        // after a false result, so a condition that holds on the first poll never fails.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!fx(() -> {
            try {
                return condition.call();
            } catch (NullPointerException e) {
                return false;
            }
        })) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            Thread.sleep(100);
        }
    }

    /**
     * Role panes are the accordion panes whose user data is a UserRoleMenuPane; other panes carry
     * their own pane objects as user data.
     */
    private List<TitledPane> rolePanes() {
        return panel.accordion.getPanes().stream().filter(it -> it.getUserData() instanceof UserRoleMenuPane)
            .collect(Collectors.toList());
    }

    /**
     * Returns the first accordion pane whose user data has the given type; orElseThrow raises
     * NoSuchElementException when there is none.
     */
    private <T> T pane(Class<T> type) {
        return panel.accordion.getPanes().stream().map(Node::getUserData).filter(type::isInstance).map(type::cast)
            .findFirst().orElseThrow();
    }

    /**
     * Only expanded tree items are visited, so rows inside collapsed menus are not listed. With no
     * pane expanded, getUserData is called on null and throws NullPointerException, which await
     * treats as not yet.
     */
    private List<Optional<String>> varTitles() {
        final TreeTableView<?> view = ((UserRoleMenuPane) panel.accordion.getExpandedPane().getUserData()).varView;
        return IntStream.range(0, view.getExpandedItemCount())
            .mapToObj(i -> ((MenuNode<?, ?>) view.getTreeItem(i).getValue()).getTitle()).collect(Collectors.toList());
    }

    /**
     * The control of the given type in the row titled so of the expanded role pane; the table is
     * scrolled only when the row is not shown yet.
     */
    private <T> T control(String title, Class<T> type) {
        final UserRoleMenuPane pane = (UserRoleMenuPane) panel.accordion.getExpandedPane().getUserData();
        // The process data table is searched before the parameter table. The first row with the
        // title that holds a control of the type wins.
        for (TreeTableView<?> view : List.<TreeTableView<?>>of(pane.pdView, pane.varView)) {
            for (int i = 0; i < view.getExpandedItemCount(); i++) {
                final TreeItem<?> item = view.getTreeItem(i);
                if (!Optional.of(title).equals(((MenuNode<?, ?>) item.getValue()).getTitle()))
                    continue;
                Optional<T> control = find(view, item, type);
                if (control.isEmpty()) {
                    // Table rows are virtual, so a row outside the viewport has no cell. Scrolling
                    // to it and forcing a layout creates the cell before the second lookup.
                    view.scrollTo(i);
                    view.layout();
                    control = find(view, item, type);
                }
                if (control.isPresent())
                    return control.get();
            }
        }
        // A NullPointerException, which await counts as not yet met.
        throw new NullPointerException(title);
    }

    private static <T> Optional<T> find(TreeTableView<?> view, TreeItem<?> item, Class<T> type) {
        // Matches row cells by identity of their TreeItem, then takes the user data of nodes
        // styled cell-control inside them.
        return view.lookupAll(".tree-table-row-cell").stream().filter(it -> ((TreeTableRow<?>) it).getTreeItem() == item)
            .flatMap(it -> it.lookupAll(".cell-control").stream()).map(Node::getUserData).filter(type::isInstance)
            .map(type::cast).findFirst();
    }
}
