/*
 * Drives one device link through a stateless4j state machine whose states stand for the connection
 * phases and for each running device operation. Public commands are wrapped in Runnables that fire
 * triggers; while an operation runs they wait in primaryDeque, and ISDU indexes to read wait in a
 * one-shot deque and a cyclic deque. Entering an operation state restarts the matching JavaFX
 * service and leaving it cancels that service; the service's success fires DONE and its failure
 * fires FAULT with the exception. Polled link states become triggers through STATE_CONV, and
 * fireNext drains the queues whenever an idle state is reached.
 */
package de.dordarix.gui.agent;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters3;

import de.dordarix.gui.service.comm.ConnectService;
import de.dordarix.gui.service.comm.DataStorageStateService;
import de.dordarix.gui.service.comm.DataStorageSwitchService;
import de.dordarix.gui.service.comm.DeviceBlobTransferService;
import de.dordarix.gui.service.comm.DeviceBootModeUnlockService;
import de.dordarix.gui.service.comm.DeviceFirmwareActivateService;
import de.dordarix.gui.service.comm.DeviceMetadataService;
import de.dordarix.gui.service.comm.DeviceReconnectService;
import de.dordarix.gui.service.comm.DeviceResetService;
import de.dordarix.gui.service.comm.DisconnectService;
import de.dordarix.gui.service.comm.IsduRequestService;
import de.dordarix.gui.service.comm.ProcessDataOutService;
import de.dordarix.gui.service.comm.StateScheduledService;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * Implements DataChannel.Mixin so callers reach the shared channel, whose observable properties
 * the constructor binds to the services' outputs.
 */
public class CommunicationAgent implements DataChannel.Mixin {

   /**
    * Maps polled link states to triggers: INACTIVE becomes FALLBACK, which re-enters CONNECTED,
    * and the other three lead from CONNECTED into metadata loading; only these four states have an
    * entry.
    */
   private static final Map<de.dordarix.iolink.State, Trigger> STATE_CONV = new HashMap<>();
   /**
    * Operations that end in QUEUES_CHECKING or BM_QUEUES_CHECKING, which fire the next queued
    * command.
    */
   private static final Set<State> QUEUE_CHECKED_STATES = EnumSet.of(
           State.PROCESS_DATA_SETTING, State.WRITE_ISDU_PROCESSING, State.READ_ISDU_PROCESSING,
           State.WRITE_BLOB_TRANSFERRING, State.READ_BLOB_TRANSFERRING,
           State.BM_ISDU_PROCESSING, State.BM_FIRMWARE_UPLOADING);

   static {
      STATE_CONV.put(de.dordarix.iolink.State.INACTIVE, Trigger.FALLBACK);
      STATE_CONV.put(de.dordarix.iolink.State.CHECK_FAULT, Trigger.CHECK_FAULT);
      STATE_CONV.put(de.dordarix.iolink.State.PREOPERATE, Trigger.PREOPERATE);
      STATE_CONV.put(de.dordarix.iolink.State.OPERATE, Trigger.OPERATE);
   }

   /**
    * Injected collaborators; every state action, handler and property binding in the constructor
    * goes through this object.
    */
   private final Factory factory;
   /**
    * Shared with the machine below, which is created before the constructor fills in the
    * configuration, so each state's behaviour comes from the configure calls in the constructor.
    */
   private final StateMachineConfig<State, Trigger> config = new StateMachineConfig<>();
   /**
    * Starts in DISCONNECTED, the only state from which CONNECT is permitted.
    */
   private final StateMachine<State, Trigger> sm = new StateMachine<>(State.DISCONNECTED, config);
   /**
    * Holds the fault that drove the link down or into a reconnect; it is cleared when DISCONNECTED
    * is left and when a reconnect proceeds to connecting.
    */
   private final ReadOnlyObjectWrapper<Throwable> exceptionWrapper = new ReadOnlyObjectWrapper<>();
   /**
    * Commands submitted while busy, with high-priority ones at the front; cleared when the link
    * goes down and when OPERATED or BM_ACTIVATED is entered from outside its own substates.
    */
   private final Deque<Runnable> primaryDeque = new ArrayDeque<>();
   /**
    * ISDU indexes still to be read once, each sent as its own single-index READ_ISDU_REQUEST.
    */
   private final Deque<Integer> secondaryDeque = new ArrayDeque<>();
   /**
    * Indexes read periodically; fireNext never removes from it, it only copies it into the
    * one-shot deque when that one empties.
    */
   private final Deque<Integer> cyclicDeque = new ArrayDeque<>();

