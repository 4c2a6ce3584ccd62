/*
 * Builds a JavaFX panel for one loaded device description. It shows vendor and device identity,
 * the selectable variants with their connection wiring, a device event log, diagnosis alerts,
 * blob-transfer and firmware-update profile panes, and one menu pane per user role, all placed in
 * an accordion. initialize attaches listeners to the data-channel properties, so reads, writes,
 * process data, ISDU exceptions and events reach this entity's value slots while the connected
 * device matches the description. Three derived flags (active, boot mode active, process data
 * active) decide which ISDU indexes are queued for reading and which panes are enabled. The nested
 * Factory holds the injected services and creates an anonymous subclass that supplies the
 * firmware-attach action. loadProfile applies a parameter set to local slots, and loadFirmware
 * parses a firmware file and passes it to the firmware-update pane.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.FirmwareEntity;
import de.dordarix.domain.ProcessDataEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.VariantEntity;
import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.domain.format.NumericFormatter;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.util.Exceptions;
import de.dordarix.domain.value.ValueConverter;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.format.parameters.DeviceParameters;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.alert.ErrorAlert;
import de.dordarix.gui.alert.ExceptionAlert;
import de.dordarix.gui.alert.NotificationAlert;
import de.dordarix.gui.alert.WarningAlert;
import de.dordarix.gui.custom.CustomVariant;
import de.dordarix.gui.mixin.IsduLookupMixin;
import de.dordarix.gui.service.IolfwLoadingService;
import de.dordarix.gui.util.Observables;
import de.dordarix.gui.util.SystemUtils;
import de.dordarix.iodd11.std.DiagnosisEventDatatype;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import javafx.util.Pair;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Abstract only because of onAttachFirmware; the constructor is private, so instances come from
 * Factory.createInstance, which supplies that method.
 */
@SuppressWarnings("unused")
public abstract class DeviceEntityPanel extends AlertBasedComponent implements DeviceEntity.Mixin, CommunicationAgent.Mixin, IsduLookupMixin {

    /* @formatter:off */
    private static final DiagnosisEventDatatype                         EVENT_DATATYPE            = new DiagnosisEventDatatype();
    /**
     * Used by the events time column after the Instant is moved into the system default zone,
     * giving text like 14:03:07.125.
     */
    private static final DateTimeFormatter                              DATE_TIME_FORMATTER       = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /**
     * Shared by the variant combo box button and its list cells; fromString throws, so the combo
     * box must never be made editable.
     */
    private static final StringConverter<VariantEntity>                 VARIANT_ENTITY_CONV       = new VariantEntityConverter();

    /**
     * These injected fields are also copied from the Factory in the constructor, because the panel
     * is built with new rather than by the injector.
     */
    @Inject CommunicationAgent                                          communicationAgent;
    @Inject Provider<IolfwLoadingService>                               iolfwLoadingServiceProvider;
    @Inject BlobTransferProfilePane.Factory                             blobTransferProfilePaneFactory;
    @Inject Provider<FirmwareUpdateProfilePane.Factory>                 firmwareUpdateProfilePaneFactoryProvider;
    @Inject UserRoleMenuPane.Factory                                    userRoleMenuPaneFactory;

    @FXML Accordion                                                     accordion;
    @FXML Separator                                                     separator;
    @FXML Hyperlink                                                     ioddHyperlink;
    @FXML Label                                                         ioddCopyright, ioddVersion;

    @FXML Label                                                         vendorImagePlaceholder;
    @FXML ImageView                                                     vendorImageView;
    @FXML Hyperlink                                                     vendorHyperlink;
    @FXML Label                                                         vendorId, vendorDescription;

    @FXML VBox                                                          identityBox;
    @FXML Label                                                         deviceId, deviceFamily, deviceLabel;
    @FXML Label                                                         sioLabel, rateLabel, minCycleTimeLabel;
    @FXML HBox                                                          serialNumberBox;
    @FXML Label                                                         serialNumberLabel;
    @FXML Hyperlink                                                     serialNumberHyperlink;

    @FXML Label                                                         variantImagePlaceholder;
    @FXML ImageView                                                     variantImageView;
    @FXML ComboBox<VariantEntity>                                       variantComboBox;
    @FXML Label                                                         variantName, variantError, variantDescription;

    @FXML StackPane                                                     connectionPane;
    @FXML Label                                                         connectionImagePlaceholder;
    @FXML ImageView                                                     connectionImageView;
    @FXML VBox                                                          connectionBox;
    @FXML Label                                                         connectionDescription;
    @FXML TableView<VariantEntity.Wire>                                 connectionWiresView;
    @FXML TableColumn<VariantEntity.Wire, Pair<Integer, VariantEntity.Wire.Color>> connectionPinColumn;
    @FXML TableColumn<VariantEntity.Wire, Pair<String, Optional<String>>> connectionFunctionColumn;

    @FXML TableView<Pair<Instant, Event>>                               eventsView;
    @FXML TableColumn<Pair<Instant, Event>, Instant>                    eventsTimeColumn;
    @FXML TableColumn<Pair<Instant, Event>, Integer>                    eventsCodeColumn;
    @FXML TableColumn<Pair<Instant, Event>, Event.Type>                 eventsTypeColumn;
    @FXML TableColumn<Pair<Instant, Event>, Event.Mode>                 eventsModeColumn;
    @FXML TableColumn<Pair<Instant, Event>, String>                     eventsNameColumn;

    /**
     * The description file; its name and full path feed the status-bar link, and its parent
     * directory is the base for relative image paths in createImage.
     */
    private final Path                                                  path;
    /**
     * The description shown by this panel; most lookups through the mixins read from it via
     * getDeviceEntity.
     */
    private final DeviceEntity                                          deviceEntity;

    /**
     * The variant on display; kept in sync in both directions with the combo box selection, and
     * each change refreshes image, name, description and the wiring table.
     */
    private final ObjectProperty<VariantEntity>                         variantEntityProperty     = new SimpleObjectProperty<>();
    /**
     * Empty means no serial link; a non-empty value hides the serial label and shows the
     * hyperlink, and only the custom-variant branch of initialize binds it.
     */
    private final StringProperty                                        serialNumberProperty      = new SimpleStringProperty("");
    /**
     * A non-empty message hides the variant name and description and is shown in the error label
     * instead.
     */
    private final StringProperty                                        variantErrorProperty      = new SimpleStringProperty("");
    /**
     * The three flag wrappers are bound in initialize to bindings over the channel state;
     * listeners on them queue reads or clear values on each transition.
     */
    private final ReadOnlyBooleanWrapper                                isActiveWrapper           = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper                                isBmActiveWrapper         = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper                                isPdActiveWrapper         = new ReadOnlyBooleanWrapper();
    /**
     * Holds the firmware file path and its parsed entity once handleFirmware accepts them; null
     * until then, which keeps isBmActive false.
     */
    private final ReadOnlyObjectWrapper<Pair<Path, FirmwareEntity>>     firmwareUpdateWrapper     = new ReadOnlyObjectWrapper<>();
    /**
     * Insertion-ordered so that blob transfer comes before firmware update when the panes are
     * added to the accordion.
     */
    private final Map<Profile, TitledPane>                              profilesPanes             = new LinkedHashMap<>();
    /**
     * Holds a pane only for roles that have a menu; onSelectedUserRolesChanged looks roles up here
     * and ignores roles missing from it.
     */
    private final Map<DeviceEntity.UserRole, TitledPane>                userRoleMenuPanes         = new LinkedHashMap<>();
    /* @formatter:on */

