/*
 * Moves a BLOB between a device channel and a local file through the communication agent.
 * initialize fills the channel list and ties every button to the active flag, the running flag,
 * the channel and the path. onRead and onWrite store the path, set the running flag and pass a
 * feedback consumer to the agent. The matching response handler saves the received bytes or
 * reports the result, and stop clears the running flag. The stored path links each request to its
 * response.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.datatype.NumericDatatype;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.iolink.comm.IsduException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Pane of the BLOB transfer profile: reads the BLOB of a chosen channel into a file, or writes a
 * file to a chosen channel, with progress, and can cancel a running transfer. The channels are 1
 * up to the maximum of BLOB_ID's datatype.
 */
public class BlobTransferProfilePane extends AbstractProfilePane {

    @FXML ComboBox<Integer> channelChoice;
    @FXML TextField pathField;
    @FXML Button browseButton, readButton, writeButton, cancelButton;
    @FXML ProgressBar progressBar;

    private final NumericDatatype datatype;
    /**
     * The agent keeps its feedback only softly, so the pane holds them.
     */
    private final Consumer<Exception> readFeedback = this::onReadResponse;
    private final Consumer<Exception> writeFeedback = this::onWriteResponse;

    /**
     * Set before each request and read by the response handlers, so editing the text field during
     * a transfer does not change its file.
     */
    private Path path;

    private BlobTransferProfilePane(Factory factory, NumericDatatype datatype,
                                    Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
        super(factory, factory.communicationAgent, lookup);
        this.datatype = Objects.requireNonNull(datatype);
    }

    @Override
    protected void initialize(ResourceBundle resources) {
        // A maximum of 3 gives the items 1, 2, 3. A maximum below 1 leaves the list empty, so no
        // channel is selected and read and write stay disabled.
        IntStream.rangeClosed(1, datatype.getMax().intValue()).forEach(channelChoice.getItems()::add);
        channelChoice.getSelectionModel().selectFirst();

        // Write shares this rule, so both transfers need an active pane, no running transfer, a
        // channel and a non-empty path.
        readButton.disableProperty().bind(isActiveProperty().not().or(isRunningWrapper)
            .or(channelChoice.valueProperty().isNull()).or(pathField.textProperty().isEmpty()));
        writeButton.disableProperty().bind(readButton.disableProperty());
        cancelButton.disableProperty().bind(isRunningWrapper.not());
        browseButton.disableProperty().bind(isRunningWrapper);
        // Shows the agent's BLOB progress, and only while a transfer runs.
        progressBar.progressProperty().bind(dataChannelBlobReadWriteProgressProperty());
        progressBar.visibleProperty().bind(isRunningWrapper);
    }

    @FXML
    void onBrowse(ActionEvent e) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getString("gui.pane.blob.file"));
        // A save dialog also allows a new file name, which a read needs as its target.
        File file = chooser.showSaveDialog(parent.getScene().getWindow());
        if (Objects.nonNull(file))
            pathField.setText(file.getPath());
    }

    /**
     * Reading uses the negative channel id.
     */
    @FXML
    void onRead(ActionEvent e) {
        path = Paths.get(pathField.getText());
        start("i18n|gui.pane.blob.reading");
        // Channel 2 is sent as -2 here, while onWrite passes 2 unchanged.
        readBlobAsync(-channelChoice.getValue(), readFeedback);
    }

    @FXML
    void onWrite(ActionEvent e) {
        path = Paths.get(pathField.getText());
        final byte[] bytes;
        try {
            // If the file cannot be read, the error is shown with the path and no transfer starts,
            // so the running flag stays false.
            bytes = Files.readAllBytes(path);
        } catch (IOException ex) {
            statusLabel.setText(i18n(String.format("i18n|gui.pane.blob.file.error|%s", path)));
            return;
        }

        // An empty file is not sent.
        if (bytes.length == 0) {
            statusLabel.setText(i18n("i18n|gui.pane.blob.empty"));
            return;
        }

        start("i18n|gui.pane.blob.writing");
        writeBlobAsync(channelChoice.getValue(), bytes, writeFeedback);
    }

    /**
     * A transfer still waiting in the agent's queue cannot be cancelled; a running one ends at
     * once and reports nothing.
     */
    @FXML
    void onCancel(ActionEvent e) {
        if (!isInCommunicationState(CommunicationAgent.State.READ_BLOB_TRANSFERRING)
            && !isInCommunicationState(CommunicationAgent.State.WRITE_BLOB_TRANSFERRING))
            return;

        // Only a transfer already in a transferring state gets here.
        cancelBlobTransfer();
        stop("i18n|gui.pane.blob.cancelled");
    }

    private void onReadResponse(Exception e) {
        if (Objects.nonNull(e)) {
            // An ISDU error shows its name from the lookup; any other failure shows its message.
            fail(e);
            return;
        }

        // On success, the received bytes are the value held in the agent's read-bytes property.
        final byte[] bytes = dataChannelBlobReadBytesProperty().get().getValue();
        try {
            // By default this creates the file or truncates an existing one.
            Files.write(path, bytes);
        } catch (IOException ex) {
            stop(String.format("i18n|gui.pane.blob.file.error|%s", path));
            return;
        }

        // For example, 512 bytes saved into blob.bin report 512 and the file name.
        stop(String.format("i18n|gui.pane.blob.read|%d|%s", bytes.length, path.getFileName()));
    }

    private void onWriteResponse(Exception e) {
        if (Objects.nonNull(e)) {
            fail(e);
            return;
        }

        stop(String.format("i18n|gui.pane.blob.written|%s", path.getFileName()));
    }

    private void start(String message) {
        // The flag is set before the request goes out, so the buttons are disabled at once.
        isRunningWrapper.set(true);
        statusLabel.setText(i18n(message));
    }

    /**
     * Creates the pane; Dagger builds it.
     */
    public static class Factory extends AbstractFactory {

        @Inject CommunicationAgent communicationAgent;

        public BlobTransferProfilePane createInstance(NumericDatatype datatype,
                                                      Function<? super IsduException, Pair<String, Optional<String>>> lookup) {
            // Each call builds a new pane that shares this factory's injected dependencies and
            // agent.
            return new BlobTransferProfilePane(this, datatype, lookup);
        }
    }
}