   /**
    * Configures every state, routes each service's success and failure back into triggers, and
    * binds the channel's properties to the service outputs; the machine then stays in DISCONNECTED
    * until a connect command fires.
    */
   private CommunicationAgent(Factory factory) {
      this.factory = Objects.requireNonNull(factory);
      // Leaving DISCONNECTED for a new connect attempt forgets the last recorded failure. A command
      // that waited through disconnecting is fired on entry, once the fire has unwound.
      config.configure(State.DISCONNECTED)
              .onEntry(() -> factory.dataChannel.stateProperty().set(DataChannel.State.DISCONNECTED))
              .onEntry(() -> Platform.runLater(this::fireNext))
              .onExit(() -> exceptionWrapper.set(null))
              .permit(Trigger.CONNECT, State.CONNECTING)
              .ignore(Trigger.DONE)
              .ignore(Trigger.FAULT)
              .ignore(Trigger.DISCONNECT);
      // DONE and FAULT both end in DISCONNECTED, so a failing disconnect still ends disconnected.
      // When entered through FAULT, the exception is kept for exceptionProperty. Polling triggers
      // are ignored because state polling may still report while the link goes down. Commands
      // still queued for the connection are dropped on entry.
      config.configure(State.DISCONNECTING)
              .onEntry(primaryDeque::clear)
              .onEntryFrom(new TriggerWithParameters1<>(Trigger.FAULT, Throwable.class), exceptionWrapper::set, Throwable.class)
              .onEntry(factory.disconnectService::restart)
              .onExit(factory.disconnectService::cancel)
              .permit(Trigger.DONE, State.DISCONNECTED)
              .permit(Trigger.FAULT, State.DISCONNECTED)
              .ignore(Trigger.FALLBACK)
              .ignore(Trigger.CHECK_FAULT)
              .ignore(Trigger.PREOPERATE)
              .ignore(Trigger.OPERATE);
      // A failed connect goes through DISCONNECTING, so the partly opened link is torn down and
      // the exception recorded before ending in DISCONNECTED. Polling triggers are ignored so a
      // stray state report does not hit an unhandled trigger.
      config.configure(State.CONNECTING)
              .onEntry(factory.connectService::restart)
              .onExit(factory.connectService::cancel)
              .permit(Trigger.DONE, State.CONNECTED)
              .permit(Trigger.FAULT, State.DISCONNECTING)
              .ignore(Trigger.FALLBACK)
              .ignore(Trigger.CHECK_FAULT)
              .ignore(Trigger.PREOPERATE)
              .ignore(Trigger.OPERATE);
      // Entered when a connected session faults. It runs a disconnect and then connects again
      // (DONE leads to CONNECTING). A second FAULT gives up and lands in DISCONNECTED. Commands
      // still queued for the connection are dropped on entry.
      config.configure(State.RECONNECTING)
              .onEntry(primaryDeque::clear)
              .onEntryFrom(new TriggerWithParameters1<>(Trigger.FAULT, Throwable.class), exceptionWrapper::set, Throwable.class)
              .onEntry(factory.disconnectService::restart)
              .onExit(factory.disconnectService::cancel)
              .onExit(tr -> {
                 // Moving on to CONNECTING after a successful disconnect clears the old fault;
                 // giving up keeps it visible in DISCONNECTED until that state is left again.
                 if (!Objects.equals(tr.getDestination(), State.DISCONNECTED)) {
                    exceptionWrapper.set(null);
                 }
              })
              .permit(Trigger.DONE, State.CONNECTING)
              .permit(Trigger.FAULT, State.DISCONNECTED)
              .ignore(Trigger.FALLBACK)
              .ignore(Trigger.CHECK_FAULT)
              .ignore(Trigger.PREOPERATE)
              .ignore(Trigger.OPERATE);
      // Superstate of every connected substate. Its FAULT, DISCONNECT and polling permits apply in
      // all of them, and its entry and exit actions run only when crossing into or out of the
      // whole CONNECTED tree. FALLBACK re-enters it, which restarts both polling services. A
      // command that waited through connecting is fired on entry.
      config.configure(State.CONNECTED)
              .onEntry(() -> factory.dataChannel.stateProperty().set(DataChannel.State.CONNECTED))
              .onExit(() -> factory.dataChannel.stateProperty().set(DataChannel.State.DISCONNECTED))
              .onEntry(() -> Platform.runLater(this::fireNext))
              .onEntry(factory.stateScheduledService::restart)
              .onExit(factory.stateScheduledService::cancel)
              .onEntry(factory.dataStorageStateService::restart)
              .onExit(factory.dataStorageStateService::cancel)
              .permit(Trigger.FAULT, State.RECONNECTING)
              .permit(Trigger.DISCONNECT, State.DISCONNECTING)
              .permit(Trigger.RECONNECT, State.DV_RECONNECTING)
              .permit(Trigger.SWITCH_DS, State.DS_SWITCHING)
              .permit(Trigger.CHECK_FAULT, State.DV_METADATA_LOADING)
              .permit(Trigger.PREOPERATE, State.DV_METADATA_LOADING)
              .permit(Trigger.OPERATE, State.DV_METADATA_LOADING)
              .permitReentry(Trigger.FALLBACK)
              .ignore(Trigger.DONE);
      // The service gets the target DS state and whether the current one is DISABLE. Leaving this
      // state restarts data storage state polling and reports DS_SWITCHED on the channel. DONE
      // continues into a device reconnect, so every successful switch ends with the device
      // reconnected, while a FAULT goes to RECONNECTING through CONNECTED's permit.
      config.configure(State.DS_SWITCHING)
              .substateOf(State.CONNECTED)
              .onExit(() -> factory.dataChannel.stateProperty().set(DataChannel.State.DS_SWITCHED))
              .onEntryFrom(new TriggerWithParameters2<>(Trigger.SWITCH_DS,
                                                        DataChannel.DsState.class, Boolean.class),
                           factory.dataStorageSwitchService::restart,
                           DataChannel.DsState.class, Boolean.class)
              .onExit(factory.dataStorageSwitchService::cancel)
              .onExit(factory.dataStorageStateService::restart)
              .permit(Trigger.DONE, State.DV_RECONNECTING);
      // Pauses state polling while the device reconnects, so no polled trigger interrupts it, and
      // resumes polling on exit; DONE returns to the CONNECTED superstate.
      config.configure(State.DV_RECONNECTING)
              .substateOf(State.CONNECTED)
              .onEntry(factory.stateScheduledService::cancel)
              .onExit(factory.stateScheduledService::restart)
              .onEntry(factory.deviceReconnectService::restart)
              .onExit(factory.deviceReconnectService::cancel)
              .permit(Trigger.DONE, State.CONNECTED);
      // The service is told whether the triggering report was CHECK_FAULT, and on DONE the loaded
      // metadata chooses BM_ACTIVATED or OPERATED. Because substates inherit CONNECTED's permits,
      // a polled CHECK_FAULT, PREOPERATE or OPERATE change during any operation cancels that
      // operation and loads metadata again.
      config.configure(State.DV_METADATA_LOADING)
              .substateOf(State.CONNECTED)
              .onEntry(tr -> factory.deviceMetadataService.restart(Objects.equals(tr.getTrigger(), Trigger.CHECK_FAULT)))
              .onExit(factory.deviceMetadataService::cancel)
              .permitDynamic(Trigger.DONE,
                             () -> factory.deviceMetadataService.getValue().isBootModeActivated()
                                   ? State.BM_ACTIVATED
                                   : State.OPERATED);
      // Idle state of boot mode. Entering it from outside its substates drops every queued command
      // and read. Only ISDU reads, firmware upload and activation, and leaving boot mode are
      // permitted here.
      config.configure(State.BM_ACTIVATED)
              .substateOf(State.CONNECTED)
              .onEntry(primaryDeque::clear)
              .onEntry(secondaryDeque::clear)
              .onEntry(cyclicDeque::clear)
              .onEntry(() -> factory.dataChannel.stateProperty().set(DataChannel.State.BOOTMODE_ACTIVATED))
              .onExit(() -> factory.dataChannel.stateProperty().set(DataChannel.State.CONNECTED))
              .permit(Trigger.READ_ISDU_REQUEST, State.BM_ISDU_PROCESSING)
              .permit(Trigger.ACTIVATE_FIRMWARE, State.BM_FIRMWARE_ACTIVATING)
              .permit(Trigger.UPLOAD_FIRMWARE, State.BM_FIRMWARE_UPLOADING)
              .permit(Trigger.EXIT_BOOTMODE, State.BM_EXITING);
      // Transit state: entry fires DONE at once, going back to BM_ACTIVATED without crossing that
      // state's boundary, so its queue-clearing entry actions do not run. Exit schedules fireNext
      // on the JavaFX queue so the next command fires only after this fire has unwound.
      config.configure(State.BM_QUEUES_CHECKING)
              .substateOf(State.BM_ACTIVATED)
              .onEntry(() -> sm.fire(Trigger.DONE))
              .onExit(() -> Platform.runLater(this::fireNext))
              .permit(Trigger.DONE, State.BM_ACTIVATED);
      // Receives the index array of a boot-mode read; completion passes through
      // BM_QUEUES_CHECKING, which starts the next queued command.
      config.configure(State.BM_ISDU_PROCESSING)
              .substateOf(State.BM_ACTIVATED)
              .onEntryFrom(new TriggerWithParameters1<>(Trigger.READ_ISDU_REQUEST, int[].class),
                           factory.isduRequestService::restart,
                           int[].class)
              .onExit(factory.isduRequestService::cancel)
              .permit(Trigger.DONE, State.BM_QUEUES_CHECKING);
      // Gets the channel id, the image bytes and the feedback; UploadDeviceFirmwareCommand always
      // passes channel 1, and this service's progress feeds the channel's firmware upload progress
      // property.
      config.configure(State.BM_FIRMWARE_UPLOADING)
              .substateOf(State.BM_ACTIVATED)
              .onEntryFrom(new TriggerWithParameters3<>(Trigger.UPLOAD_FIRMWARE,
                                                        Integer.class, byte[].class, Consumer.class),
                           factory.deviceFirmwareUploadService::restart,
                           Integer.class, byte[].class, Consumer.class)
              .onExit(factory.deviceFirmwareUploadService::cancel)
              .permit(Trigger.DONE, State.BM_QUEUES_CHECKING);
      // Polling is paused while the firmware is activated and resumed on exit; DONE leaves the
      // boot mode subtree for CONNECTED, so BM_ACTIVATED's exit reports CONNECTED on the channel.
      config.configure(State.BM_FIRMWARE_ACTIVATING)
              .substateOf(State.BM_ACTIVATED)
              .onEntry(factory.stateScheduledService::cancel)
              .onExit(factory.stateScheduledService::restart)
              .onEntryFrom(new TriggerWithParameters2<>(Trigger.ACTIVATE_FIRMWARE,
                                                        Integer.class, Consumer.class),
                           factory.deviceFirmwareActivateService::restart,
                           Integer.class, Consumer.class)
              .onExit(factory.deviceFirmwareActivateService::cancel)
              .permit(Trigger.DONE, State.CONNECTED);
      // Resets the device with polling paused to leave boot mode; it ends in CONNECTED, from which
      // a polled CHECK_FAULT, PREOPERATE or OPERATE change loads metadata again.
      config.configure(State.BM_EXITING)
              .substateOf(State.BM_ACTIVATED)
              .onEntry(factory.stateScheduledService::cancel)
              .onExit(factory.stateScheduledService::restart)
              .onEntry(factory.deviceResetService::restart)
              .onExit(factory.deviceResetService::cancel)
              .permit(Trigger.DONE, State.CONNECTED);
      // Idle state of normal operation. Entering it from outside its substates clears all three
      // queues, including the periodic reads, so periodic indexes must be added again after each
      // metadata load. Process data, ISDU and blob operations return through QUEUES_CHECKING,
      // while unlocking boot mode leaves this subtree.
      config.configure(State.OPERATED)
              .substateOf(State.CONNECTED)
              .onEntry(primaryDeque::clear)
              .onEntry(secondaryDeque::clear)
              .onEntry(cyclicDeque::clear)
              .onEntry(() -> factory.dataChannel.stateProperty().set(DataChannel.State.OPERATED))
              .onExit(() -> factory.dataChannel.stateProperty().set(DataChannel.State.CONNECTED))
              .permit(Trigger.SET_PROCESS_DATA, State.PROCESS_DATA_SETTING)
              .permit(Trigger.WRITE_ISDU_REQUEST, State.WRITE_ISDU_PROCESSING)
              .permit(Trigger.READ_ISDU_REQUEST, State.READ_ISDU_PROCESSING)
              .permit(Trigger.WRITE_BLOB_REQUEST, State.WRITE_BLOB_TRANSFERRING)
              .permit(Trigger.READ_BLOB_REQUEST, State.READ_BLOB_TRANSFERRING)
              .permit(Trigger.UNLOCK_BOOTMODE, State.BOOTMODE_UNLOCKING);
      // Same transit pattern as BM_QUEUES_CHECKING, for the operated subtree.
      config.configure(State.QUEUES_CHECKING)
              .substateOf(State.OPERATED)
              .onEntry(() -> sm.fire(Trigger.DONE))
              .onExit(() -> Platform.runLater(this::fireNext))
              .permit(Trigger.DONE, State.OPERATED);
      // Writes output process data; a failure fires FAULT, which CONNECTED turns into a reconnect.
      config.configure(State.PROCESS_DATA_SETTING)
              .substateOf(State.OPERATED)
              .onEntryFrom(new TriggerWithParameters1<>(Trigger.SET_PROCESS_DATA, byte[].class),
                           factory.processDataOutService::restart,
                           byte[].class)
              .onExit(factory.processDataOutService::cancel)
              .permit(Trigger.DONE, State.QUEUES_CHECKING);
      // Write requests carry the parameter list, a per-parameter feedback and the block and
      // data-storage attributes; the same service also handles reads, which take an index array
      // instead.
      config.configure(State.WRITE_ISDU_PROCESSING)
              .substateOf(State.OPERATED)
              .onEntryFrom(new TriggerWithParameters3<>(Trigger.WRITE_ISDU_REQUEST,
                                                        Iterable.class, BiConsumer.class, IsduRequestService.Attributes.class),
                           factory.isduRequestService::restart,
                           Iterable.class, BiConsumer.class, IsduRequestService.Attributes.class)
              .onExit(factory.isduRequestService::cancel)
              .permit(Trigger.DONE, State.QUEUES_CHECKING);
      config.configure(State.READ_ISDU_PROCESSING)
              .substateOf(State.OPERATED)
              .onEntryFrom(new TriggerWithParameters1<>(Trigger.READ_ISDU_REQUEST, int[].class),
                           factory.isduRequestService::restart,
                           int[].class)
              .onExit(factory.isduRequestService::cancel)
              .permit(Trigger.DONE, State.QUEUES_CHECKING);
      // CANCEL ends the transfer the same way DONE does: leaving the state cancels the service,
      // and QUEUES_CHECKING starts the next command.
      config.configure(State.WRITE_BLOB_TRANSFERRING)
              .substateOf(State.OPERATED)
              .onEntryFrom(new TriggerWithParameters3<>(Trigger.WRITE_BLOB_REQUEST,
                                                        Integer.class, byte[].class, Consumer.class),
                           factory.deviceBlobTransferService::restart,
                           Integer.class, byte[].class, Consumer.class)
              .onExit(factory.deviceBlobTransferService::cancel)
              .permit(Trigger.DONE, State.QUEUES_CHECKING)
              .permit(Trigger.CANCEL, State.QUEUES_CHECKING);
      // The lambda calls the two-argument restart with channel id and feedback, while the write
      // state uses the three-argument form with bytes.
      config.configure(State.READ_BLOB_TRANSFERRING)
              .substateOf(State.OPERATED)
              .onEntryFrom(new TriggerWithParameters2<>(Trigger.READ_BLOB_REQUEST,
                                                        Integer.class, Consumer.class),
                           (c, f) -> factory.deviceBlobTransferService.restart(c, f),
                           Integer.class, Consumer.class)
              .onExit(factory.deviceBlobTransferService::cancel)
              .permit(Trigger.DONE, State.QUEUES_CHECKING)
              .permit(Trigger.CANCEL, State.QUEUES_CHECKING);
      // Unlocks with the password while polling is paused; DONE returns to CONNECTED and leaves
      // the operated subtree, after which a polled state change loads metadata and chooses
      // BM_ACTIVATED or OPERATED.
      config.configure(State.BOOTMODE_UNLOCKING)
              .substateOf(State.OPERATED)
              .onEntry(factory.stateScheduledService::cancel)
              .onExit(factory.stateScheduledService::restart)
              .onEntryFrom(new TriggerWithParameters2<>(Trigger.UNLOCK_BOOTMODE,
                                                        byte[].class, Consumer.class),
                           factory.deviceBootModeUnlockService::restart,
                           byte[].class, Consumer.class)
              .onExit(factory.deviceBootModeUnlockService::cancel)
              .permit(Trigger.DONE, State.CONNECTED);
      // Shared by every service: success advances the current state with DONE, and failure fires
      // FAULT carrying the service's exception. CONNECTED turns that FAULT into RECONNECTING,
      // where it is recorded, CONNECTING turns it into DISCONNECTING, where it is recorded too,
      // and DISCONNECTED ignores it.
      EventHandler<WorkerStateEvent> onSucceededFireDone = event -> sm.fire(Trigger.DONE);
      EventHandler<WorkerStateEvent> onFailedFireFault = event -> {
         sm.fire(new TriggerWithParameters1<>(Trigger.FAULT, Throwable.class),
                 event.getSource().getException());
      };
      factory.connectService.setOnSucceeded(onSucceededFireDone);
      factory.connectService.setOnFailed(onFailedFireFault);
      factory.disconnectService.setOnSucceeded(onSucceededFireDone);
      factory.disconnectService.setOnFailed(onFailedFireFault);
      factory.dataStorageSwitchService.setOnSucceeded(onSucceededFireDone);
      factory.dataStorageSwitchService.setOnFailed(onFailedFireFault);
      // Each change of the polled link state fires its mapped trigger; a JavaFX change listener is
      // not called when the same value is set again, so a repeated report fires nothing.
      factory.stateScheduledService.ioLinkStateProperty().addListener((o, ov, n) -> sm.fire(STATE_CONV.get(n)));
      factory.stateScheduledService.setOnFailed(onFailedFireFault);
      factory.deviceReconnectService.setOnSucceeded(onSucceededFireDone);
      factory.deviceReconnectService.setOnFailed(onFailedFireFault);
      factory.deviceMetadataService.setOnSucceeded(onSucceededFireDone);
      factory.deviceMetadataService.setOnFailed(onFailedFireFault);
      factory.deviceBootModeUnlockService.setOnSucceeded(onSucceededFireDone);
      factory.deviceBootModeUnlockService.setOnFailed(onFailedFireFault);
      factory.deviceFirmwareUploadService.setOnSucceeded(onSucceededFireDone);
      factory.deviceFirmwareUploadService.setOnFailed(onFailedFireFault);
      factory.deviceFirmwareActivateService.setOnSucceeded(onSucceededFireDone);
      factory.deviceFirmwareActivateService.setOnFailed(onFailedFireFault);
      factory.deviceResetService.setOnSucceeded(onSucceededFireDone);
      factory.deviceResetService.setOnFailed(onFailedFireFault);
      factory.processDataOutService.setOnSucceeded(onSucceededFireDone);
      factory.processDataOutService.setOnFailed(onFailedFireFault);
      factory.isduRequestService.setOnSucceeded(onSucceededFireDone);
      factory.isduRequestService.setOnFailed(onFailedFireFault);
      factory.deviceBlobTransferService.setOnSucceeded(onSucceededFireDone);
      factory.deviceBlobTransferService.setOnFailed(onFailedFireFault);
      // The channel properties follow the service outputs through bindings, so observers of the
      // channel never touch the services; a bound JavaFX property also rejects direct set calls.
      factory.dataChannel.dsStateProperty().bind(factory.dataStorageStateService.valueProperty());
      factory.dataChannel.connectionInfoProperty().bind(factory.connectService.valueProperty());
      factory.dataChannel.deviceInfoProperty().bind(factory.deviceMetadataService.valueProperty());
      factory.dataChannel.firmwareUploadProgressProperty().bind(factory.deviceFirmwareUploadService.progressProperty());
      factory.dataChannel.processDataOutProperty().bind(factory.stateScheduledService.processDataOutProperty());
      factory.dataChannel.processDataInProperty().bind(factory.stateScheduledService.processDataInProperty());
      factory.dataChannel.lastWriteIsduIndexProperty().bind(factory.isduRequestService.lastWriteIsduIndexProperty());
      factory.dataChannel.lastReadWriteParameterProperty().bind(factory.isduRequestService.lastReadWriteParameterProperty());
      factory.dataChannel.lastReadIsduExceptionProperty().bind(factory.isduRequestService.lastReadIsduExceptionProperty());
      factory.dataChannel.blobReadBytesProperty().bind(factory.deviceBlobTransferService.readBytesProperty());
      factory.dataChannel.blobReadWriteProgressProperty().bind(factory.deviceBlobTransferService.progressProperty());
      factory.dataChannel.eventProperty().bind(factory.stateScheduledService.eventProperty());
   }

