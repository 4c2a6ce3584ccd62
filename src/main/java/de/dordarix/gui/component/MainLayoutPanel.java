/*
 * Controls the main window. initialize reads port error and notification texts from the resource
 * bundle, derives boolean expressions from the data channel's state, and binds them to the enabled
 * and visible state of menu items, toolbar toggles and status flags. Each opened IODD path becomes
 * a DeviceEntityPanel in deviceEntityPanels, and a listener on that map turns additions into tabs
 * and removals into closed tabs while keeping the stored list of last opened IODDs in step. When
 * the channel reaches OPERATED and no panel is active, the online finder or the local-directory
 * search looks for a matching IODD and passes any path it finds to loadIodd, which runs a new
 * IoddLoadingService. Master events become alerts, uncaught exceptions are posted as alerts on the
 * FX thread, and dropped files are loaded as IODDs or firmware.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.util.Exceptions;
import de.dordarix.format.parameters.DeviceParameters;
import de.dordarix.format.util.IoddChecker;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.alert.ErrorAlert;
import de.dordarix.gui.alert.ExceptionAlert;
import de.dordarix.gui.alert.NotificationAlert;
import de.dordarix.gui.custom.CustomVariant;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.gui.service.CheckForUpdateService;
import de.dordarix.gui.service.IoddFinderService;
import de.dordarix.gui.service.IoddLoadingService;
import de.dordarix.gui.service.IoddLocalsService;
import de.dordarix.gui.util.ExI18n;
import de.dordarix.gui.util.Observables;
import de.dordarix.gui.util.SystemUtils;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduIndex;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.SetChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class MainLayoutPanel extends AlertBasedComponent
        implements CommunicationAgent.Mixin, Thread.UncaughtExceptionHandler, EventHandler<DragEvent>
{
    /**
     * Style classes put on a device tab while it flashes; turning the flash off removes all three
     * at once, so whichever one was added is cleared.
     */
    private final static String TAB_ERROR_STYLE_CLASS   = "error";

    private final static String TAB_WARNING_STYLE_CLASS = "warning";

    private final static String TAB_PROPER_STYLE_CLASS  = "proper";


    /**
     * Splits an IODD file name around an eight-digit group: group 1 is the text before it and
     * group 2 the text between IODD and .xml, so 'x-12345678-IODD1.1.xml' gives 'x' and '1.1'.
     */
    private final static Pattern IODD_FILENAME_PATTERN = Pattern.compile("^(.*?)-\\d{8}-IODD(.*?)\\.xml$");

    /**
     * Captures the trailing run of digits of a port name, so 'COM7' gives 7; a name that does not
     * end in a digit does not match.
     */
    private final static Pattern COMPORT_PATTERN  = Pattern.compile("(\\d+)$");

    /**
     * Four parts of one or two digits each; every part is later parsed as a byte and packed into
     * one int for comparison.
     */
    private final static Pattern VERSION_PATTERN  = Pattern.compile("^(\\d{1,2}).(\\d{1,2}).(\\d{1,2}).(\\d{1,2})$");


    /**
     * Follows the online IODD finder: starting it cancels the local search so only one search
     * runs, and a result without a path falls back to searching the local directories.
     */
    private final class IoddFinderListener extends RunningPropertyListener<Optional<Path>>
    {
        IoddFinderListener(final AbstractService<Optional<Path>> service)
        {
            super(service);
        }

        @Override
        protected void onStart()
        {
            ioddLocalsService.cancel();
        }

        @Override
        protected void onSuccess(final Optional<Path> path)
        {
            if (!path.isPresent()) {
                // The local search is started with the same device info the finder was last run
                // with.
                ioddLocalsService.restart(((IoddFinderService)getService()).getDeviceInfo().get());
                return;
            }
            loadIodd(path.get());
        }
    }


    /**
     * Loads an IODD found in the configured local directories; an empty result is ignored.
     */
    private final class IoddLocalsListener extends RunningPropertyListener<Optional<Path>>
    {
        IoddLocalsListener(final AbstractService<Optional<Path>> service)
        {
            super(service);
        }

        @Override
        protected void onSuccess(final Optional<Path> path)
        {
            if (!path.isPresent())
                return;

            loadIodd(path.get());
        }
    }


    /**
     * Reports the outcome of an update check. Its background flag is the check-at-start-up setting
     * read when the listener is registered, so a silent start-up check that finds the running
     * version adds no alert.
     */
    private final class CheckForUpdateServiceListener extends RunningPropertyListener<String>
    {
        CheckForUpdateServiceListener(final AbstractService<String> service, final boolean isInBackground)
        {
            super(service, isInBackground, false);
        }

        @Override
        protected void onError(final Throwable throwable)
        {
            super.onError(throwable);
            // The background flag is cleared after an error as well as after success, so every
            // later check started from the menu reports its result.
            isInBackgroundProperty().set(false);
        }

        @Override
        protected void onSuccess(final String version)
        {
            super.onSuccess(version);

            // Any difference from the running version string counts as an update, not only a
            // higher one.
            if (!Objects.equals(currentVersion, version)) {

                final Hyperlink hyperlink = new Hyperlink(getString("gui.update.visit"));
                hyperlink.setOnAction(event -> hostServices.showDocument(getString("urls.downloads")));
                hyperlink.setTooltip(new Tooltip(getString("urls.downloads")));
                hyperlink.setFocusTraversable(false);

                // The message key and the version travel together as one pipe-separated string;
                // the alert also gets a link to the download page.
                final NotificationAlert alert = new NotificationAlert(
                        getAlertsBindingKey(), String.format("i18n|gui.update.new|%s", version));
                alert.setCustom((pane, res) -> pane.getChildren().addAll(new Label(":"), hyperlink));

                addAlert(alert);
            }
            else if (!isInBackground()) {

                addAlert(new NotificationAlert(
                        getAlertsBindingKey(), "i18n|gui.update.latest"));
            }

            isInBackgroundProperty().set(false);
        }
    }


    /**
     * These fields are set by the binding adapter after the constructor has run, so none of them
     * may be used in the constructor.
     */
    @Inject
    @Named("path.errors")
    Path errorsPath;

    @Inject
    @Named("app.version")
    String currentVersion;

    @Inject
    @Named("app.update.path")
    Path updatePath;

    @Inject
    @Named("app.update.cmd")
    String updateCommand;

    @Inject
    @Named("app.update.ver")
    String updateVersion;

    @Inject
    @Named("app.driver")
    Path driverPath;

    /**
     * Upper bound on the number of previously opened IODDs that initialize reopens.
     */
    @Inject
    @Named("app.limit")
    int ioddOpenLimit;


    @Inject
    CommunicationAgent communicationAgent;

    @Inject
    CheckForUpdateService checkForUpdateService;

    @Inject
    IoddFinderService ioddFinderService;

    @Inject
    IoddLocalsService ioddLocalsService;

    /**
     * A provider because loadIodd asks it for a service on every load.
     */
    @Inject
    Provider<IoddLoadingService> ioddLoadingServiceProvider;

    @Inject
    Provider<AboutPanel> aboutPanelProvider;

    @Inject
    Provider<SettingsPanel> settingsPanelProvider;

    /**
     * Builds a DeviceEntityPanel from a path, a firmware callback and the two values returned by
     * the loading service.
     */
    @Inject
    DeviceEntityPanel.Factory deviceEntityPanelFactory;


    @FXML
    Menu profilesItem;
    @FXML
    MenuItem exitItem;

    // Device menu:
    @FXML
    MenuItem connectItem;
    @FXML
    MenuItem disconnectItem;

    // Data Storage section:
    @FXML
    MenuItem dsSeparatorItem;
    @FXML
    MenuItem dsItem;
    @FXML
    MenuItem dsDisableItem;
    @FXML
    MenuItem dsSyncItem;
    @FXML
    MenuItem dsRestoreItem;

    // FTDI Driver section:
    @FXML
    MenuItem ftdiSeparatorItem;
    @FXML
    Menu ftdiMenu;

    // Tab menu:
    @FXML
    Menu tabItem;
    @FXML
    MenuItem reloadItem;
    @FXML
    Menu eventsMenu;
    @FXML
    MenuItem clearEventsItem;
    @FXML
    SeparatorMenuItem genericSeparatorItem;
    @FXML
    Menu firmwareMenu;
    @FXML
    SeparatorMenuItem firmwareSeparatorItem;


    @FXML
    MenuItem moveLeftItem;
    @FXML
    MenuItem moveRightItem;
    @FXML
    MenuItem sortItem;
    @FXML
    MenuItem closeOthersItem;

    @FXML
    MenuItem datasheetItem2;
    @FXML
    MenuItem showErrorsItem;
    @FXML
    MenuItem checkForUpdateItem;

    // ---- Toolbar ----

    // Connecting section:
    @FXML
    ToggleButton toggleButton;

    // Data Storage section:
    @FXML
    ToggleGroup dsToggleGroup;
    @FXML
    Separator dsSeparator;
    @FXML
    HBox dsBox;
    @FXML
    ToggleButton dsDisableButton;
    @FXML
    ToggleButton dsSyncButton;
    @FXML
    ToggleButton dsRestoreButton;


    @FXML
    HBox promptBox;
    @FXML
    TabPane tabPane;


    /**
     * Event code to display name and optional description; both maps are filled from the resource
     * bundle in initialize and read by the master event listener.
     */
    private final Map<Integer, Pair<String, Optional<String>>> portErrors =
            new HashMap<>();

    private final Map<Integer, Pair<String, Optional<String>>> portNotifications =
            new HashMap<>();

    /**
     * Open device panels keyed by IODD path; every change here runs onDeviceEntitiesChanged, which
     * adds, replaces or removes the matching tab.
     */
    private final ObservableMap<Path, DeviceEntityPanel> deviceEntityPanels =
            FXCollections.observableHashMap();

    /**
     * The source list is refilled with all panels on each map change; its extractor makes the list
     * report a change when any panel's active flag flips, so the filter keeps exactly the active
     * panels.
     */
    private final FilteredList<DeviceEntityPanel> activeDeviceEntityPanels =
            FXCollections.<DeviceEntityPanel>observableArrayList(it -> new Observable[] {it.isActiveProperty()}).
                    filtered(DeviceEntityPanel::isActive);


    /**
     * True while no panel is active; bound in initialize and used for the missing-IODD flag and
     * the reload item.
     */
    private final BooleanProperty isNotActiveDeviceProperty =
            new SimpleBooleanProperty();

    /**
     * Blinks on a fixed timeline set up in the constructor; device tabs combine it with their own
     * active flag to flash.
     */
    private final BooleanProperty isFlashIndicator =
            new SimpleBooleanProperty();


    /**
     * @return A {@link CommunicationAgent} instance.
     */
    @Override
    public CommunicationAgent getCommunicationAgent()
    {
        return communicationAgent;
    }

    public MainLayoutPanel()
    {
        // In each 3000 ms cycle the flag jumps to true at 300 ms and back to false at 3000 ms, so
        // it is on for 2.7 s and off for 0.3 s, repeating indefinitely; discrete interpolation
        // makes it switch instead of blending.
        final Timeline flashTimeline = new Timeline(
                new KeyFrame(Duration.millis(300.0), new KeyValue(isFlashIndicator, true, Interpolator.DISCRETE)),
                new KeyFrame(Duration.millis(3000.0), new KeyValue(isFlashIndicator, false, Interpolator.DISCRETE))
        );

        flashTimeline.setCycleCount(Timeline.INDEFINITE);
        flashTimeline.play();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialize(final ResourceBundle resources)
    {
        // This object handles both drag-over and drop in handle. The loops below read codes
        // numbered from 0 upward and stop at the first missing code key, so a gap in the numbering
        // hides every later entry; a description is optional per entry.
        parent.setOnDragOver(this);
        parent.setOnDragDropped(this);

        // Initialize error codes:
        for (int i = 0; resources.containsKey(String.format("gui.error.code.%d", i)); i++)
            portErrors.put(
                    Integer.parseInt(resources.getString(String.format("gui.error.code.%d", i))),
                    new Pair<>(
                            resources.getString(String.format("gui.error.name.%d", i)),
                            Optional.ofNullable(resources.containsKey(String.format("gui.error.desc.%d", i)) ?
                                    getString(String.format("gui.error.desc.%d", i)) : null)
                    )
            );

        // Initialize notifications:
        for (int i = 0; resources.containsKey(String.format("gui.notify.code.%d", i)); i++)
            portNotifications.put(
                    Integer.parseInt(resources.getString(String.format("gui.notify.code.%d", i))),
                    new Pair<>(
                            resources.getString(String.format("gui.notify.name.%d", i)),
                            Optional.ofNullable(resources.containsKey(String.format("gui.notify.desc.%d", i)) ?
                                    getString(String.format("gui.notify.desc.%d", i)) : null)
                    )
            );


        // These expressions are built once and shared by the menu, toolbar and flag bindings
        // below.
        final BooleanExpression isBusyExpression =
                isCommunicationBusyBinding();

        final BooleanExpression isIoddSearchExpression   =
                ioddFinderService.runningProperty().or(ioddLocalsService.runningProperty());

        final BooleanExpression isDisconnectExpression =
                dataChannelStateProperty().isEqualTo(DataChannel.State.DISCONNECTED);

        final BooleanExpression isNotDisconnectExpression =
                dataChannelStateProperty().isNotEqualTo(DataChannel.State.DISCONNECTED);


        final BooleanExpression isOperatedExpression =
                dataChannelStateProperty().isEqualTo(DataChannel.State.OPERATED);

        // selectBoolean reads the named property from the current device info, so the expression
        // follows the device that is connected at the time.
        final BooleanExpression isCheckFaultExpression =
                isOperatedExpression.and(Bindings.selectBoolean(dataChannelDeviceInfoProperty(), "checkFault"));

        final BooleanExpression isLegacyIoLinkExpression =
                isOperatedExpression.and(Bindings.selectBoolean(dataChannelDeviceInfoProperty(), "legacyVersion"));


        // True when the device is operated, no IODD search is running and no panel is active, that
        // is, a device is present but no IODD is open for it.
        final BooleanExpression isNotActiveDeviceInOperatedModeExpression =
                isOperatedExpression.and(isIoddSearchExpression.not()).and(isNotActiveDeviceProperty);

        final BooleanExpression isNotOperatedOrLegacyProtocolExpression =
                isOperatedExpression.not().or(isLegacyIoLinkExpression);

        // Recomputed on every change of tab selection; true when nothing is selected or the
        // selected tab carries no path, as with the settings and about tabs.
        final BooleanExpression isNotDeviceTabSelectedExpression =
                BooleanExpression.booleanExpression(Observables.convert(tabPane.getSelectionModel().selectedItemProperty(), it -> !isDeviceTabSelected(), true));


        // Add bindings:
        isNotActiveDeviceProperty.bind(Bindings.isEmpty(activeDeviceEntityPanels));

        // Add listeners:
        dataChannelEventProperty().addListener(weak((observable, oldValue, newValue) ->
        {
            // Events from sources other than the master are ignored here.
            final Event event = newValue.getValue();

            if (!Objects.equals(event.getSource(), Event.Source.MASTER))
                return;

            // Single-shot events become notifications and appearing events become errors; other
            // modes add nothing. A known code shows its name, plus an indented second line with
            // the description when one exists; an unknown code falls back to a message carrying
            // the numeric code. One single-shot code is dropped before lookup.
            if (Objects.equals(event.getMode(), Event.Mode.SINGLESHOT))
            {
                // Filter out the following notification:
                if (Objects.equals(event.getCode(), 0xff22))
                    return;

                final Optional<String> opt = Optional.ofNullable(portNotifications.get(event.getCode())).
                        map(it -> it.getValue().isPresent() ? it.getKey().concat("\n  ").concat(it.getValue().get()) : it.getKey());

                addAlert(new NotificationAlert(event, opt.
                        orElse(String.format("i18n|gui.notify.unknown|%d", event.getCode()))), true);
            }
            else if (Objects.equals(event.getMode(), Event.Mode.APPEARS))
            {
                final Optional<String> opt = Optional.ofNullable(portErrors.get(event.getCode())).
                        map(it -> it.getValue().isPresent() ? it.getKey().concat("\n  ").concat(it.getValue().get()) : it.getKey());

                addAlert(new ErrorAlert(event, opt.
                        orElse(String.format("i18n|gui.error.unknown|%d", event.getCode()))), true);
            }
        }));

        // Registered directly rather than through weak, unlike the channel listeners.
        deviceEntityPanels.addListener(this::onDeviceEntitiesChanged);

        // The start-up setting is read once here, so changing it later does not change this
        // listener's background mode.
        checkForUpdateService.runningProperty().
                addListener(new CheckForUpdateServiceListener(checkForUpdateService, isSettingsCheckUpdates()));

        ioddFinderService.runningProperty().addListener(new IoddFinderListener(ioddFinderService));
        ioddLocalsService.runningProperty().addListener(new IoddLocalsListener(ioddLocalsService));

        communicationExceptionProperty().addListener(weak(new ExceptionPropertyListener()));

        isSettingsUseIoddFinderProperty().addListener(weak((observable, oldValue, newValue) -> onIsUseIoddFinderChanged(observable, oldValue, newValue)));
        settingsIoddDirectoriesProperty().addListener(weakSet(this::onIoddDirectoriesChanged));

        dataChannelStateProperty().addListener(weak((observable, oldValue, newValue) -> onStateChanged(observable, oldValue, newValue)));
        dataChannelDsStateProperty().addListener(weak((observable, oldValue, newValue) -> onDsStateChanged(observable, oldValue, newValue)));


        hold(dataChannelStateProperty().isEqualTo(DataChannel.State.CONNECTED)).
                addListener(new FlagPropertyListener(Duration.millis(500.0), "i18n|gui.flag.iolink", false));

        hold(dataChannelStateProperty().isEqualTo(DataChannel.State.DS_SWITCHED)).
                addListener(new FlagPropertyListener(Duration.millis(5000.0), "i18n|gui.flag.iolink", false));

        hold(dataChannelStateProperty().isEqualTo(DataChannel.State.BOOTMODE_ACTIVATED)).
                addListener(new FlagPropertyListener("i18n|gui.flag.bootmode", false));

        hold(isCheckFaultExpression).
                addListener(new FlagPropertyListener("i18n|gui.flag.chkfault", true));

        hold(isLegacyIoLinkExpression).
                addListener(new FlagPropertyListener("i18n|gui.flag.legacy", false));

        // The message is produced by a supplier, so vendor and device ids are read from the
        // current device info only when the flag asks for its text.
        hold(isNotActiveDeviceInOperatedModeExpression).
                addListener(new FlagPropertyListener(() -> String.format("i18n|gui.flag.iodd|%d|%d",
                        getDataChannelDeviceInfo().get().getVendorId(), getDataChannelDeviceInfo().get().getDeviceId()), false));


        // Set bindings:
        exitItem.disableProperty().bind(isBusyExpression);

        checkForUpdateItem.disableProperty().bind(checkForUpdateService.runningProperty());

        connectItem.disableProperty().bind(isBusyExpression.or(isNotDisconnectExpression));

        disconnectItem.disableProperty().bind(isBusyExpression.or(isDisconnectExpression));

        profilesItem.disableProperty().bind(isBusyExpression.or(isNotDeviceTabSelectedExpression));

        // Data Storage entries appear only when connected and the boolean property selected from
        // the connection info is false; the toolbar box uses the same condition.
        dsItem.visibleProperty().bind(isNotDisconnectExpression.
                and(Bindings.selectBoolean(dataChannelConnectionInfoProperty(), "oldIqLink").not()));

        // Disabling storage is blocked while busy, while disconnected, in the DS_SWITCHED state,
        // or when storage is already disabled.
        dsDisableItem.disableProperty().bind(isBusyExpression.or(isDisconnectExpression).
                or(dataChannelStateProperty().isEqualTo(DataChannel.State.DS_SWITCHED)).
                or(dataChannelDsStateProperty().isEqualTo(DataChannel.DsState.DISABLE)));

        // Sync is blocked unless the device is operated on a current protocol, and while storage
        // already runs in UP_DOWN mode.
        dsSyncItem.disableProperty().bind(isBusyExpression.or(isNotOperatedOrLegacyProtocolExpression).
                or(dataChannelDsStateProperty().isEqualTo(DataChannel.DsState.UP_DOWN)));

        // Restore needs the same conditions as sync and is also blocked while storage is disabled
        // or in UP_ONLY mode.
        dsRestoreItem.disableProperty().bind(isBusyExpression.or(isNotOperatedOrLegacyProtocolExpression).
                or(dataChannelDsStateProperty().isEqualTo(DataChannel.DsState.DISABLE)).
                or(dataChannelDsStateProperty().isEqualTo(DataChannel.DsState.UP_ONLY)));

        dsSeparatorItem.visibleProperty().bind(dsItem.visibleProperty());

        // Shows the menu label, a colon and the selected tab's title, or the bare label when
        // nothing is selected.
        tabItem.textProperty().bind(Observables.convert(tabPane.getSelectionModel().selectedItemProperty(),
                        it -> getString("gui.menu.tab").concat(": ").concat(it.getText()), getString("gui.menu.tab")));

        tabItem.disableProperty().bind(tabPane.getSelectionModel().selectedItemProperty().isNull());

        // Reload is enabled only when the selected tab's panel is active;
        // isNotActiveDeviceProperty is listed as a dependency so the binding is recomputed when
        // panels become active or inactive.
        reloadItem.disableProperty().bind(Bindings.createBooleanBinding(this::isActiveTabSelected,
                tabPane.getSelectionModel().selectedItemProperty(), isNotActiveDeviceProperty).not());

        reloadItem.visibleProperty().bind(Observables.convert(tabPane.getSelectionModel().
                selectedItemProperty(), it -> isDeviceTabSelected(), false));

        // Holds the empty flag of the selected panel's event list, or null for a tab without a
        // panel. The listener rebinds the Clear Events item on each change and, for null, binds it
        // to a new property that is false, which leaves the item enabled.
        final ObjectExpression<ObservableBooleanValue> deviceEmptyEventsExpression = Observables.convert(
                tabPane.getSelectionModel().selectedItemProperty(),
                it -> isDeviceTabSelected() ? ((DeviceEntityPanel)it.getContent().getUserData()).deviceLastEventsProperty().emptyProperty() : null,
                null);

        hold(deviceEmptyEventsExpression).
                addListener((observable, oldValue, newValue) -> clearEventsItem.disableProperty().bind(
                        Objects.nonNull(newValue) ? newValue : new SimpleBooleanProperty()));

        eventsMenu.visibleProperty().bind(reloadItem.visibleProperty());
        genericSeparatorItem.visibleProperty().bind(reloadItem.visibleProperty());

        firmwareMenu.visibleProperty().bind(Observables.convert(tabPane.getSelectionModel().
                selectedItemProperty(), it -> isDeviceTabSelected() && ((DeviceEntityPanel)it.getContent().getUserData()).isDeviceSupportFirmwareUpdateProfile(), false));

        firmwareSeparatorItem.visibleProperty().bind(firmwareMenu.visibleProperty());

        // Move left is disabled when the first tab is selected and move right when the last one
        // is, found via valueAt at size minus one; sort and close-others need at least two tabs.
        moveLeftItem.disableProperty().bind(Bindings.valueAt(tabPane.getTabs(), 0).isEqualTo(tabPane.getSelectionModel().selectedItemProperty()));
        moveRightItem.disableProperty().bind(Bindings.valueAt(tabPane.getTabs(), Bindings.size(tabPane.getTabs()).subtract(1)).isEqualTo(tabPane.getSelectionModel().selectedItemProperty()));
        sortItem.disableProperty().bind(Bindings.size(tabPane.getTabs()).lessThan(2));
        closeOthersItem.disableProperty().bind(Bindings.size(tabPane.getTabs()).lessThan(2));

        // Initialize toggle button:
        toggleButton.setSelected(isNotDisconnectExpression.get());
        // The initial selection set just before reflects the current state; the listener below
        // keeps it in step afterwards.
        toggleButton.disableProperty().bind(isBusyExpression);

        // onConnect and onDisconnect put the toggle back to its old position, so it only flips
        // here, when the channel actually leaves or enters the disconnected state.
        hold(isNotDisconnectExpression).addListener((observable, oldValue, newValue) ->
        {
            toggleButton.setSelected(newValue);
        });

        // Icon, text, tooltip and action all switch on the disconnected state; while connected,
        // the text is the formatted connection info, or empty when there is none.
        toggleButton.graphicProperty().bind(Bindings.when(isDisconnectExpression).
                then(getIconLabel("\uf127")).otherwise(getIconLabel("\uf0c1")));

        toggleButton.textProperty().bind(Bindings.when(isDisconnectExpression).
                then(getString("gui.button.connect")).otherwise(Bindings.selectString(Observables.
                        convert(dataChannelConnectionInfoProperty(), this::formatConnectionInfo, ""))));

        toggleButton.tooltipProperty().bind(Bindings.when(isDisconnectExpression).
                then(new Tooltip(getString("gui.button.connect.tooltip"))).otherwise(new Tooltip(getString("gui.button.disconnect.tooltip"))));

        // Binding the action lets the single toggle connect when disconnected and disconnect
        // otherwise.
        toggleButton.onActionProperty().bind(Bindings.when(isDisconnectExpression).
                then((EventHandler<ActionEvent>)this::onConnect).otherwise((EventHandler<ActionEvent>)this::onDisconnect));

        // Initialize data storage buttons:
        dsBox.visibleProperty().bind(isNotDisconnectExpression.
                and(Bindings.selectBoolean(dataChannelConnectionInfoProperty(), "oldIqLink").not()));

        dsSeparator.visibleProperty().bind(dsBox.visibleProperty());

        dsDisableButton.disableProperty().bind(isBusyExpression.or(isDisconnectExpression).
                or(dataChannelStateProperty().isEqualTo(DataChannel.State.DS_SWITCHED).
                        and(dataChannelDsStateProperty().isNotEqualTo(DataChannel.DsState.DISABLE))));

        dsSyncButton.disableProperty().bind(isBusyExpression.or(isNotOperatedOrLegacyProtocolExpression));

        dsRestoreButton.disableProperty().bind(dsSyncButton.disableProperty().
                or(dataChannelDsStateProperty().isEqualTo(DataChannel.DsState.DISABLE)));

        // Applies the current storage state once, because the listener only reports later changes;
        // the DISABLE passed as old value is never read.
        onDsStateChanged(dataChannelDsStateProperty(), DataChannel.DsState.DISABLE, getDataChannelDsState());

        // A new toggle selection asks the device to switch storage mode; selections made by
        // onDsStateChanged to mirror the device also arrive here, which is why equal states are
        // skipped.
        dsToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                onDsToggleGroupChanged(observable, oldValue, newValue));

        promptBox.visibleProperty().bind(Bindings.isEmpty(tabPane.getTabs()));

        // Check for updates:
        if (isSettingsCheckUpdates())
            checkForUpdateService.restart(true);

        // Reopen the last opened IODDs:
        settingsLastOpenedIoddsProperty().stream().
                collect(Collectors.groupingBy(Path::getFileName)).
                values().stream().map(coll -> coll.get(0)).limit(ioddOpenLimit).
                forEach(path -> loadIodd(path, true)
        );

        // Before this, at most ioddOpenLimit stored IODDs are reopened in error-tolerant mode,
        // keeping the first path of each file name. The stored list is then cleared; each
        // successful load adds its path again through onDeviceEntitiesChanged.
        getSettings().clearLastOpenedIodds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void customize(final CustomVariant variant)
    {
        // One variant hides the driver section, the second datasheet item and the error-log item
        // and watches the connection info to offer master firmware updates; the other variant
        // hides only the second datasheet item.
        if (Objects.equals(variant, CustomVariant.CDSUTOOL))
        {
            ftdiSeparatorItem.setVisible(false);
            ftdiMenu.setVisible(false);
            datasheetItem2.setVisible(false);
            showErrorsItem.setVisible(false);

            dataChannelConnectionInfoProperty().addListener((observable, oldValue, newValue) ->
                    onConnectionChanged(observable, oldValue, newValue));
        }
        else if (Objects.equals(variant, CustomVariant.SENSOIO))
        {
            datasheetItem2.setVisible(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        // The stack trace is written to standard error only for exceptions that are not fully
        // localized.
        if (ExI18n.isNotFullyLocalized(e))
            Exceptions.flushToStream(System.err, e);

        // The alert is added through runLater because this handler may be called on any thread.
        Platform.runLater(() -> addAlert(new ExceptionAlert("uncaught.exception", e), true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final DragEvent event)
    {
        // Drag-over accepts any drag that carries files, as a link; filtering by name happens only
        // on drop.
        if (event.getEventType().equals(DragEvent.DRAG_OVER)) {
            if (event.getDragboard().hasFiles())
                event.acceptTransferModes(TransferMode.LINK);

            event.consume();
        }
        else if (event.getEventType().equals(DragEvent.DRAG_DROPPED)) {
            // A name must end in IODD, one or more groups of digits each followed by any
            // character, then xml, so 'dev-IODD1.1.xml' and 'dev-IODD1.0.1.xml' both match.
            event.getDragboard().getFiles().stream().
                    filter(file -> file.getName().matches(".*IODD(\\d+.)+xml")).
                    forEach(file -> loadIodd(file.toPath()));

            // Only the first firmware file is used, and only when the selected device supports the
            // firmware update profile.
            if (getSelectedDevicePanel().isPresent() && getSelectedDevicePanel().get().isDeviceSupportFirmwareUpdateProfile()) {

                event.getDragboard().getFiles().stream().
                        filter(file -> file.getName().matches(".*IOLFW(\\d+.)+iolfw")).findFirst().
                        ifPresent(file -> getSelectedDevicePanel().get().loadFirmware(file.toPath()));
            }

            event.consume();
        }
    }


    /**
     * ----------------------
     * <b>Profiles menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onOpen(final ActionEvent e)
    {
        final FileChooser fileChooser = new FileChooser();
        // Starts in the last used directory only if it still exists.
        getSettingsLastOpenedDirectory().filter(directory -> Files.exists(directory)).
                ifPresent(directory -> fileChooser.setInitialDirectory(directory.toFile()));

        final Path path = openIODD(fileChooser);
        if (Objects.isNull(path))
            return;

        // Stores the folder returned by openIODD, which is the parent of the first chosen file.
        getSettings().setLastOpenedDirectory(path);
    }

    @FXML
    void onLoadProfile(final ActionEvent e)
    {
        if (!getSelectedDevicePanel().isPresent())
            return;

        final DeviceEntityPanel panel = getSelectedDevicePanel().get();

        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getString("gui.parameterset.open.title"));
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.parameterset.extension").concat(" (*.xml)"), "*.xml"));
        fileChooser.setInitialDirectory(panel.getPath().getParent().toFile());

        final File file = fileChooser.showOpenDialog(parent.getScene().getWindow());
        if (Objects.isNull(file))
            return;

        // Reject IODD files:
        if (IoddChecker.extractProtocolVersion(file.toPath()).isPresent()) {

            // A file from which a protocol version can be read is an IODD, not a parameter set,
            // and is rejected with an alert.
            addAlert(new ErrorAlert(file, "i18n|gui.parameterset.open.iodd"));
            return;
        }

        final DeviceParameters profile;

        try {

            final Unmarshaller unmarshaller =
                    JAXBContext.newInstance(DeviceParameters.class).createUnmarshaller();

            // A failure to read the file becomes an alert naming the file; a parameter set that
            // does not match the panel's device is then ignored silently.
            profile = (DeviceParameters)unmarshaller.unmarshal(file);
        }
        catch (final JAXBException ex) {

            addAlert(new ErrorAlert(file, String.format("i18n|gui.parameterset.open.error|%s", file.getName())));
            return;
        }

        // Perform some checks:
        if (!profile.match(panel.getDeviceEntity()))
            return;

        // Load profile:
        panel.loadProfile(DeviceEntity.UserRole.SPECIALIST, profile);
    }

    @FXML
    void onSaveProfile(final ActionEvent e)
    {
        if (!getSelectedDevicePanel().isPresent())
            return;

        final DeviceEntityPanel panel = getSelectedDevicePanel().get();

        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getString("gui.parameterset.save.title"));
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.parameterset.extension").concat(" (*.xml)"), "*.xml"));
        fileChooser.setInitialDirectory(panel.getPath().getParent().toFile());

        // The suggested name keeps the IODD name parts and puts a timestamp where the eight-digit
        // group was, so 'x-12345678-IODD1.1.xml' becomes 'x-<yyyyMMddTHHmmss>-IODD1.1-PSET1.0'; if
        // the IODD name does not fit the pattern, saving stops.
        final Matcher m = IODD_FILENAME_PATTERN.matcher(panel.getPath().getFileName().toString());
        if (!m.find())
            return;

        fileChooser.setInitialFileName(String.format("%s-%s-IODD%s-PSET1.0", m.group(1),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")), m.group(2)));

        final File file = fileChooser.showSaveDialog(parent.getScene().getWindow());
        if (Objects.isNull(file))
            return;

        // Only read-writable variables are stored, each as its id and its bytes formatted as
        // octets.
        final DeviceParameters profile = new DeviceParameters(panel.getDeviceId(), panel.getVendorId());

        final OctetsFormatter formatter = new OctetsFormatter();
        panel.getDeviceVariableEntities(VariableEntity.Attributes.READWRITEABLE).forEach(var ->
                profile.add(var.getId(), formatter.convert(var.getBytes())));
        try {
            final Marshaller marshaller =
                    JAXBContext.newInstance(DeviceParameters.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            marshaller.marshal(profile, file);
        }
        catch (final JAXBException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    @FXML
    void onSettings(final ActionEvent e)
    {
        // openFixedTab reuses a tab with the same id, so the supplier, and with it the provider,
        // runs only when no settings tab is open.
        openFixedTab("gui.settings.title", () -> settingsPanelProvider.get().load());
    }

    @FXML
    void onExit(final ActionEvent e)
    {
        Platform.exit();
    }


    /**
     * ---------------------
     * <b>FTDI Driver menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onFtdiGuides(final ActionEvent e)
    {
        hostServices.showDocument(getString("urls.ftdi.guides"));
    }

    @FXML
    void onFtdiDriver(final ActionEvent e)
    {
        hostServices.showDocument(driverPath.toUri().toString());
    }


    /**
     * -------------------------
     * <b>Documentation menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onDocumentation(final ActionEvent e)
    {
        hostServices.showDocument(getString("urls.manual"));
    }

    @FXML
    void onDatasheet1(final ActionEvent e)
    {
        // One variant opens a local document found by resource key instead of the download link.
        if (isCustomVariant(CustomVariant.CDSUTOOL)) {
            hostServices.showDocument(getLocalUri("gui.menu.help.datasheet.path1"));
            return;
        }

        hostServices.showDocument(getString("urls.datasheet.item1"));
    }

    @FXML
    void onDatasheet2(final ActionEvent e)
    {
        hostServices.showDocument(getString("urls.datasheet.item2"));
    }

    @FXML
    void onShowErrors(final ActionEvent e)
    {
        SystemUtils.showDocument(errorsPath.toString(), hostServices::showDocument);
    }

    @FXML
    void onCheckForUpdate(final ActionEvent e)
    {
        // In one variant the update check is replaced by instructions in which text labels and
        // links to the home and support pages alternate; otherwise the service runs in the
        // foreground and reports every result.
        if (isCustomVariant(CustomVariant.CDSUTOOL))
        {
            final Hyperlink homeHyperlink = new Hyperlink(getString("gui.update.instruction.1"));
            homeHyperlink.setOnAction(event -> hostServices.showDocument(getString("urls.home")));
            homeHyperlink.setTooltip(new Tooltip(getString("urls.home")));
            homeHyperlink.setFocusTraversable(false);

            final Hyperlink supportHyperlink = new Hyperlink(getString("gui.update.instruction.3"));
            supportHyperlink.setOnAction(event -> hostServices.showDocument(getString("urls.support")));
            supportHyperlink.setTooltip(new Tooltip(getString("urls.support")));
            supportHyperlink.setFocusTraversable(false);

            final NotificationAlert alert = new NotificationAlert("update.instruction", getString("gui.update.instruction.0"));

            final Label instruction2Label = new Label(getString("gui.update.instruction.2"));
            final Label instruction4Label = new Label(getString("gui.update.instruction.4"));

            alert.setCustom((pane, res) -> pane.getChildren().addAll(homeHyperlink, instruction2Label, supportHyperlink, instruction4Label));

            addAlert(alert, true);
        }
        else
            checkForUpdateService.restart();
    }

    @FXML
    void onAbout(final ActionEvent e)
    {
        openFixedTab("gui.about.title", () -> aboutPanelProvider.get().load());
    }


    /**
     * ---------------------
     * <b>Device menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onConnect(final ActionEvent e)
    {
        // Revert toggle button state:
        toggleButton.setSelected(false);

        // The toggle is put back first, so its selection changes only when the channel state
        // listener sees the new state.
        connectAsync();
    }

    @FXML
    void onDisconnect(final ActionEvent e)
    {
        // Revert toggle button state:
        toggleButton.setSelected(true);

        // Mirrors onConnect: the toggle stays selected until the channel reports the disconnected
        // state.
        disconnectAsync();
    }


    /**
     * -----------------------------------
     * <b>Device > DataStorage menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onDsDisable(final ActionEvent e)
    {
        // No request is sent when the device is already in the target state; the other two
        // handlers follow the same rule.
        if (Objects.equals(getDataChannelDsState(), DataChannel.DsState.DISABLE))
            return;

        switchDsStateAsync(DataChannel.DsState.DISABLE);
    }

    @FXML
    void onDsSync(final ActionEvent e)
    {
        if (Objects.equals(getDataChannelDsState(), DataChannel.DsState.UP_DOWN))
            return;

        switchDsStateAsync(DataChannel.DsState.UP_DOWN);
    }

    @FXML
    void onDsRestore(final ActionEvent e)
    {
        if (Objects.equals(getDataChannelDsState(), DataChannel.DsState.DOWN_ONLY))
            return;

        switchDsStateAsync(DataChannel.DsState.DOWN_ONLY);
    }


    /**
     * -----------------------
     * <b>Tab menu.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onReload(final ActionEvent e)
    {
        getSelectedDevicePanel().ifPresent(DeviceEntityPanel::refresh);
    }

    @FXML
    void onAttachFirmware(final ActionEvent e)
    {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getString("gui.firmware.open.title"));
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.firmware.extension").concat(" (*.iolfw)"), "*.iolfw"));
        getSelectedDevicePanel().ifPresent(panel -> fileChooser.setInitialDirectory(panel.getPath().getParent().toFile()));

        final File file = fileChooser.showOpenDialog(parent.getScene().getWindow());
        if (Objects.isNull(file))
            return;

        getSelectedDevicePanel().ifPresent(it -> it.loadFirmware(file.toPath()));
    }

    @FXML
    void onClearEvents(final ActionEvent e)
    {
        getSelectedDevicePanel().ifPresent(panel -> panel.deviceLastEventsProperty().clear());
    }


    /**
     * ----------------------------------------------------
     * <b>Moves the selected tab to the left position.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onMoveLeft(final ActionEvent e)
    {
        if (!getSelectedTab().isPresent())
            return;

        // The tab is removed and reinserted one place to the left, then selected again because
        // removing it changes the selection; onMoveRight does the same one place to the right.
        final int idx = tabPane.getTabs().indexOf(getSelectedTab().get());
        if (idx == 0)
            return;

        final Tab tab = getSelectedTab().get();

        tabPane.getTabs().add(idx - 1, tabPane.getTabs().remove(idx));
        tabPane.getSelectionModel().select(tab);
    }


    /**
     * -----------------------------------------------------
     * <b>Moves the selected tab to the right position.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onMoveRight(final ActionEvent e)
    {
        if (!getSelectedTab().isPresent())
            return;

        final int idx = tabPane.getTabs().indexOf(getSelectedTab().get());
        if (idx == tabPane.getTabs().size() - 1)
            return;

        final Tab tab = getSelectedTab().get();

        tabPane.getTabs().add(idx + 1, tabPane.getTabs().remove(idx));
        tabPane.getSelectionModel().select(tab);
    }


    /**
     * -----------------------------------------------------
     * <b>Sorts tabs alphabetically by their label name.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onSort(final ActionEvent e)
    {
        if (!getSelectedTab().isPresent())
            return;

        // Sorts by title ignoring case; the list is cleared and refilled, so the previously
        // selected tab is selected again afterwards.
        final List<Tab> sorted = tabPane.getTabs().stream().
                sorted(Comparator.comparing(o -> o.getText().toLowerCase())).collect(Collectors.toList());
        final Tab tab = getSelectedTab().get();

        tabPane.getTabs().clear();
        tabPane.getTabs().addAll(sorted);
        tabPane.getSelectionModel().select(tab);
    }


    /**
     * --------------------------------
     * <b>Closes the selected tab.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onClose(final ActionEvent e)
    {
        if (!getSelectedTab().isPresent())
            return;

        final Tab tab = getSelectedTab().get();

        // The tab's onClosed handler is run by hand before removal; for a device tab it removes
        // the panel from the map, whose listener also removes the tab, so the removal that follows
        // finds nothing left to remove.
        if (Objects.nonNull(tab.getOnClosed()))
            tab.getOnClosed().handle(e);

        tabPane.getTabs().remove(tab);
    }


    /**
     * --------------------------------------------------
     * <b>Closes all tabs except the selected one.</b>
     * <hr>&nbsp;
     ** **/

    @FXML
    void onCloseOthers(final ActionEvent e)
    {
        if (!getSelectedTab().isPresent())
            return;

        // Iterates over a copy because tabs are removed from the list inside the loop.
        for (final Tab tab : new ArrayList<Tab>(tabPane.getTabs())) {
            if (Objects.equals(tab, getSelectedTab().get()))
                continue;

            if (Objects.nonNull(tab.getOnClosed()))
                tab.getOnClosed().handle(e);

            tabPane.getTabs().remove(tab);
        }
    }


    // <----------------------------------------------------------------
    private void onConnectionChanged(
            final ObservableValue<? extends DataChannel.ConnectionInfo> observable,
            final DataChannel.ConnectionInfo oldValue, final DataChannel.ConnectionInfo newValue)
    {
        // Offers a firmware update for the connected master when it reports a version below
        // updateVersion and the port name ends in a number.
        if (Objects.isNull(newValue))
            return;

        if (!Objects.equals(newValue.getIdentity(), DataChannel.MasterIdentity.IQLINK))
            return;

        Matcher m = VERSION_PATTERN.matcher(updateVersion);
        if (!m.find())
            return;

        final ByteBuffer buffer = ByteBuffer.wrap(new byte[] {
                Byte.parseByte(m.group(1)), Byte.parseByte(m.group(2)),
                Byte.parseByte(m.group(3)), Byte.parseByte(m.group(4))}
        );

        if (newValue.getVersion() >= Integer.toUnsignedLong(buffer.getInt()))
            return;

        // The trailing digits of the port name become the port number handed to the update
        // command.
        m = COMPORT_PATTERN.matcher(newValue.getPort());
        if (!m.find())
            return;

        try {

            // The script is written to a temporary file; updateCommand is a format string that
            // receives the update path and the port number.
            final Path cmdPath = Files.createTempFile("", "-update.cmd");

            // Write a script that notifies the user and runs the update utility from the command line:
            try (final Writer writer = Files.newBufferedWriter(cmdPath)) {
                writer.write("@echo off\n");
                writer.write("echo \"Firmware update is launching. It can take several minutes. Please wait ...\"\n");
                writer.write(String.format(updateCommand, updatePath, Integer.parseInt(m.group(1))));
            }

            final Hyperlink hyperlink = new Hyperlink(getString("gui.update.firmware.action"));
            // Clicking disconnects first, removes the alert by its key, then opens the script
            // through the host services.
            hyperlink.setOnAction(event ->
            {
                disconnectAsync();
                removeAlertsByKey("firmware.update");

                hostServices.showDocument(cmdPath.toUri().toString());
            });
            hyperlink.setFocusTraversable(false);

            final NotificationAlert alert = new NotificationAlert("firmware.update", String.format("i18n|gui.update.firmware|%s", updateVersion));
            alert.setCustom((pane, res) -> pane.getChildren().addAll(new Label(":"), hyperlink));

            addAlert(alert);
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void onStateChanged(
            final ObservableValue<? extends DataChannel.State> observable,
            final DataChannel.State oldValue, final DataChannel.State newValue)
    {
        // Every state change stops both searches; a new one starts only on reaching OPERATED with
        // no active panel.
        ioddFinderService.cancel();
        ioddLocalsService.cancel();

        // With the finder enabled in settings, the online search runs, and it falls back to the
        // local search itself when it finds nothing.
        if (!Objects.equals(newValue, DataChannel.State.OPERATED) || isSomeActive())
            return;

        if (isSettingsUseIoddFinder()) {

            getDataChannelDeviceInfo().ifPresent(ioddFinderService::restart);
            return;
        }

        getDataChannelDeviceInfo().ifPresent(ioddLocalsService::restart);
    }

    private void onDsStateChanged(
            final ObservableValue<? extends DataChannel.DsState> observable,
            final DataChannel.DsState oldValue, final DataChannel.DsState newValue)
    {
        if (Objects.isNull(newValue))
            return;

        // Mirrors the device storage mode onto the toggles; any other mode, such as UP_ONLY,
        // clears the selection.
        switch (newValue)
        {
            case DISABLE:
                dsToggleGroup.selectToggle(dsDisableButton);
                break;

            case UP_DOWN:
                dsToggleGroup.selectToggle(dsSyncButton);
                break;

            case DOWN_ONLY:
                dsToggleGroup.selectToggle(dsRestoreButton);
                break;

            default:
                dsToggleGroup.selectToggle(null);
        }
    }

    private void onDsToggleGroupChanged(
            final ObservableValue<? extends Toggle> observable,
            final Toggle oldValue, final Toggle newValue)
    {
        // A null selection means the current toggle was deselected; selecting the previous toggle
        // again keeps one selected.
        if (Objects.isNull(newValue)) {

            oldValue.setSelected(true);
            return;
        }

        // Each toggle carries its target storage state as user data.
        if (Objects.equals(getDataChannelDsState(), newValue.getUserData()))
            return;

        switchDsStateAsync((DataChannel.DsState)newValue.getUserData());
    }

    private void onIsUseIoddFinderChanged(
            final ObservableValue<? extends Boolean> observable,
            final Boolean oldValue, final Boolean newValue)
    {
        // Turning the finder on starts a search only when the device is operated and no panel is
        // active; turning it off does nothing here.
        if (!newValue || !Objects.equals(getDataChannelState(), DataChannel.State.OPERATED) || isSomeActive())
            return;

        getDataChannelDeviceInfo().ifPresent(ioddFinderService::restart);
    }

    private void onIoddDirectoriesChanged(final SetChangeListener.Change<? extends Path> change)
    {
        // Any change to the set of IODD directories reruns the local search under the same
        // conditions.
        if (!Objects.equals(getDataChannelState(), DataChannel.State.OPERATED) || isSomeActive())
            return;

        getDataChannelDeviceInfo().ifPresent(ioddLocalsService::restart);
    }

    private void onDeviceEntitiesChanged(final MapChangeListener.Change<? extends Path, ? extends DeviceEntityPanel> change)
    {
        // The active-panel source list is refilled from all map values on every change, so the
        // filtered view always matches the map.
        final Path path = change.getKey();
        ((ObservableList)activeDeviceEntityPanels.getSource()).setAll(deviceEntityPanels.values());

        // A pure removal drops the tab and the stored path and a pure addition stores the path; a
        // replacement, with both flags set, keeps the stored path and swaps the tab in place
        // further down.
        if (change.wasRemoved() && !change.wasAdded()) {

            tabPane.getTabs().removeIf(t -> path.equals(t.getUserData()));

            getSettings().removeLastOpenedIodd(path);
        }

        if (!change.wasRemoved() && change.wasAdded()) {

            getSettings().addLastOpenedIodd(path);
        }

        if (change.wasAdded())
        {
            final DeviceEntityPanel panel = change.getValueAdded();

            // The title is 'device (vendor)', with '-' for a missing name.
            final Tab tab = new Tab(String.format("%s (%s)",
                    panel.getDeviceName().orElse("-"), panel.getVendorName().orElse("-")));

            // Shows an icon while either of the panel's two active flags is true.
            tab.graphicProperty().bind(
                    Bindings.when(panel.isActiveProperty().or(panel.isBmActiveProperty())).
                            then(new ImageView(new Image(getUrl("images/iolink.png"), true))).
                            otherwise((ImageView)null)
            );

            // Adds the given class when the flash turns on and removes all three when it turns
            // off.
            final BiConsumer<String, Boolean> tabStyleClassConsumer = (style, active) ->
            {
                if (active)
                    tab.getStyleClass().add(style);
                else
                    tab.getStyleClass().removeAll(TAB_ERROR_STYLE_CLASS, TAB_WARNING_STYLE_CLASS, TAB_PROPER_STYLE_CLASS);
            };

            // Defaults are the proper style and no hint; a device with the diagnosis profile and a
            // status variable binds both to that variable's bytes.
            final ObjectProperty<String> tabStyleClass = new SimpleObjectProperty<>(TAB_PROPER_STYLE_CLASS);
            final ObjectProperty<Optional<String>> tabStatusHint = new SimpleObjectProperty<>(Optional.empty());

            if (panel.isDeviceSupportProfile(Profile.DIAGNOSIS_FUNCTION_CLASS) &&
                    panel.getAnyDeviceVariableEntity(IsduIndex.DEVICE_STATUS.getValue()).isPresent())
            {
                final VariableEntity deviceStatusVariableEntity =
                        panel.getAnyDeviceVariableEntity(IsduIndex.DEVICE_STATUS.getValue()).get();

                // Status bytes map to a class through getTabStyleClass: 0 is proper, 4 is error,
                // any other value is warning.
                tabStyleClass.bind(Observables.convert(deviceStatusVariableEntity.bytesProperty(),
                        this::getTabStyleClass, TAB_WARNING_STYLE_CLASS));

                // The hint depends on both the active flag and the status bytes and is empty while
                // the panel is inactive.
                tabStatusHint.bind(Observables.convert(panel.isActiveProperty(), deviceStatusVariableEntity.bytesProperty(),
                        (isActive, bytes) -> isActive ? getTabStatusHint(bytes) : Optional.empty(), Optional.empty()));
            }

            // Flashes while the panel is active and the shared flag is on, so all active tabs
            // flash together, using the class derived from the status bytes.
            panel.hold(panel.isActiveProperty().and(isFlashIndicator)).addListener((observable, oldValue, newValue) ->
            {
                tabStyleClassConsumer.accept(tabStyleClass.get(), newValue);
            });

            // The second active flag always flashes with the proper class.
            panel.hold(panel.isBmActiveProperty().and(isFlashIndicator)).addListener((observable, oldValue, newValue) ->
            {
                tabStyleClassConsumer.accept(TAB_PROPER_STYLE_CLASS, newValue);
            });

            panel.hold(tabStatusHint).addListener((observable, oldValue, newValue) ->
            {
                tab.setTooltip(newValue.map(Tooltip::new).orElse(null));
            });

            // Closing the tab removes the panel from the map, which runs this listener again as a
            // removal.
            tab.setOnClosed(event ->
            {
                deviceEntityPanels.remove(path);
            });


            // The context menu holds clones of the Tab menu items, bound to the originals' state
            // and actions.
            tab.setContextMenu(new ContextMenu(
                    tabItem.getItems().stream().map(this::cloneMenuItem).toArray(MenuItem[]::new))
            );

            // Opening the context menu selects its tab first, so the cloned items act on that tab.
            tab.getContextMenu().setOnShowing(event -> tabPane.getSelectionModel().select(tab));

            tab.setContent(panel.load());
            // The id is the title; the path in the user data is what marks a device tab for
            // isDeviceTabSelected and getSelectedDevicePath.
            tab.setId(tab.getText());
            tab.setUserData(path);

            final ObservableList<Tab> tabs = tabPane.getTabs();
            // For a replaced panel, the new tab takes the position of the tab with the same path.
            if (change.wasRemoved()) {

                final int index = tabs.stream().filter(t -> path.equals(t.getUserData())).
                        findFirst().map(tabs::indexOf).orElseGet(tabs::size);

                tabs.set(index, tab);
            }
            else
                tabs.add(tab);

            tabPane.getSelectionModel().select(tab);

            // Becoming active in either mode selects the tab, as long as it is still in the pane.
            panel.hold(panel.isActiveProperty().or(panel.isBmActiveProperty())).
                    addListener((observable, oldValue, newValue) ->
                    {
                        if (newValue && tabPane.getTabs().contains(tab))
                            tabPane.getSelectionModel().select(tab);
                    }
            );
        }
    }
    // -----------------------------------------------------------------


    private boolean isSomeActive()
    {
        return activeDeviceEntityPanels.size() != 0;
    }

    private boolean isActiveTabSelected()
    {
        return getSelectedDevicePanel().map(DeviceEntityPanel::isActive).orElse(false);
    }

    private boolean isDeviceTabSelected()
    {
        // Only device tabs receive user data in this class, so this tells device tabs apart from
        // settings and about tabs.
        return getSelectedTab().map(Tab::getUserData).isPresent();
    }

    private Optional<DeviceEntityPanel> getSelectedDevicePanel()
    {
        // Empty when nothing is selected or the selected tab has no path, since Optional.map turns
        // a null result into empty.
        return getSelectedDevicePath().map(deviceEntityPanels::get);
    }

    private Optional<Path> getSelectedDevicePath()
    {
        return getSelectedTab().map(t -> (Path)t.getUserData());
    }


    private Optional<Tab> getSelectedTab()
    {
        return Optional.ofNullable(tabPane.getSelectionModel().getSelectedItem());
    }

    /**
     * Only single-byte arrays 0 and 4 are matched exactly; any other length or value falls through
     * to warning.
     */
    private String getTabStyleClass(final byte[] bytes)
    {
        if (Arrays.equals(bytes, new byte[] {0}))
            return TAB_PROPER_STYLE_CLASS;

        if (Arrays.equals(bytes, new byte[] {4}))
            return TAB_ERROR_STYLE_CLASS;

        return TAB_WARNING_STYLE_CLASS;
    }

    /**
     * Single-byte status values 0 to 4 map to their resource texts; anything else gives no hint
     * and thus no tooltip.
     */
    private Optional<String> getTabStatusHint(final byte[] bytes)
    {
        if (Arrays.equals(bytes, new byte[] {0}))
            return Optional.of(getString("gui.flag.status.0"));

        if (Arrays.equals(bytes, new byte[] {1}))
            return Optional.of(getString("gui.flag.status.1"));

        if (Arrays.equals(bytes, new byte[] {2}))
            return Optional.of(getString("gui.flag.status.2"));

        if (Arrays.equals(bytes, new byte[] {3}))
            return Optional.of(getString("gui.flag.status.3"));

        if (Arrays.equals(bytes, new byte[] {4}))
            return Optional.of(getString("gui.flag.status.4"));

        return Optional.empty();
    }


    private void openFixedTab(final String key, final Supplier<? extends Node> supplier)
    {
        // Fixed tabs are found by id, which holds the resource key, so at most one tab per key is
        // opened through this method.
        final List<Tab> list = tabPane.getTabs().filtered(tab -> Objects.equals(tab.getId(), key));

        if (!list.isEmpty()) {
            tabPane.getSelectionModel().select(list.get(0));
            return;
        }

        final Tab tab = new Tab(getString(key));
        tab.setContextMenu(new ContextMenu(
                tabItem.getItems().stream().map(this::cloneMenuItem).toArray(MenuItem[]::new))
        );

        tab.getContextMenu().setOnShowing(event -> tabPane.getSelectionModel().select(tab));

        tab.setContent(supplier.get());
        tab.setId(key);

        tabPane.getTabs().add(tab);
        tabPane.getSelectionModel().select(tab);
    }

    /**
     * Lets the user choose IODD files and loads each of them.
     *
     * @param fileChooser A {@link FileChooser} instance.
     *
     * @return  The base path of the opened files or {@code null} if none was open.
     ****/
    private Path openIODD(final FileChooser fileChooser)
    {
        fileChooser.setTitle(getString("gui.iodd.open.title"));
        // Three filters are added and the last one, covering both IODD versions, is preselected.
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.iodd.extension.v11").concat(" (*.xml)"), "*IODD1.1.xml"));
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.iodd.extension.v101").concat(" (*.xml)"), "*IODD1.0.1.xml"));
        fileChooser.getExtensionFilters().
                add(new FileChooser.ExtensionFilter(getString("gui.iodd.extension.all").concat(" (*.xml)"), "*IODD1.1.xml", "*IODD1.0.1.xml"));

        fileChooser.setSelectedExtensionFilter(
                fileChooser.getExtensionFilters().get(fileChooser.getExtensionFilters().size() - 1)
        );

        final List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        if (Objects.isNull(files))
            return null;

        files.forEach(file -> loadIodd(file.toPath()));

        // Returns the folder of the first chosen file so the caller can remember it.
        return files.get(0).getParentFile().toPath();
    }

    private void loadIodd(final Path path)
    {
        this.loadIodd(path, false);
    }

    private void loadIodd(final Path path, final boolean isErrorTolerant)
    {
        // Each load uses its own service from the provider with its own listener; the
        // error-tolerant flag is passed to that listener.
        final IoddLoadingService service = ioddLoadingServiceProvider.get();

        service.runningProperty().
                addListener(new RunningPropertyListener<>(service, false, isErrorTolerant)
        );

        // On success the service's value pair supplies the last two factory arguments; putting the
        // panel under an existing path replaces the old one, which the map listener handles as a
        // swap.
        service.setOnSucceeded(event ->
        {
            deviceEntityPanels.put(path,
                    deviceEntityPanelFactory.createInstance(path, this::onAttachFirmware,
                            service.getValue().getKey(), service.getValue().getValue())
            );
        });

        service.restart(path);
    }


    private String formatConnectionInfo(final DataChannel.ConnectionInfo info)
    {
        return String.format("%s / %s (Firmware: %s, Port: %s)",
                i18n(info.getIdentity().getName()),
                info.getSerial(),

                formatVersion(info.getVersion()),
                info.getPort());
    }

    private String formatVersion(final long version)
    {
        final ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(Math.toIntExact(version));

        final byte[] bytes = buffer.array();

        return String.format("V%d.%d.%d.%d", bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    /**
     * Copies separators, submenus with their items recursively, and plain items, rebuilding each
     * graphic as an icon label from the original label's text; disable, visible and action are
     * bound to the original so every clone stays in step with it.
     */
    private MenuItem cloneMenuItem(final MenuItem other)
    {
        final MenuItem item;

        if (other instanceof SeparatorMenuItem)
            item = new SeparatorMenuItem();

        else if (other instanceof Menu)
            item = new Menu(other.getText(), Objects.nonNull(other.getGraphic()) ?
                    getIconLabel(((Label)other.getGraphic()).getText()) : null,
                    ((Menu)other).getItems().stream().map(this::cloneMenuItem).toArray(MenuItem[]::new));

        else
            item = new MenuItem(other.getText(), Objects.nonNull(other.getGraphic()) ?
                    getIconLabel(((Label)other.getGraphic()).getText()) : null);

        item.disableProperty().bind(other.disableProperty());
        item.visibleProperty().bind(other.visibleProperty());
        item.onActionProperty().bind(other.onActionProperty());

        return item;
    }
}
