package de.dordarix.gui.component;

import de.dordarix.domain.FirmwareEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Pane of the firmware update profile. It shows the attached firmware against the device's
 * hardware and firmware revisions and hardware id key, takes the boot mode password, and runs the
 * update: unlock boot mode (skipped when the device is in boot mode already), upload the image,
 * activate it. The device leaves boot mode by the activation; exit boot mode leaves it without
 * one. {@link #isRunningProperty()} is true while an update runs.
 */
public class FirmwareUpdateProfilePane extends AbstractProfilePane {

    /**
     * Retries of the activation (the activate service raises lower values to 3).
     */
    private static final int ACTIVATION_RETRY_COUNTER = 3;

    @FXML Label deviceHardwareRevision, deviceFirmwareRevision, deviceHardwareIdKey;
    @FXML Label firmwareFile, firmwareHardwareIdKeys;
    @FXML HBox passwordBox;
    @FXML PasswordField passwordField;
    @FXML Button updateButton, exitButton;
    @FXML ProgressBar progressBar;

    private final VariableEntity hwIdKeyEntity;
    private final Optional<VariableEntity> hardwareRevisionEntity;
    private final Optional<VariableEntity> firmwareRevisionEntity;
    private final Optional<VariableEntity> firmwarePasswordEntity;

    private final BooleanProperty isBmActiveProperty = new SimpleBooleanProperty();
    private final ObjectProperty<Pair<Path, FirmwareEntity>> firmwareUpdateProperty = new SimpleObjectProperty<>();
    private final BooleanProperty isUploadingProperty = new SimpleBooleanProperty();
    /**
     * True from the unlock request until the device is in boot mode with the firmware attached.
     */
    private boolean isAwaitingBootMode;
    /**
     * True from the exit request until the device is operated or in boot mode again, or the link failed.
     */
    private boolean isExiting;

    /**
     * The agent keeps its feedback only softly, so the pane holds them.
     */
    private final Consumer<Exception> unlockFeedback = this::onUnlockResponse;
    private final Consumer<Exception> uploadFeedback = this::onUploadResponse;
    private final Consumer<Exception> activateFeedback = this::onActivateResponse;

    private FirmwareUpdateProfilePane(Factory factory, VariableEntity hwIdKeyEntity,
                                      Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory, factory.communicationAgent, lookup);
        this.hwIdKeyEntity = Objects.requireNonNull(hwIdKeyEntity);
        this.hardwareRevisionEntity = Optional.ofNullable(factory.hardwareRevisionEntity);
        this.firmwareRevisionEntity = Optional.ofNullable(factory.firmwareRevisionEntity);
        this.firmwarePasswordEntity = Optional.ofNullable(factory.firmwarePasswordEntity);
    }

    /**
     * True while the device is in boot mode and the attached firmware fits it.
     */
    public BooleanProperty isBmActiveProperty() {
        return isBmActiveProperty;
    }

    /**
     * The attached firmware file and its entity, or null.
     */
    public ObjectProperty<Pair<Path, FirmwareEntity>> firmwareUpdateProperty() {
        return firmwareUpdateProperty;
    }

    public ReadOnlyBooleanProperty isRunningProperty() {
        return isRunningWrapper.getReadOnlyProperty();
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        hardwareRevisionEntity.ifPresent(it -> deviceHardwareRevision.textProperty().bind(it.valueProperty()));
        firmwareRevisionEntity.ifPresent(it -> deviceFirmwareRevision.textProperty().bind(it.valueProperty()));
        deviceHardwareIdKey.textProperty().bind(hwIdKeyEntity.valueProperty());

        firmwareFile.textProperty().bind(Bindings.createStringBinding(() -> Optional.ofNullable(firmwareUpdateProperty.get())
            .map(it -> i18n(String.format("i18n|gui.pane.fwupdate.image|%s|%d", it.getKey().getFileName(), it.getValue().getImage().length)))
            .orElse("-"), firmwareUpdateProperty));
        firmwareHardwareIdKeys.textProperty().bind(Bindings.createStringBinding(() -> Optional.ofNullable(firmwareUpdateProperty.get())
            .map(it -> String.join(", ", it.getValue().getHardwareIdKeys())).orElse("-"), firmwareUpdateProperty));

        passwordBox.setVisible(firmwarePasswordEntity.isPresent());
        passwordBox.setManaged(firmwarePasswordEntity.isPresent());

        // An update needs attached firmware, an active device or one in boot mode, and the password
        // if the firmware requires one and boot mode is still to be unlocked.
        updateButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            final FirmwareEntity entity = Optional.ofNullable(firmwareUpdateProperty.get()).map(Pair::getValue).orElse(null);
            if (Objects.isNull(entity) || isRunningWrapper.get())
                return true;
            if (isBmActiveProperty.get())
                return false;
            return !isActiveProperty().get() || entity.isPasswordRequired() && passwordField.getText().isEmpty();
        }, firmwareUpdateProperty, isRunningWrapper, isActiveProperty(), isBmActiveProperty, passwordField.textProperty()));
        exitButton.disableProperty().bind(isBmActiveProperty.not().or(isRunningWrapper));

        progressBar.progressProperty().bind(Bindings.when(isUploadingProperty)
            .then(dataChannelFirmwareUploadProgressProperty()).otherwise(-1d));
        progressBar.visibleProperty().bind(isRunningWrapper);

        isBmActiveProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue && isAwaitingBootMode) {
                isAwaitingBootMode = false;
                upload();
            }
        });
        // Boot mode without the boot mode flag of the pane means the firmware does not fit the
        // device (e.g. another hardware id key). Checked after the flags have followed the state.
        // An exit has ended when the device is operated again; back in boot mode, it did not leave.
        dataChannelStateProperty().addListener((observable, oldValue, newValue) -> {
            final boolean isOperated = Objects.equals(newValue, DataChannel.State.OPERATED);
            if (isExiting && (isOperated || Objects.equals(newValue, DataChannel.State.BOOTMODE_ACTIVATED))) {
                isExiting = false;
                stop(isOperated ? "i18n|gui.pane.fwupdate.exited" : "i18n|gui.service.fw-update.fallback");
            }
            if (Objects.equals(newValue, DataChannel.State.BOOTMODE_ACTIVATED)) {
                Platform.runLater(() -> {
                    if (isAwaitingBootMode && !isBmActiveProperty.get()) {
                        isAwaitingBootMode = false;
                        stop("i18n|gui.pane.fwupdate.mismatch");
                    }
                });
            }
        });
        communicationExceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (isExiting && Objects.nonNull(newValue)) {
                isExiting = false;
                stop(newValue.getMessage());
            }
        });
    }

    @FXML
    void onUpdate(ActionEvent e) {
        isRunningWrapper.set(true);
        if (isBmActiveProperty.get()) {
            upload();
            return;
        }

        isAwaitingBootMode = true;
        statusLabel.setText(i18n("i18n|gui.pane.fwupdate.unlocking"));
        unlockDeviceBootModeAsync(passwordField.getText().getBytes(StandardCharsets.UTF_8), unlockFeedback);
    }

    @FXML
    void onExitBootMode(ActionEvent e) {
        isExiting = true;
        statusLabel.setText(i18n("i18n|gui.pane.fwupdate.exiting"));
        exitDeviceBootModeAsync();
    }

    private void onUnlockResponse(Exception e) {
        if (Objects.nonNull(e)) {
            isAwaitingBootMode = false;
            fail(e);
        } else if (isAwaitingBootMode) {
            statusLabel.setText(i18n("i18n|gui.pane.fwupdate.waiting"));
        }
    }

    private void upload() {
        statusLabel.setText(i18n("i18n|gui.pane.fwupdate.uploading"));
        isUploadingProperty.set(true);
        uploadDeviceFirmwareAsync(firmwareUpdateProperty.get().getValue().getImage(), uploadFeedback);
    }

    private void onUploadResponse(Exception e) {
        isUploadingProperty.set(false);
        if (Objects.nonNull(e)) {
            fail(e);
            return;
        }

        statusLabel.setText(i18n("i18n|gui.pane.fwupdate.activating"));
        activateDeviceFirmwareAsync(ACTIVATION_RETRY_COUNTER, activateFeedback);
    }

    private void onActivateResponse(Exception e) {
        if (Objects.nonNull(e)) {
            fail(e);
            return;
        }

        stop("i18n|gui.pane.fwupdate.done");
    }

    /**
     * Creates the pane; Dagger builds a new factory for each pane, since the variables are set on
     * it before {@link #createInstance}.
     */
    public static class Factory extends AbstractFactory {

        @Inject CommunicationAgent communicationAgent;

        private VariableEntity hardwareRevisionEntity;
        private VariableEntity firmwareRevisionEntity;
        private VariableEntity firmwarePasswordEntity;

        public void hardwareRevisionEntity(VariableEntity entity) {
            this.hardwareRevisionEntity = entity;
        }

        public void firmwareRevisionEntity(VariableEntity entity) {
            this.firmwareRevisionEntity = entity;
        }

        public void firmwarePasswordEntity(VariableEntity entity) {
            this.firmwarePasswordEntity = entity;
        }

        public FirmwareUpdateProfilePane createInstance(VariableEntity hwIdKeyEntity,
                                                        Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
            return new FirmwareUpdateProfilePane(this, hwIdKeyEntity, lookup);
        }
    }
}