   /**
    * True while a connect, disconnect, firmware upload or firmware activation service is running;
    * unlike isBusy it does not look at the state machine or at the other services.
    */
   private BooleanBinding isCommunicationBusyBinding() {
      return factory
              .connectService.runningProperty()
              .or(factory.disconnectService.runningProperty())
              .or(factory.deviceFirmwareUploadService.runningProperty())
              .or(factory.deviceFirmwareActivateService.runningProperty());
   }

   public boolean isInState(State state) {
      return sm.isInState(state);
   }

   public State getState() {
      return sm.getState();
   }

   /**
    * Read-only view, so only the state actions can change the recorded fault.
    */
   public ReadOnlyObjectProperty<Throwable> exceptionProperty() {
      return exceptionWrapper.getReadOnlyProperty();
   }

   @Override
   public DataChannel getDataChannel() {
      return factory.dataChannel;
   }

   public CommunicationAgent addIndexesToReadOnce(int... isduIndexes) {
      // Boxes the varargs into a list and uses the collection form.
      return addIndexesToReadOnce(IntStream.of(isduIndexes).boxed().collect(Collectors.toList()));
   }

   public CommunicationAgent addIndexesToReadOnce(Collection<Integer> coll) {
      // Removes duplicates and indexes that are already waiting, so each index waits at most once;
      // new indexes follow HashSet order, not the caller's. Example: [4, 4, 7] with 7 already
      // queued adds only 4, and fireNext reads at once if the agent is idle.
      List<Integer> list = new ArrayList<>(new HashSet<>(coll));
      list.removeAll(secondaryDeque);
      secondaryDeque.addAll(list);
      fireNext();
      return this;
   }