    private DeviceEntityPanel(Factory factory, Path path, DeviceEntity entity, String... warnings) {
        // The factory also serves as the base component's factory, since it extends
        // AlertBasedComponent.AbstractFactory.
        super(factory);

        this.communicationAgent = factory.communicationAgent;
        this.iolfwLoadingServiceProvider = factory.iolfwLoadingServiceProvider;
        this.blobTransferProfilePaneFactory = factory.blobTransferProfilePaneFactory;
        this.firmwareUpdateProfilePaneFactoryProvider = factory.firmwareUpdateProfilePaneFactoryProvider;
        this.userRoleMenuPaneFactory = factory.userRoleMenuPaneFactory;

        // Both are required; a null path or entity fails here rather than later in initialize.
        this.path = Objects.requireNonNull(path);
        this.deviceEntity = Objects.requireNonNull(entity);

        // Load-time warnings become alerts keyed by the file path, so they show as soon as the
        // panel appears.
        for (String msg : warnings) {
            addAlert(new WarningAlert(path, msg));
        }
    }

    @Override
    public CommunicationAgent getCommunicationAgent() {
        return this.communicationAgent;
    }

    public Path getPath() {
        return this.path;
    }

    @Override
    public DeviceEntity getDeviceEntity() {
        return this.deviceEntity;
    }

    /* RO properties */

    public boolean isActive() {
        // Active means the channel is operated, device info is present, and that info matches this
        // description; an absent info makes it false rather than throwing.
        return Objects.equals(getDataChannelState(), DataChannel.State.OPERATED) && getDataChannelDeviceInfo().isPresent()
            && isDeviceCorrespondTo(getDataChannelDeviceInfo().get());
    }

    public ReadOnlyBooleanProperty isActiveProperty() {
        return this.isActiveWrapper.getReadOnlyProperty();
    }

    public boolean isBmActive() {
        // Without an accepted firmware file, boot mode never counts as active for this panel, even
        // if the channel is in boot mode.
        if (!getFirmwareUpdateEntity().isPresent())
            return false;

        FirmwareEntity entity = getFirmwareUpdateEntity().get();
        // Here the match is checked against the firmware entity rather than the device
        // description, so a device in boot mode is recognised by the firmware file.
        return Objects.equals(getDataChannelState(), DataChannel.State.BOOTMODE_ACTIVATED)
            && getDataChannelDeviceInfo().isPresent()
            && entity.isCorrespondTo(getDataChannelDeviceInfo().get());
    }

    public ReadOnlyBooleanProperty isBmActiveProperty() {
        return this.isBmActiveWrapper.getReadOnlyProperty();
    }

    /**
     * Process data is usable only while the panel is active and the device info reports no check
     * fault.
     */
    public boolean isPdActive() {
        return isActive()
            && getDataChannelDeviceInfo().isPresent()
            && getDataChannelDeviceInfo().get().isNotCheckFault();
    }

    public ReadOnlyBooleanProperty isPdActiveProperty() {
        return this.isPdActiveWrapper.getReadOnlyProperty();
    }

    public Optional<Path> getFirmwareUpdatePath() {
        // ofNullable covers the time before any firmware has been accepted, when the wrapper holds
        // null.
        return Optional.ofNullable(this.firmwareUpdateWrapper.get()).map(Pair::getKey);
    }

    public Optional<FirmwareEntity> getFirmwareUpdateEntity() {
        return Optional.ofNullable(this.firmwareUpdateWrapper.get()).map(Pair::getValue);
    }