   public CommunicationAgent addIndexesToReadPeriodically(int... isduIndexes) {
      return addIndexesToReadPeriodically(IntStream.of(isduIndexes).boxed().collect(Collectors.toList()));
   }

   public CommunicationAgent addIndexesToReadPeriodically(Collection<Integer> coll) {
      // Same duplicate removal as the one-shot form; new indexes are read once the one-shot deque
      // next empties.
      List<Integer> list = new ArrayList<>(new HashSet<>(coll));
      list.removeAll(cyclicDeque);
      cyclicDeque.addAll(list);
      fireNext();
      return this;
   }

   public void connectAsync() {
      // High priority: fires at once when idle or during a connected operation that does not check
      // the queue, and otherwise goes to the front of the queue.
      runAsync(new ConnectCommand(), true);
   }

   public void disconnectAsync() {
      runAsync(new DisconnectCommand(), true);
   }

   public void disconnectImmediately() {
      // Restarts the disconnect service without firing a trigger; its success or failure then
      // fires DONE or FAULT into whatever state is current at that point.
      factory.disconnectService.restart();
   }

   public void switchDsStateAsync(DataChannel.DsState newState) {
      // High priority, so during a queue-checked operation it waits at the front of the queue.
      runAsync(new SwitchDsStateCommand(newState), true);
   }

   public void reconnectDeviceAsync() {
      runAsync(new ReconnectDeviceCommand(), true);
   }

   public void uploadDeviceFirmwareAsync(byte[] bytes, Consumer<? super Exception> feedback) {
      // Normal priority, so it waits behind earlier commands while busy; UPLOAD_FIRMWARE is
      // permitted only in BM_ACTIVATED.
      runAsync(new UploadDeviceFirmwareCommand(bytes, feedback), false);
   }

   public void activateDeviceFirmwareAsync(int activationRetryCounter, Consumer<? super Exception> feedback) {
      runAsync(new ActivateDeviceFirmwareCommand(activationRetryCounter, feedback), false);
   }

   public void exitDeviceBootModeAsync() {
      runAsync(new ExitDeviceBootModeCommand(), false);
   }

   /**
    * Private, so other code reaches it only through the Mixin interface.
    */
   private void unlockDeviceBootModeAsync(byte[] password, Consumer<? super Exception> feedback) {
      runAsync(new UnlockDeviceBootModeCommand(password, feedback), false);
   }

   public void setProcessDataAsync(byte... bytes) {
      // The command copies the bytes when it is created, so later changes by the caller do not
      // alter a queued write.
      runAsync(new SetProcessDataCommand(bytes), false);
   }

   public void writeSingleParameterAsync(int index, byte[] bytes, boolean isDataStorageSupport, BiConsumer<Integer, ? super IsduException> feedback) {
      // A single write goes out with block parameter support off; the block form below passes
      // true.
      runAsync(new WriteParametersCommand(Collections.singletonList(new Pair<>(index, bytes)), false,
                                          isDataStorageSupport, feedback), false);
   }