    public ReadOnlyObjectProperty<Pair<Path, FirmwareEntity>> firmwareUpdateProperty() {
        return this.firmwareUpdateWrapper.getReadOnlyProperty();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize(ResourceBundle resources)  {
        // True whenever a connection exists in any state other than disconnected.
        final BooleanExpression isNotDisconnectExpression = dataChannelStateProperty().isNotEqualTo(DataChannel.State.DISCONNECTED);
        // selectBoolean reads the oldIqLink property from the current connection info and yields
        // false while that info is null; it is combined with the connection check so the out-mode
        // flag appears only while connected.
        final BooleanExpression isOldIqLinkVersionExpression = isNotDisconnectExpression.and(Bindings.selectBoolean(dataChannelConnectionInfoProperty(), "oldIqLink"));

        /* @formatter:off */
        dataChannelProcessDataOutProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get()) {
                getDeviceProcessDataEntities(ProcessDataEntity.Type.OUT)
                    .forEach(pd -> pd.getValueSlot().setBytes(newValue.getValue()));
            }
        }));

        dataChannelProcessDataInProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get()) {
                getDeviceProcessDataEntities(ProcessDataEntity.Type.IN)
                    .forEach(pd -> pd.getValueSlot().setBytes(newValue.getValue()));
            }
        }));

        // After a write, the written index decides how much must be reread, since a write can
        // change what the device reports.
        dataChannelLastWriteIsduIndexProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get()) {
                final int isduIndex = newValue.getValue();
                final Optional<VariableEntity> opt = getAnyDeviceVariableEntity(isduIndex);
                if (!opt.isPresent())
                    return;

                final VariableEntity entity = opt.get();
                // A write that modifies other variables, or to a variable that can't be read back,
                // makes every readable value stale, so all are marked irrelevant and queued for
                // one read.
                if (entity.hasAttributes(VariableEntity.Attributes.MODIFIES_OTHER)
                    || !entity.hasAttributes(VariableEntity.Attributes.READABLE)) {
                    getDeviceVariableEntities(VariableEntity.Attributes.READABLE)
                        .forEach(DataItem.Mixin::irrelevant);
                    addIndexesToReadOnce(getDeviceIsduIndexes(VariableEntity.Attributes.READABLE));
                } else if (!Objects.equals(getDataChannelDsState(), DataChannel.DsState.DISABLE)
                    || entity.hasAttributes(VariableEntity.Attributes.READABLE)) {
                    // The reread is delayed by 3000 ms; the flag is checked again when the timer
                    // fires because the device may have gone away in the meantime.
                    final PauseTransition pt = new PauseTransition(Duration.millis(3000));
                    pt.setOnFinished(event -> {
                        if (isActiveProperty().get()) {
                            addIndexesToReadOnce(isduIndex);
                        }
                    });
                    pt.play();
                }
            }
        }));

        // The key is the ISDU index and the value the bytes read or written; this is also accepted
        // in boot mode, so firmware-update values reach their slots there too.
        dataChannelLastReadWriteParameterProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get() || isBmActiveProperty().get()) {
                getDeviceVariableEntities(newValue.getValue().getKey()).forEach(
                    variable -> variable.getValueSlot().setBytes(newValue.getValue().getValue()));
            }
        }));

        // The exception is stored in every slot of that index, so the UI can show the failure, and
        // the index is then retried once after 3000 ms.
        dataChannelLastReadIsduExceptionProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get() || isBmActiveProperty().get()) {
                getDeviceVariableEntities(newValue.getValue().getKey()).forEach(
                    variable -> variable.getValueSlot().setIsduException(newValue.getValue().getValue()));

                final PauseTransition pt = new PauseTransition(Duration.millis(3000));
                pt.setOnFinished(event -> {
                    // The retry needs the normal active state; in boot mode alone the exception
                    // stays in the slots without a retry.
                    if (isActiveProperty().get()) {
                        addIndexesToReadOnce(newValue.getValue().getKey());
                    }
                });

                pt.play();
            }
        }));

        // Only device-specific events whose source is the device are added to the entity's event
        // list, which feeds both the events table and the notification alerts below.
        dataChannelEventProperty().addListener(weak((observable, oldValue, newValue) -> {
            if (isActiveProperty().get() && newValue.getValue().isDeviceSpecific() && newValue.getValue().getSource().equals(Event.Source.DEVICE)) {
                getDeviceEntity().addLastEvent(newValue);
            }
        }));

        // When the product ID value becomes valid or stale, onIdentityIrrelevantChanged picks the
        // matching variant or sets the variant error.
        getAnyDeviceVariableEntity(IsduIndex.PRODUCT_ID.getValue())
            .ifPresent(e -> e.isIrrelevantProperty().addListener((observable, oldValue, newValue)
                -> onIdentityIrrelevantChanged(observable, oldValue, newValue)));

        variantEntityProperty
            .addListener((observable, oldValue, newValue) -> onVariantEntityPropertyChanged(observable, oldValue, newValue));

        // On activation, product ID and serial number are queued first, so the identity appears
        // early, then all readable indexes once, and dynamic indexes periodically; on deactivation
        // all readable values are marked irrelevant.
        isActiveWrapper.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getAnyDeviceVariableEntity(IsduIndex.PRODUCT_ID.getValue()).map(VariableEntity::getIsduIndex)
                    .ifPresent(index -> addIndexesToReadOnce(index));
                getAnyDeviceVariableEntity(IsduIndex.SERIAL_NUMBER.getValue()).map(VariableEntity::getIsduIndex)
                    .ifPresent(index -> addIndexesToReadOnce(index));
                addIndexesToReadOnce(getDeviceIsduIndexes(VariableEntity.Attributes.READABLE));
                addIndexesToReadPeriodically(getDeviceIsduIndexes(VariableEntity.Attributes.DYNAMIC));
            } else {
                getDeviceVariableEntities(VariableEntity.Attributes.READABLE).forEach(DataItem.Mixin::irrelevant);
            }
        });

        // In boot mode only the hardware ID key and the firmware and hardware revisions are read,
        // the values the firmware-update pane compares.
        isBmActiveWrapper.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getAnyDeviceVariableEntity(IsduIndex.FWUPD_HWID_KEY.getValue()).map(VariableEntity::getIsduIndex)
                    .ifPresent(index -> addIndexesToReadOnce(index));
                getAnyDeviceVariableEntity(IsduIndex.FIRMWARE_REVISION.getValue()).map(VariableEntity::getIsduIndex)
                    .ifPresent(index -> addIndexesToReadOnce(index));
                getAnyDeviceVariableEntity(IsduIndex.HARDWARE_REVISION.getValue()).map(VariableEntity::getIsduIndex)
                    .ifPresent(index -> addIndexesToReadOnce(index));
            } else {
                getDeviceVariableEntities(VariableEntity.Attributes.READABLE).forEach(DataItem.Mixin::irrelevant);
            }
        });

        // Losing process data clears both directions, so old process values are not left on
        // screen.
        isPdActiveWrapper.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                getDeviceProcessDataEntities(ProcessDataEntity.Type.IN).forEach(DataItem.Mixin::clear);
                getDeviceProcessDataEntities(ProcessDataEntity.Type.OUT).forEach(DataItem.Mixin::clear);
            }
        });

        // The bindings are set after the listeners above are attached, so if a flag is already
        // true when bound, its listener runs at once and queues the reads.
        isActiveWrapper.bind(Bindings.createBooleanBinding(this::isActive, dataChannelStateProperty()));
        isBmActiveWrapper.bind(Bindings.createBooleanBinding(this::isBmActive, dataChannelStateProperty(), firmwareUpdateProperty()));
        isPdActiveWrapper.bind(Bindings.createBooleanBinding(this::isPdActive, dataChannelStateProperty()));

        /* status bar */
        ioddHyperlink.setText(path.getFileName().toString());
        ioddHyperlink.setTooltip(new Tooltip(path.toString()));
        ioddCopyright.setText(getDeviceCopyright());
        // Status-bar version text is the description version, a slash, then the release date as an
        // ISO date such as 2021-03-04.
        ioddVersion.setText(String.format("%s / %s", getDeviceVersion(), getDeviceReleaseDate().format(DateTimeFormatter.ISO_DATE)));

        /* information  */
        vendorImageView.setImage(getVendorLogoPath().flatMap(this::createImage).orElse(null));
        vendorImagePlaceholder.visibleProperty().bind(vendorImageView.imageProperty().isNull());
        vendorImageView.visibleProperty().bind(vendorImageView.imageProperty().isNotNull());

        vendorHyperlink.setText(getVendorName().orElse("-"));
        getVendorUrl().ifPresent(url -> vendorHyperlink.setTooltip(new Tooltip(url)));
        // Vendor and device IDs are shown in decimal, for example (Id: 310).
        vendorId.setText(String.format("(Id: %d)", getVendorId()));
        getVendorDescription().ifPresent(desc -> vendorDescription.setText(desc));

        deviceId.setText(String.format("(Id: %d)", getDeviceId()));
        deviceFamily.setText(getDeviceFamily().orElse("-"));
        deviceLabel.setText(getDeviceName().orElse("-"));

        sioLabel.setText(isDeviceSupportSioMode() ? getString("gui.text.supported.1") : getString("gui.text.supported.0"));
        rateLabel.setText(getDeviceBaudrate().map(Enum::toString).orElse("-"));

        // The stored minimum cycle time is divided by 1000 with DECIMAL64 precision; a stored 2300
        // becomes 2.3, which is formatted and given the ms suffix.
        BigDecimal minCycleTime = BigDecimal.valueOf(getDeviceMinCycleTime()).divide(BigDecimal.valueOf(1000), MathContext.DECIMAL64);
        // The formatter call can throw a checked exception, so Exceptions.uncheck rethrows it
        // unchecked.
        minCycleTimeLabel.setText(Exceptions.uncheck(
            () -> NumericFormatter.getDecimalFormatter(1).format(minCycleTime).concat(" ms")));

        // The serial-number link is set up only for the CDSUTOOL custom variant with vendor ID
        // 0x14D and a serial-number variable; in every other case the serial row is removed from
        // the identity box.
        if (isCustomVariant(CustomVariant.CDSUTOOL) && Objects.equals(getVendorId(), 0x14D)
            && getAnyDeviceVariableEntity(IsduIndex.SERIAL_NUMBER.getValue()).isPresent()) {
            VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.SERIAL_NUMBER.getValue()).get();
            entity.isIrrelevantProperty().addListener((observable, oldValue, newValue)
                -> onSerialNumberIrrelevantChanged(observable, oldValue, newValue));

            // The label and the hyperlink are mutually exclusive on whether serialNumberProperty
            // is empty, and the tooltip follows the serial value through getSupportPortalTooltip.
            serialNumberLabel.visibleProperty().bind(serialNumberProperty.isEmpty());
            serialNumberHyperlink.textProperty().bind(serialNumberProperty);
            serialNumberHyperlink.tooltipProperty().bind(Observables.convert(serialNumberProperty,
                this::getSupportPortalTooltip, new Tooltip()));
            serialNumberHyperlink.visibleProperty().bind(serialNumberProperty.isNotEmpty());
        } else {
            identityBox.getChildren().remove(serialNumberBox);
        }

        /* variant */
        variantImagePlaceholder.visibleProperty().bind(variantImageView.imageProperty().isNull());
        variantImageView.visibleProperty().bind(variantImageView.imageProperty().isNotNull());
        // The combo box lists every variant of the description in its iteration order; the two
        // listeners keep it and variantEntityProperty in step, and selectFirst gives the initial
        // display.
        deviceEntity.forEach(e -> variantComboBox.getItems().add(e));
        variantEntityProperty.addListener((observable, oldValue, newValue)
            -> variantComboBox.getSelectionModel().select(newValue));
        variantComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)
            -> variantEntityProperty.set(newValue));
        variantComboBox.getSelectionModel().selectFirst();

        variantComboBox.setConverter(VARIANT_ENTITY_CONV);
        variantComboBox.setCellFactory(listView -> createVariantEntityCell(listView));

        // With one variant or none, only the name is shown unless there is an error; with several
        // variants and no product ID variable, only the combo box is shown.
        if (variantComboBox.getItems().size() <= 1) {
            variantComboBox.setVisible(false);
            variantName.visibleProperty().bind(variantErrorProperty.isEmpty());
        } else if (!getAnyDeviceVariableEntity(IsduIndex.PRODUCT_ID.getValue()).isPresent()) {
            variantComboBox.setVisible(true);
            variantName.setVisible(false);
        } else {
            // With a product ID variable, the combo box is shown while the ID is unread or stale,
            // and the detected variant's name once it is valid and no error is set.
            VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.PRODUCT_ID.getValue()).get();
            variantComboBox.visibleProperty().bind(entity.isIrrelevantProperty());
            variantName.visibleProperty().bind(entity.isIrrelevantProperty().not().and(variantErrorProperty.isEmpty()));
        }

        // Error text replaces the description as well as the name, using the same empty test.
        variantError.textProperty().bind(variantErrorProperty);
        variantError.visibleProperty().bind(variantErrorProperty.isNotEmpty());
        variantDescription.visibleProperty().bind(variantErrorProperty.isEmpty());

        // Legacy-protocol devices have no wiring view: the separator spans three rows, the
        // connection nodes move to row 2 and are hidden, and the wires table is shrunk to zero
        // size.
        if (getDeviceEntity().getProtocolVersion().isLegacy()) {
            /* legacy protocol */
            GridPane.setRowSpan(separator, 3);
            GridPane.setRowIndex(connectionPane, 2);
            GridPane.setRowIndex(connectionBox, 2);

            connectionWiresView.setMaxWidth(0);
            connectionWiresView.setMaxHeight(0);
            connectionPane.setVisible(false);
            connectionBox.setVisible(false);
        } else {
            /* connection */
            connectionImagePlaceholder.visibleProperty().bind(connectionImageView.imageProperty().isNull());
            connectionImageView.visibleProperty().bind(connectionImageView.imageProperty().isNotNull());
        }

        // Leaving the wires table clears its selection, so a highlighted row does not linger after
        // focus moves away.
        connectionWiresView.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
                return;

            connectionWiresView.getSelectionModel().clearSelection();
        });

        connectionPinColumn.setReorderable(false);
        connectionPinColumn.setCellValueFactory(this::createConnectionPinValue);
        connectionPinColumn.setCellFactory(this::createConnectionPinCell);

        connectionFunctionColumn.setReorderable(false);
        connectionFunctionColumn.setCellValueFactory(this::createConnectionPinFunctionValue);
        connectionFunctionColumn.setCellFactory(this::createConnectionFunctionCell);

        /* diagnosis */
        if (isDeviceSupportProfile(Profile.DIAGNOSIS_FUNCTION_CLASS)
            && getAnyDeviceVariableEntity(IsduIndex.DETAILED_STATUS.getValue()).isPresent()) {
            VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.DETAILED_STATUS.getValue()).get();

            for (VariableEntity subitem : entity) {
                // For each detailed-status subitem, a derived value yields its bytes while active
                // and an empty array otherwise, so deactivation also clears that subitem's alert.
                hold(Observables.convert(isActiveProperty(), subitem.bytesProperty(), (t, u) -> t ? u : new byte[0], new byte[0]))
                    .addListener((observable, oldValue, newValue) -> {
                        // Alerts are keyed by the subitem's observable, and the old one is removed
                        // first, so each subitem shows at most one alert from this listener.
                        removeAlertsByKey(observable);

                        // Bytes that can't be decoded count as Event.EMPTY and produce no alert.
                        Event event = Exceptions.ignore(() -> EVENT_DATATYPE.convert(newValue), Event.EMPTY);
                        if (event.isEmpty() || !event.isDeviceSpecific()) {
                            return;
                        } else {
                            // The alert text is the event name, plus the description on a new line
                            // indented two spaces when there is one; an unknown code falls back to
                            // an i18n key that carries the code.
                            Optional<String> opt = lookupDeviceEventMetadata(event.getCode())
                                .map(it -> it.getValue().isPresent()
                                    ? it.getKey().concat("\n  ").concat(it.getValue().get())
                                    : it.getKey());

                            // Only errors and warnings become alerts here; notifications from
                            // these subitems are ignored.
                            switch (event.getType()) {
                            case ERROR:
                                addAlert(new ErrorAlert(observable, true, opt.orElse(String.format("i18n|gui.unknown.error|%d", event.getCode()))));
                                break;

                            case WARNING:
                                addAlert(new WarningAlert(observable, true, opt.orElse(String.format("i18n|gui.unknown.warning|%d", event.getCode()))));
                                break;

                            default:
                                break;
                            }
                        }
                    });
            }
        }

        /* events */
        hold(createDeviceLastEventBinding()).addListener((observableValue, oldValue, newValue) -> {
            if (Objects.isNull(newValue))
                return;

            Event event = newValue.getValue();
            if (event.isEmpty() || !event.isDeviceSpecific()) {
                return;
            } else if (Objects.equals(newValue.getValue().getType(), Event.Type.NOTIFICATION)) {
                removeAlertsByKey(observableValue);

                Optional<String> opt = lookupDeviceEventMetadata(event.getCode())
                    .map(it -> it.getValue().isPresent()
                        ? it.getKey().concat("\n  ").concat(it.getValue().get())
                        : it.getKey());

                addAlert(new NotificationAlert(observableValue,
                    opt.orElse(String.format("i18n|gui.unknown.notification|%d", event.getCode()))));
            } else {
                return;
            }
        });

        /* profiles */
        if (isDeviceSupportBlobTransferProfile()
            && getAnyDeviceVariableEntity(IsduIndex.BLOB_ID.getValue()).map(ValueConverter.Mixin::hasNumericDatatype).orElse(false)) {

            final VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.BLOB_ID.getValue()).get();
            final BooleanExpression isSupportBlobProfileExpression = Bindings.selectBoolean(dataChannelDeviceInfoProperty(), "supportBlobProfile");
            // A flag alert is shown while active but the connected device reports no blob-profile
            // support.
            hold(isActiveProperty().and(isSupportBlobProfileExpression.not()))
                .addListener(new FlagPropertyListener("i18n|gui.pane.blob.pid", true));

            final BlobTransferProfilePane blobTransferProfilePane
                = blobTransferProfilePaneFactory.createInstance(entity.getNumericDatatype().get(), this::lookupIsduException);

            // The pane is enabled only when the panel is active, the device supports the profile,
            // and the connection isn't an old iqLink one; in that case the title gets the out-mode
            // suffix.
            blobTransferProfilePane.isActiveProperty().bind(
                isActiveProperty().and(isSupportBlobProfileExpression).and(isOldIqLinkVersionExpression.not()));
            TitledPane pane = (TitledPane) blobTransferProfilePane.load();
            pane.textProperty().bind(Bindings.concat(
                pane.getText(),
                Bindings.when(isOldIqLinkVersionExpression).then(" - ".concat(getString("gui.flag.outmode"))).otherwise("")));

            profilesPanes.put(Profile.BLOB_TRANSFER, pane);
        }

        // The firmware pane needs profile support and a hardware-ID key variable, which becomes
        // the pane's main entity.
        if (isDeviceSupportFirmwareUpdateProfile()
            && getAnyDeviceVariableEntity(IsduIndex.FWUPD_HWID_KEY.getValue()).isPresent()) {

            final VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.FWUPD_HWID_KEY.getValue()).get();
            final BooleanExpression isSupportFirmwareUpdateProfileExpression = Bindings.selectBoolean(dataChannelDeviceInfoProperty(), "supportFirmwareUpdateProfile");
            hold(isActiveProperty().and(isSupportFirmwareUpdateProfileExpression.not()))
                .addListener(new FlagPropertyListener("i18n|gui.pane.fwupdate.pid", true));

            // A fresh pane factory comes from the provider, and the optional revision and password
            // entities are set on it before createInstance so the new pane can use them.
            final FirmwareUpdateProfilePane.Factory factory = firmwareUpdateProfilePaneFactoryProvider.get();
            getAnyDeviceVariableEntity(IsduIndex.HARDWARE_REVISION.getValue()).ifPresent(factory::hardwareRevisionEntity);
            getAnyDeviceVariableEntity(IsduIndex.FIRMWARE_REVISION.getValue()).ifPresent(factory::firmwareRevisionEntity);
            getAnyDeviceVariableEntity(IsduIndex.FWUPD_PASSWORD.getValue()).ifPresent(factory::firmwarePasswordEntity);

            final FirmwareUpdateProfilePane firmwareUpdateProfilePane = factory.createInstance(entity, this::lookupIsduException);
            firmwareUpdateProfilePane.isActiveProperty().bind(
                isActiveProperty().and(isSupportFirmwareUpdateProfileExpression).and(isOldIqLinkVersionExpression.not()));
            firmwareUpdateProfilePane.isBmActiveProperty().bind(
                isBmActiveProperty().and(isSupportFirmwareUpdateProfileExpression).and(isOldIqLinkVersionExpression.not()));
            firmwareUpdateProfilePane.firmwareUpdateProperty().bind(firmwareUpdateProperty());
            // While an update runs, a flag alert is shown.
            firmwareUpdateProfilePane.isRunningProperty().addListener(new FlagPropertyListener("i18n|gui.firmware.warning", true));

            final MenuItem reloadItem = new MenuItem(getString("gui.menu.tab.reload"), getIconLabel("\uF01E"));
            reloadItem.setOnAction(event -> refresh());
            // Reload stays disabled until a firmware file is accepted and while the panel is not
            // active.
            reloadItem.disableProperty().bind(firmwareUpdateProperty().isNull().or(isActiveProperty().not()));

            final MenuItem attachItem = new MenuItem(getString("gui.menu.tab.attach_firmware"), getIconLabel("\uf0c6"));
            attachItem.setOnAction(event -> onAttachFirmware(event));

            final TitledPane pane = (TitledPane) firmwareUpdateProfilePane.load();
            pane.textProperty().bind(Bindings.concat(
                pane.getText(),
                Bindings.when(isOldIqLinkVersionExpression).then(" - ".concat(getString("gui.flag.outmode"))).otherwise("")));
            pane.setContextMenu(new ContextMenu(reloadItem, new SeparatorMenuItem(), attachItem));

            profilesPanes.put(Profile.FIRMWARE_UPDATE, pane);
        }

        /* menus */
        for (DeviceEntity.UserRole role : DeviceEntity.UserRole.values()) {
            if (getDeviceProcessDataMenu().isPresent() && getDeviceUserRoleMenu(role).isPresent()) {
                final UserRoleMenuPane userRoleMenuPane = userRoleMenuPaneFactory.createInstance(
                    isDeviceSupportBlockParameter(), isDeviceSupportDataStorage(),
                    getDeviceProcessDataMenu().get(), getDeviceUserRoleMenu(role).get(),
                    this::lookupIsduException);

                userRoleMenuPane.isActiveProperty().bind(isActiveProperty());
                userRoleMenuPane.isPdActiveProperty().bind(isPdActiveProperty());

                userRoleMenuPanes.put(role, (TitledPane) userRoleMenuPane.load());
            }
        }

        // Each pane is inserted before the last existing accordion pane, so that last pane stays
        // at the end; the accordion must already hold at least one pane, otherwise the index is -1
        // and the insert throws.
        for (TitledPane titledPane : profilesPanes.values())
            accordion.getPanes().add(accordion.getPanes().size() - 1, titledPane);

        // Only roles selected in the settings are shown, in the settings' order; later selection
        // changes go through onSelectedUserRolesChanged.
        Arrays.stream(getSettingsSelectedUserRoles()).filter(userRoleMenuPanes::containsKey).map(userRoleMenuPanes::get)
            .forEach(pane -> accordion.getPanes().add(accordion.getPanes().size() - 1, pane));

        settingsSelectedUserRolesProperty().addListener(weakSet(this::onSelectedUserRolesChanged));

        /* events view */
        SortedList<Pair<Instant, Event>> items = deviceLastEventsProperty().sorted();
        items.comparatorProperty().bind(eventsView.comparatorProperty());
        eventsView.setItems(items);
        eventsView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        final MenuItem clearItem = new MenuItem(getString("gui.menu.tab.clear"), getIconLabel("\uF014"));
        // Clearing empties the entity's event list itself, and the item is disabled while that
        // list is empty.
        clearItem.setOnAction(event -> deviceLastEventsProperty().clear());
        clearItem.disableProperty().bind(deviceLastEventsProperty().emptyProperty());

        eventsView.setContextMenu(new ContextMenu(clearItem));

        eventsTimeColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getKey()));
        eventsTimeColumn.setCellFactory(column -> new TableCell<Pair<Instant, Event>, Instant>() {
            @Override
            public void updateItem(Instant item, boolean empty) {
                super.updateItem(item, empty);

                setText(null);
                if (Objects.isNull(item))
                    return;

                setText(DATE_TIME_FORMATTER.format(LocalDateTime.ofInstant(item, ZoneId.systemDefault())));
            }
        });

        // Type and mode columns sort by enum constant name rather than by the localized text
        // shown.
        eventsTypeColumn.setComparator(Comparator.comparing(Enum::name));
        eventsTypeColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getValue().getType()));
        eventsTypeColumn.setCellFactory(column -> new TableCell<Pair<Instant, Event>, Event.Type>() {
            @Override
            public void updateItem(Event.Type item, boolean empty) {
                super.updateItem(item, empty);

                setText(null);
                if (Objects.isNull(item))
                    return;

                // getKey throws for a type without a mapping, so a new event type needs a resource
                // key here.
                setText(getString(getKey(item)));
            }
        });

        eventsModeColumn.setComparator(Comparator.comparing(Enum::name));
        eventsModeColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getValue().getMode()));
        eventsModeColumn.setCellFactory(column -> new TableCell<Pair<Instant, Event>, Event.Mode>() {
            @Override
            public void updateItem(Event.Mode item, boolean empty) {
                super.updateItem(item, empty);

                setText(null);
                if (Objects.isNull(item))
                    return;

                setText(getString(getKey(item)));
            }
        });

        // The event code is shown as four or more uppercase hex digits with an h suffix, for
        // example 255 becomes 00FFh.
        eventsCodeColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getValue().getCode()));
        eventsCodeColumn.setCellFactory(column -> new TableCell<Pair<Instant, Event>, Integer>() {
            @Override
            public void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);

                setText(null);
                if (Objects.isNull(item))
                    return;

                setText(String.format("%04Xh", item));
            }
        });

        // The name column shows the device's metadata name for the code, or a generic unknown
        // text.
        eventsNameColumn.setCellValueFactory(cell -> new SimpleStringProperty(localize(cell.getValue().getValue())));

        /* ui */
        Platform.runLater(() -> connectionPinColumn.setMinWidth(60));
        Platform.runLater(() -> connectionWiresView.resizeColumn(connectionPinColumn, -1d / 3 * connectionWiresView.getWidth()));
        Platform.runLater(() -> connectionPinColumn.setMinWidth(10));

        // Each of the four narrow event columns is resized by minus 7.5 percent of the table
        // width, which leaves the name column the remaining space.
        Platform.runLater(() -> Stream.of(eventsTimeColumn, eventsTypeColumn, eventsModeColumn, eventsCodeColumn)
            .forEach(column -> eventsView.resizeColumn(column, -0.075 * eventsView.getWidth())));

    }

    /**
     * The cell value pairs the wire number with its color, so the pin cell can draw both.
     */
    private ObservableValue<Pair<Integer, VariantEntity.Wire.Color>> createConnectionPinValue(
        TableColumn.CellDataFeatures<VariantEntity.Wire, Pair<Integer, VariantEntity.Wire.Color>> features) {
        return new SimpleObjectProperty<>(new Pair<>(features.getValue().getNumber(), features.getValue().getColor()));
    }

    private ObservableValue<Pair<String, Optional<String>>> createConnectionPinFunctionValue(
        TableColumn.CellDataFeatures<VariantEntity.Wire, Pair<String, Optional<String>>> features) {
        // The function title is localized through getKey, which throws for a function without a
        // mapping.
        String                                                      title        = getString(getKey(features.getValue().getFunction()));
        Optional<String>                                            description  = features.getValue().getDescription();
        return new SimpleObjectProperty<>(new Pair<>(title, description));
    }

    /**
     * The dropdown cell shows the converter text followed by the description, each description
     * line on its own line indented two spaces; for example A and B on two lines become a line
     * break, two spaces, A, a line break, two spaces, B.
     */
    private ListCell<VariantEntity> createVariantEntityCell(ListView<VariantEntity> listView) {
        return new ListCell<VariantEntity>() {
            @Override
            protected void updateItem(VariantEntity item, boolean empty) {
                super.updateItem(item, empty);

                setText(null);
                setGraphic(null);
                if (Objects.isNull(item))
                    return;

                Optional<String> desc = item.getDescription()
                    .map(it -> it.replaceAll("\r?\n", "\n  "))
                    .map("\n  "::concat);
                setText(VARIANT_ENTITY_CONV.toString(item).concat(desc.orElse("")));
                // The variant logo is used if it can be loaded, otherwise an icon label from
                // getIconLabel.
                setGraphic(item.getLogoPath().flatMap(path -> createImage(path)).map(ImageView::new).map(Node.class::cast)
                    .orElse(getIconLabel("\uF1C5")));
            }
        };
    }

    /**
     * The pin cell shows the number, a shadowed circle of radius 8 filled from the color's web
     * value, and a tooltip with the localized color message.
     */
    private TableCell<VariantEntity.Wire, Pair<Integer, VariantEntity.Wire.Color>> createConnectionPinCell(
        TableColumn<VariantEntity.Wire, Pair<Integer, VariantEntity.Wire.Color>> column) {
        return new TableCell<VariantEntity.Wire, Pair<Integer, VariantEntity.Wire.Color>>() {
            @Override
            protected void updateItem(Pair<Integer, VariantEntity.Wire.Color> item, boolean empty) {
                super.updateItem(item, empty);

                // Graphic and text are reset on every update because cells are reused for other
                // rows.
                setGraphic(null);
                setText("");
                if (Objects.isNull(item))
                    return;

                setText(Integer.toString(item.getKey()));
                setTooltip(new Tooltip(i18n(item.getValue().getMessage())));

                Circle circle = new Circle(8);
                circle.setEffect(new DropShadow());
                circle.setFill(Color.web(item.getValue().getValue()));
                setGraphic(circle);
            }
        };
    }

    /**
     * The function cell unbinds on empty so a reused cell stops following a former row.
     */
    private TableCell<VariantEntity.Wire, Pair<String, Optional<String>>> createConnectionFunctionCell(
        TableColumn<VariantEntity.Wire, Pair<String, Optional<String>>> column) {
        return new TableCell<VariantEntity.Wire, Pair<String, Optional<String>>>() {
            @Override
            protected void updateItem(Pair<String, Optional<String>> item, boolean empty) {
                super.updateItem(item, empty);

                if (Objects.isNull(item)) {
                    textProperty().unbind();
                    setText(null);
                } else if (Objects.isNull(getTableRow())) {
                    setText(item.getKey());
                } else {
                    // With a row, the text follows the row's selection state through
                    // Observables.selectable, given the pair and two separator strings.
                    textProperty().bind(Observables.selectable(
                        getTableRow().selectedProperty(),
                        item, " \u00BB", "\n  "));
                }
            }
        };
    }

    /**
     * Rereads every readable value by marking all of them irrelevant and queuing them once, the
     * same as after a write that modifies other variables; it does nothing unless active.
     */
    public void refresh() {
        if (!isActiveProperty().get())
            return;

        getDeviceVariableEntities(VariableEntity.Attributes.READABLE).forEach(DataItem.Mixin::irrelevant);
        addIndexesToReadOnce(getDeviceIsduIndexes(VariableEntity.Attributes.READABLE));
    }

    /**
     * Acts only when the serial number becomes valid; a read exception, or a value whose length
     * isn't 11, shows the not-supported text and hides the link.
     */
    private void onSerialNumberIrrelevantChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue)
            return;

        VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.SERIAL_NUMBER.getValue()).get();
        if (entity.getAnyException().isPresent()) {
            serialNumberLabel.setText(getString("gui.text.supported.0"));
            serialNumberProperty.set("");
            return;
        }

        if (entity.getValue().length() != 11) {
            serialNumberLabel.setText(getString("gui.text.supported.0"));
            serialNumberProperty.set("");
            return;
        }

        serialNumberProperty.set(entity.getValue());
    }

    /**
     * A stale product ID clears the variant error; once it is valid, a read exception or an ID
     * without a variant sets the error, otherwise the matching variant is selected and the error
     * cleared.
     */
    private void onIdentityIrrelevantChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            variantErrorProperty.set("");
            return;
        }

        VariableEntity entity = getAnyDeviceVariableEntity(IsduIndex.PRODUCT_ID.getValue()).get();
        if (entity.getAnyException().isPresent()) {
            Exception e = entity.getAnyException().get();
            // The error label shows the exception formatted by formatSelectedGenericException.
            variantErrorProperty.set(formatSelectedGenericException(e));
            return;
        }
        Optional<VariantEntity> variantEntity = getDeviceVariantEntity(entity.getValue());

        if (!variantEntity.isPresent()) {
            // The unknown-variant message carries the product ID value read from the device.
            variantErrorProperty.setValue(i18n(String.format("i18n|gui.unknown.variant|%s", entity.getValue())));
            return;
        }

        variantEntityProperty.set(variantEntity.get());
        variantErrorProperty.set("");
    }

    private void onVariantEntityPropertyChanged(ObservableValue<? extends VariantEntity> observable,
            VariantEntity oldValue, VariantEntity newValue) {
        // A null variant, for example with no items, clears the variant image, name and
        // description.
        if (Objects.isNull(newValue)) {
            variantImageView.setImage(null);
            variantName.setText("");
            variantDescription.setText("");
            return;
        }

        variantImageView.setImage(newValue.getSymbolPath().flatMap(this::createImage).orElse(null));
        variantName.setText(VARIANT_ENTITY_CONV.toString(newValue));
        variantDescription.setText(newValue.getDescription().orElse("-"));

        // Without a connection the wiring image, description and table are cleared, and the pin
        // column header keeps its previous text.
        if (!newValue.getConnection().isPresent()) {
            connectionImageView.setImage(null);
            connectionDescription.setText("");
            connectionWiresView.setItems(FXCollections.emptyObservableList());
            return;
        }

        VariantEntity.Connection connection = newValue.getConnection().get();
        connectionImageView.setImage(connection.getSymbolPath().flatMap(this::createImage).orElse(null));
        connectionDescription.setText(connection.getDescription().orElse("-"));
        // The first column is titled wire for cable connections and pin for any other connection
        // type.
        connectionPinColumn.setText(getString(Objects.equals(connection.getType(), VariantEntity.Connection.Type.CABLE) ? "gui.column.wire" : "gui.column.pin"));

        // A new list is filled from the connection each time, so the table never shares a list
        // with another variant.
        ObservableList<VariantEntity.Wire> wires = FXCollections.observableArrayList();
        connection.forEach(wires::add);

        connectionWiresView.setItems(wires);
        connectionWiresView.refresh();

        // Selection is cleared after the table has taken the new items, since an immediate clear
        // could be overridden by the table's own update.
        Platform.runLater(() -> connectionWiresView.getSelectionModel().clearSelection());
    }

    /**
     * A removed role's pane leaves the accordion, but if it was expanded the first pane is
     * expanded first; an added role's pane goes before the last pane, as in initialize.
     */
    private void onSelectedUserRolesChanged(SetChangeListener.Change<? extends DeviceEntity.UserRole> change) {
        if (change.wasRemoved()) {
            TitledPane pane = userRoleMenuPanes.get(change.getElementRemoved());

            // A role without a pane returns here, which also skips the added part of the same
            // change.
            if (Objects.isNull(pane))
                return;

            if (Objects.equals(accordion.getExpandedPane(), pane)) {
                accordion.setExpandedPane(accordion.getPanes().get(0));
            }

            accordion.getPanes().remove(pane);
        }

        if (change.wasAdded()) {
            TitledPane pane = userRoleMenuPanes.get(change.getElementAdded());

            if (Objects.isNull(pane))
                return;

            accordion.getPanes().add(accordion.getPanes().size() - 1, pane);
        }
    }

    @FXML
    void onIoddClick(ActionEvent e) {
        // Opens the description file itself through the host services.
        SystemUtils.showDocument(path.toString(), hostServices::showDocument);
    }

    @FXML
    void onVendorClick(ActionEvent e) {
        // Does nothing when the vendor has no URL.
        getVendorEntity().getUrl().ifPresent(hostServices::showDocument);
    }

    @FXML
    void onSerialNumberClick(ActionEvent e) {
        // A read serial number is always set before this link becomes visible, because the link
        // shows only for a non-empty value.
        if (Objects.isNull(serialNumberProperty.get()))
            return;

        hostServices.showDocument(getSupportPortalUrl(serialNumberProperty.get()));
    }

    /* public API */

    public void loadProfile(DeviceEntity.UserRole role, DeviceParameters profile) {
        // References are collected through a visitor built from isLocalSlotEmpty, then grouped by
        // their root variable, so each record is decoded once.
        Collection<VariableEntityReference> refs = collectDeviceVariableEntityReferences(
            role, VariableEntityReference.Visitor.from(VariableEntityReference::isLocalSlotEmpty, false));

        Map<VariableEntity, List<VariableEntityReference>> groups = refs
            .stream().collect(Collectors.groupingBy(VariableEntity.Mixin::getVariableRoot));

        // The profile stores values as text; OctetsFormatter.reconvert turns each back into bytes
        // and throws ConverterException on bad input.
        OctetsFormatter formatter = new OctetsFormatter();

        try {
            for (VariableEntity entity : groups.keySet()) {
                if (!profile.getValue(entity.getId()).isPresent()) {
                    continue;
                }

                byte[] data = formatter.reconvert(profile.getValue(entity.getId()).get());
                // If the profile value equals the current device bytes, there is nothing to apply
                // for that record.
                if (Arrays.equals(data, entity.getBytes())) {
                    continue;
                }

                // The root's data item must be a RecordItem; a copy takes the profile bytes so the
                // device's copy stays unchanged for comparison.
                RecordItem remote = (RecordItem) entity.getDataItem();
                RecordItem item = remote.takeCopy();

                item.setBytes(data);
                // Only subitems whose bytes differ between the device record and the profile copy
                // are written to their local slot, so unchanged fields do not become pending
                // edits.
                for (VariableEntityReference ref : groups.get(entity)) {
                    ValueSlot slot = ref.getLocalSlot().get();
                    if (Arrays.equals(remote.getSubitem(slot.getSubindex()).get().getBytes(), item.getSubitem(slot.getSubindex()).get().getBytes())) {
                        continue;
                    }

                    slot.setBytes(item.getSubitem(slot.getSubindex()).get().getBytes());
                }
            }
        } catch (ConverterException e) {
            // Converter failures abort the load part-way; slots already written stay written, and
            // the error carries an i18n key.
            throw new RuntimeException("i18n|gui.parameterset.profile", e);
        }
    }

    public abstract void onAttachFirmware(ActionEvent e);

    /**
     * Each call takes a new loading service from the provider; success passes the path, the parsed
     * firmware entity and the service's warnings to handleFirmware.
     */
    public void loadFirmware(Path path) {
        IolfwLoadingService service = iolfwLoadingServiceProvider.get();
        service.runningProperty().addListener(new RunningPropertyListener<>(service));

        service.setOnSucceeded(event
            -> handleFirmware(path, service.getValue().getKey(), service.getValue().getValue()));
        service.restart(path);
    }

    /**
     * Firmware alerts share one key, so each attempt clears the alerts of the previous one.
     */
    private void handleFirmware(Path path, FirmwareEntity entity, String... warnings) {
        removeAlertsByKey("firmware.handle");

        // A firmware file for another vendor is rejected with both vendor IDs in the message.
        if (!Objects.equals(getVendorEntity(), entity.getVendorEntity())) {
            addAlert(new ExceptionAlert("firmware.handle", new RuntimeException(String
                .format("i18n|gui.firmware.vendor|%d|%d", entity.getVendorId(), getVendorId()))));
            return;
        }

        // Firmware that needs a password is rejected when the description has no password variable
        // to write it to.
        if (entity.isPasswordRequired()
            && !getAnyDeviceVariableEntity(IsduIndex.FWUPD_PASSWORD.getValue()).isPresent()) {
            addAlert(new ExceptionAlert("firmware.handle", new RuntimeException("i18n|gui.firmware.password")));
            return;
        }

        // Accepting the file makes boot mode count as active when the device matches it and
        // enables reload; the firmware pane, if present, is expanded.
        firmwareUpdateWrapper.set(new Pair<>(path, entity));
        if (profilesPanes.containsKey(Profile.FIRMWARE_UPDATE)) {
            accordion.setExpandedPane(profilesPanes.get(Profile.FIRMWARE_UPDATE));
        }

        for (String msg : warnings) {
            addAlert(new WarningAlert("firmware.handle", msg));
        }
    }

    /**
     * Absolute image paths are read at once through a stream, and an IOException becomes
     * unchecked.
     */
    private Optional<Image> createImage(Path path) {
        if (path.isAbsolute()) {
            try (InputStream stream = new BufferedInputStream(Files.newInputStream(path))) {
                return Optional.of(new Image(stream));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Relative image paths resolve against the description file's directory; a missing file
        // gives an empty result and the placeholder is shown.
        Path fullPath = this.path.getParent().resolve(path);

        if (!Files.exists(fullPath)) {
            return Optional.empty();
        }

        return Optional.of(new Image(fullPath.toUri().toString()));
    }

    /**
     * Pairs the name of the device's ISDU error with its optional description, used by the profile
     * and menu panes to show ISDU failures.
     */
    @Override
    public Pair<String, Optional<String>> lookupIsduException(IsduException e) {
        return new Pair<>(lookupIsduExceptionName(e), lookupIsduExceptionDescription(e));
    }

    /* helpers */

    private String lookupIsduExceptionName(IsduException e) {
        // Codes without device metadata get a generic unknown text from the resources.
        return lookupDeviceIsduErrorMetadata(e.getErrorCode()).map(Pair::getKey)
            .orElse(getResources().getString("gui.isdu.unknown"));
    }

    private Optional<String> lookupIsduExceptionDescription(IsduException e) {
        return lookupDeviceIsduErrorMetadata(e.getErrorCode()).flatMap(Pair::getValue);
    }

    private String localize(Event event) {
        return lookupDeviceEventMetadata(event.getCode()).map(Pair::getKey)
            .orElse(getResources().getString("gui.pane.events.unknown"));
    }

    /**
     * The tooltip text is the same address getSupportPortalUrl builds for the click handler.
     */
    private Tooltip getSupportPortalTooltip(String productKey) {
        return new Tooltip(getSupportPortalUrl(productKey));
    }

    /**
     * The product key is appended as the last path segment without escaping.
     */
    private String getSupportPortalUrl(String productKey) {
        return String.format("https://pk.support-portal.example/%s", productKey);
    }

    /**
     * Maps each wire function to its resource key; a function without a case throws, so new
     * constants need a key here.
     */
    private String getKey(VariantEntity.Wire.Function function) {
        /* @formatter:off */
        switch (function) {
        case NC:       return "gui.pane.identity.function.nc";
        case L_PLUS:   return "gui.pane.identity.function.lplus";
        case L_MINUS:  return "gui.pane.identity.function.lminus";
        case P24:      return "gui.pane.identity.function.p24";
        case N24:      return "gui.pane.identity.function.n24";
        case OTHER:    return "gui.pane.identity.function.other";
        case C_Q:      return "gui.pane.identity.function.cq";

        default:
            throw new IllegalStateException("Unknown / unsupported IO-Link connection function");
        }
        /* @formatter:on */
    }

    /**
     * Resource key for each event type; types without a case throw.
     */
    private String getKey(Event.Type type) {
        /* @formatter:off */
        switch (type) {
        case ERROR:        return "gui.pane.events.type.error";
        case WARNING:      return "gui.pane.events.type.warning";
        case NOTIFICATION: return "gui.pane.events.type.notification";

        default:
            throw new IllegalStateException("Unknown / unsupported IO-Link event type");
        }
        /* @formatter:on */
    }

    /**
     * Resource key for each event mode; modes without a case throw.
     */
    private String getKey(Event.Mode mode) {
        /* @formatter:off */
        switch (mode) {
        case SINGLESHOT: return "gui.pane.events.mode.single";
        case DISAPPEARS: return "gui.pane.events.mode.disappear";
        case APPEARS:    return "gui.pane.events.mode.appear";

        default:
            throw new IllegalStateException("Unknown / unsupported IO-Link event mode");
        }
        /* @formatter:on */
    }

    /**
     * Converter for IO-Link variant entity.
     */
    private static class VariantEntityConverter extends StringConverter<VariantEntity> {
        @Override
        public String toString(VariantEntity entity) {
            // Gives text such as Sensor A (Id: 12); a variant without a name shows only a dash,
            // without its ID.
            String id = String.format(" (Id: %s)", entity.getId());
            return entity.getName().map(it -> it.concat(id)).orElse("-");
        }

        @Override
        public VariantEntity fromString(String str) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Holds the injected services that the constructor copies into each new panel.
     */
    public static class Factory extends AlertBasedComponent.AbstractFactory {

        @Inject CommunicationAgent                 communicationAgent;
        @Inject Provider<IolfwLoadingService>      iolfwLoadingServiceProvider;
        @Inject BlobTransferProfilePane.Factory    blobTransferProfilePaneFactory;
        @Inject Provider<FirmwareUpdateProfilePane.Factory> firmwareUpdateProfilePaneFactoryProvider;
        @Inject UserRoleMenuPane.Factory           userRoleMenuPaneFactory;

        /**
         * Returns an anonymous subclass whose attach-firmware action calls the given consumer;
         * warnings are forwarded to the constructor as alerts.
         */
        public DeviceEntityPanel createInstance(Path path, Consumer<ActionEvent> onAttachFirmware, DeviceEntity device, String... warnings) {
            return new DeviceEntityPanel(this, path, device, warnings) {

                @Override
                public void onAttachFirmware(ActionEvent e) {
                    onAttachFirmware.accept(e);
                }
            };
        }
    }
}