   public void writeBlockParametersAsync(Iterable<Pair<Integer, byte[]>> params, boolean isDataStorageSupport, BiConsumer<Integer, ? super IsduException> feedback) {
      runAsync(new WriteParametersCommand(params, true, isDataStorageSupport, feedback), false);
   }

   private void cancelBlobTransfer() {
      // Assertions check the state only when they are enabled; without them, CANCEL in any other
      // state gets the machine's unhandled-trigger behaviour.
      assert Objects.equals(getState(), State.WRITE_BLOB_TRANSFERRING)
             || Objects.equals(getState(), State.READ_BLOB_TRANSFERRING);
      sm.fire(Trigger.CANCEL);
   }

   private void writeBlobAsync(int channelId, byte[] bytes, Consumer<? super Exception> feedback) {
      // The command asserts that the channel id is positive and the bytes are not empty.
      runAsync(new WriteBlobCommand(channelId, bytes, feedback), false);
   }

   private void readBlobAsync(int channelId, Consumer<? super Exception> feedback) {
      // The command asserts that the channel id is negative.
      runAsync(new ReadBlobCommand(channelId, feedback), false);
   }

   /**
    * When idle, the trigger fires immediately, and a state that does not permit it gets the state
    * machine's unhandled-trigger behaviour. While busy, high-priority commands jump the queue, the
    * latest first, and the others wait in submission order. A high-priority command waits only
    * for an operation that checks the queue when it ends; during any other connected operation it
    * fires at once.
    */
   private void runAsync(Runnable runnable, boolean isHighPriority) {
      // Example: DISCONNECT during READ_ISDU_PROCESSING waits at the front of the queue, while
      // during DV_METADATA_LOADING it fires at once and CONNECTED's permit leads to DISCONNECTING.
      // During CONNECTING or DISCONNECTING it waits until the entry action of CONNECTED or
      // DISCONNECTED calls fireNext.
      if (!isBusy() || isHighPriority && isInState(State.CONNECTED) && !QUEUE_CHECKED_STATES.contains(getState())) {
         runnable.run();
         return;
      }
      if (isHighPriority) {
         // Putting each new high-priority command first means the latest one runs before earlier
         // ones; a null command fails here instead of later inside fireNext.
         primaryDeque.addFirst(Objects.requireNonNull(runnable));
      } else {
         primaryDeque.addLast(Objects.requireNonNull(runnable));
      }
   }

   /**
    * Does nothing while an operation is in progress. Queued commands always win over reads, and
    * reads wait in their queue while the state does not permit them.
    * Example: cyclic [3, 5] with nothing else queued copies [3, 5] into the one-shot queue and
    * reads 3; the next idle moment reads 5, then the copy repeats.
    */
   private void fireNext() {
      // Runs from state entries through Platform.runLater and directly after indexes are added;
      // this check keeps a second trigger from firing over a running operation.
      if (isBusy()) {
         return;
      }
      if (secondaryDeque.isEmpty()) {
         // Refills only when the deque is empty, so one pass over the cyclic indexes finishes
         // before the next begins; an empty cyclic deque leaves nothing to read.
         secondaryDeque.addAll(cyclicDeque);
      }
      // A waiting command always goes before a read. Of the idle states, only OPERATED and
      // BM_ACTIVATED permit READ_ISDU_REQUEST, so in DISCONNECTED or CONNECTED reads stay queued.
      if (primaryDeque.isEmpty() && (secondaryDeque.isEmpty() || !sm.canFire(Trigger.READ_ISDU_REQUEST))) {
         return;
      }
      (!primaryDeque.isEmpty() ? primaryDeque.removeFirst()
                               : new ReadParametersCommand(secondaryDeque.removeFirst()))
              .run();
   }

   // states whose name ends in "ING" have an operation in progress
   private boolean isBusy() {
      // Example: QUEUES_CHECKING counts as busy, while CONNECTED, OPERATED and BM_ACTIVATED do
      // not, so any new state's name decides whether commands queue during it.
      return getState().name().endsWith("ING");
   }

   private class ReadBlobCommand implements Runnable {
      private final int channelId;
      private final Consumer<? super Exception> feedback;

      ReadBlobCommand(int channelId, Consumer<? super Exception> feedback) {
         // Reads need a negative channel id and writes a positive one, and both checks run only
         // when assertions are enabled.
         assert channelId < 0;
         this.channelId = channelId;
         this.feedback = Objects.requireNonNull(feedback);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters2<>(Trigger.READ_BLOB_REQUEST, Integer.class, Consumer.class),
                 channelId, feedback);
      }
   }

   private class WriteBlobCommand implements Runnable {
      private final int channelId;
      private final byte[] bytes;
      private final Consumer<? super Exception> feedback;

      WriteBlobCommand(int channelId, byte[] bytes, Consumer<? super Exception> feedback) {
         assert channelId > 0 && bytes.length != 0;
         this.channelId = channelId;
         // Copied so that the queued transfer sends the bytes as they were at submission.
         this.bytes = Arrays.copyOf(bytes, bytes.length);
         this.feedback = Objects.requireNonNull(feedback);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters3<>(Trigger.WRITE_BLOB_REQUEST,
                                              Integer.class, byte[].class, Consumer.class),
                 channelId, bytes, feedback);
      }
   }

   /**
    * One index per request, so each queued index becomes its own ISDU operation.
    */
   private class ReadParametersCommand implements Runnable {
      private final int index;

      ReadParametersCommand(int index) {
         this.index = index;
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters1<>(Trigger.READ_ISDU_REQUEST,
                                              int[].class),
                 new int[]{index});
      }
   }

   private class WriteParametersCommand implements Runnable {
      private final List<Pair<Integer, byte[]>> params = new ArrayList<>();
      private final BiConsumer<Integer, ? super IsduException> feedback;
      private final IsduRequestService.Attributes attributes;

      WriteParametersCommand(Iterable<Pair<Integer, byte[]>> params,
                             boolean isBlockParameterSupport, boolean isDataStorageSupport,
                             BiConsumer<Integer, ? super IsduException> feedback) {
         // The pairs are copied into a list, so the Iterable is walked only once, at submission;
         // the byte arrays inside the pairs are stored as given.
         params.forEach(this.params::add);
         this.feedback = Objects.requireNonNull(feedback);
         this.attributes = new IsduRequestService.Attributes(isBlockParameterSupport, isDataStorageSupport);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters3<>(Trigger.WRITE_ISDU_REQUEST,
                                              Iterable.class, BiConsumer.class, IsduRequestService.Attributes.class),
                 params, feedback, attributes);
      }
   }

   private class SetProcessDataCommand implements Runnable {
      private final byte[] bytes;

      SetProcessDataCommand(byte[] bytes) {
         // A null array fails here with NullPointerException, before anything is queued.
         this.bytes = Arrays.copyOf(bytes, bytes.length);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters1<>(Trigger.SET_PROCESS_DATA, byte[].class), bytes);
      }
   }

   private class ActivateDeviceFirmwareCommand implements Runnable {
      private final int activationRetryCounter;
      private final Consumer<? super Exception> feedback;

      ActivateDeviceFirmwareCommand(int activationRetryCounter, Consumer<? super Exception> feedback) {
         this.activationRetryCounter = activationRetryCounter;
         this.feedback = Objects.requireNonNull(feedback);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters2<>(Trigger.ACTIVATE_FIRMWARE,
                                              Integer.class, Consumer.class),
                 activationRetryCounter, feedback);
      }
   }

   private class UploadDeviceFirmwareCommand implements Runnable {
      private final byte[] bytes;
      private final Consumer<? super Exception> feedback;

      UploadDeviceFirmwareCommand(byte[] bytes, Consumer<? super Exception> feedback) {
         // An empty image is rejected only when assertions are enabled.
         assert bytes.length != 0;
         this.bytes = Arrays.copyOf(bytes, bytes.length);
         this.feedback = Objects.requireNonNull(feedback);
      }

      @Override
      public void run() {
         // The upload always uses channel id 1.
         sm.fire(new TriggerWithParameters3<>(Trigger.UPLOAD_FIRMWARE,
                                              Integer.class, byte[].class, Consumer.class),
                 1, bytes, feedback);
      }
   }

   private class UnlockDeviceBootModeCommand implements Runnable {
      private final byte[] password;
      private final Consumer<? super Exception> feedback;

      UnlockDeviceBootModeCommand(byte[] password, Consumer<? super Exception> feedback) {
         // Copied at submission, like the other byte payloads.
         this.password = Arrays.copyOf(password, password.length);
         this.feedback = Objects.requireNonNull(feedback);
      }

      @Override
      public void run() {
         sm.fire(new TriggerWithParameters2<>(Trigger.UNLOCK_BOOTMODE,
                                              byte[].class, Consumer.class),
                 password, feedback);
      }
   }

   private class ExitDeviceBootModeCommand implements Runnable {
      @Override
      public void run() {
         sm.fire(Trigger.EXIT_BOOTMODE);
      }
   }

   private class ReconnectDeviceCommand implements Runnable {
      @Override
      public void run() {
         sm.fire(Trigger.RECONNECT);
      }
   }

   private class SwitchDsStateCommand implements Runnable {
      private final DataChannel.DsState newDsState;

      SwitchDsStateCommand(DataChannel.DsState newDsState) {
         this.newDsState = newDsState;
      }

      @Override
      public void run() {
         // The DISABLE check reads the channel's DS state when the command runs, not when it was
         // submitted, so a queued switch sees the state current at that moment.
         sm.fire(new TriggerWithParameters2<>(Trigger.SWITCH_DS,
                                              DataChannel.DsState.class, Boolean.class),
                 newDsState, Objects.equals(getDataChannelDsState(), DataChannel.DsState.DISABLE));
      }
   }

   private class DisconnectCommand implements Runnable {
      @Override
      public void run() {
         sm.fire(Trigger.DISCONNECT);
      }
   }

   private class ConnectCommand implements Runnable {
      @Override
      public void run() {
         sm.fire(Trigger.CONNECT);
      }
   }

   /**
    * FALLBACK, CHECK_FAULT, PREOPERATE and OPERATE come only from state polling through
    * STATE_CONV; DONE and FAULT come from the service handlers, CANCEL from cancelBlobTransfer,
    * and the rest from commands.
    */
   static private enum Trigger {
      DONE, FAULT, CANCEL,
      CONNECT, DISCONNECT,
      SWITCH_DS, RECONNECT,
      FALLBACK, CHECK_FAULT, PREOPERATE, OPERATE,
      ACTIVATE_FIRMWARE, UPLOAD_FIRMWARE, EXIT_BOOTMODE,
      SET_PROCESS_DATA,
      WRITE_ISDU_REQUEST, READ_ISDU_REQUEST,
      WRITE_BLOB_REQUEST, READ_BLOB_REQUEST,
      UNLOCK_BOOTMODE;
   }

   /**
    * A name ending in ING marks an operation in progress for isBusy.
    */
   public enum State {
      DISCONNECTED, DISCONNECTING, RECONNECTING, CONNECTING, CONNECTED,
      DS_SWITCHING, DV_RECONNECTING, DV_METADATA_LOADING,
      BM_ACTIVATED, BM_QUEUES_CHECKING, BM_ISDU_PROCESSING, BM_FIRMWARE_UPLOADING, BM_FIRMWARE_ACTIVATING, BM_EXITING,
      OPERATED, QUEUES_CHECKING, BOOTMODE_UNLOCKING,
      PROCESS_DATA_SETTING, WRITE_ISDU_PROCESSING, READ_ISDU_PROCESSING, WRITE_BLOB_TRANSFERRING, READ_BLOB_TRANSFERRING
   }

   /**
    * Each createInstance call configures a new machine against the same services, which rebinds
    * the channel's properties and replaces the services' success and failure handlers.
    */
   public static class Factory {
      @Inject
      DataChannel dataChannel;
      @Inject
      ConnectService connectService;
      @Inject
      DisconnectService disconnectService;
      @Inject
      DataStorageSwitchService dataStorageSwitchService;
      @Inject
      DataStorageStateService dataStorageStateService;
      @Inject
      StateScheduledService stateScheduledService;
      @Inject
      DeviceReconnectService deviceReconnectService;
      @Inject
      DeviceMetadataService deviceMetadataService;
      @Inject
      DeviceResetService deviceResetService;
      @Inject
      DeviceBootModeUnlockService deviceBootModeUnlockService;
      /**
       * Filled from the same binding key as deviceBlobTransferService, and used for firmware
       * upload in boot mode.
       */
      @Inject
      DeviceBlobTransferService deviceFirmwareUploadService;
      @Inject
      DeviceFirmwareActivateService deviceFirmwareActivateService;
      @Inject
      DeviceBlobTransferService deviceBlobTransferService;
      @Inject
      ProcessDataOutService processDataOutService;
      @Inject
      IsduRequestService isduRequestService;

      public CommunicationAgent createInstance() {
         return new CommunicationAgent(this);
      }
   }

   /**
    * A type exposes the agent's operations by supplying only getCommunicationAgent; each default
    * delegates, including to the agent's private methods, which an interface nested in the same
    * class may call.
    */
   public interface Mixin extends DataChannel.Mixin {

      CommunicationAgent getCommunicationAgent();

      default BooleanBinding isCommunicationBusyBinding() {
         return getCommunicationAgent().isCommunicationBusyBinding();
      }

      default boolean isInCommunicationState(State state) {
         return getCommunicationAgent().isInState(state);
      }

      default State getCommunicationState() {
         return getCommunicationAgent().getState();
      }

      default ReadOnlyObjectProperty<Throwable> communicationExceptionProperty() {
         return getCommunicationAgent().exceptionProperty();
      }

      default CommunicationAgent addIndexesToReadOnce(int... isduIndexes) {
         return getCommunicationAgent().addIndexesToReadOnce(isduIndexes);
      }

      default CommunicationAgent addIndexesToReadOnce(Collection<Integer> coll) {
         return getCommunicationAgent().addIndexesToReadOnce(coll);
      }

      default CommunicationAgent addIndexesToReadPeriodically(int... isduIndexes) {
         return getCommunicationAgent().addIndexesToReadPeriodically(isduIndexes);
      }

      default CommunicationAgent addIndexesToReadPeriodically(Collection<Integer> coll) {
         return getCommunicationAgent().addIndexesToReadPeriodically(coll);
      }

      default void connectAsync() {
         getCommunicationAgent().connectAsync();
      }

      default void disconnectAsync() {
         getCommunicationAgent().disconnectAsync();
      }

      default void disconnectImmediately() {
         getCommunicationAgent().disconnectImmediately();
      }

      default void switchDsStateAsync(DataChannel.DsState newState) {
         getCommunicationAgent().switchDsStateAsync(newState);
      }

      default void reconnectDeviceAsync() {
         getCommunicationAgent().reconnectDeviceAsync();
      }

      default void exitDeviceBootModeAsync() {
         getCommunicationAgent().exitDeviceBootModeAsync();
      }

      default void unlockDeviceBootModeAsync(byte[] password, Consumer<? super Exception> feedback) {
         getCommunicationAgent().unlockDeviceBootModeAsync(password, feedback);
      }

      default void uploadDeviceFirmwareAsync(byte[] bytes, Consumer<? super Exception> feedback) {
         getCommunicationAgent().uploadDeviceFirmwareAsync(bytes, feedback);
      }

      default void activateDeviceFirmwareAsync(int activationRetryCounter, Consumer<? super Exception> feedback) {
         getCommunicationAgent().activateDeviceFirmwareAsync(activationRetryCounter, feedback);
      }

      default void setProcessDataAsync(byte... bytes) {
         getCommunicationAgent().setProcessDataAsync(bytes);
      }

      default void writeSingleParameterAsync(int index,
                                             byte[] bytes, boolean isDataStorageSupport,
                                             BiConsumer<Integer, ? super IsduException> feedback) {
         getCommunicationAgent().writeSingleParameterAsync(index, bytes, isDataStorageSupport, feedback);
      }

      default void writeBlockParametersAsync(Iterable<Pair<Integer, byte[]>> params, boolean isDataStorageSupport, BiConsumer<Integer, ? super IsduException> feedback) {
         getCommunicationAgent().writeBlockParametersAsync(params, isDataStorageSupport, feedback);
      }

      /**
       * Valid only during a blob transfer, as the agent's assertion checks.
       */
      default void cancelBlobTransfer() {
         getCommunicationAgent().cancelBlobTransfer();
      }

      default void writeBlobAsync(int channelId, byte[] bytes, Consumer<? super Exception> feedback) {
         getCommunicationAgent().writeBlobAsync(channelId, bytes, feedback);
      }

      default void readBlobAsync(int channelId, Consumer<? super Exception> feedback) {
         getCommunicationAgent().readBlobAsync(channelId, feedback);
      }

      @Override
      default DataChannel getDataChannel() {
         return getCommunicationAgent().getDataChannel();
      }
   }
}
