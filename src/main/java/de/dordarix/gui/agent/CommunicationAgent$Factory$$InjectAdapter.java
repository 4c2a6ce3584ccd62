/*
 * Supplies CommunicationAgent.Factory objects to the Dagger object graph by building the factory
 * with its no-argument constructor and then filling its fifteen package-private service fields.
 * The linker first calls attach, which looks up one binding per field by the field type's key. It
 * then calls getDependencies, which reports those bindings so they get linked as well. Only after
 * that can get and injectMembers run, because both read the bindings that attach stored.
 */
package de.dordarix.gui.agent;

import dagger.internal.Binding;
import dagger.internal.Linker;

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

import java.util.Set;

/**
 * Typed to the factory, so the graph can both create new factories through get and fill an
 * existing one through injectMembers.
 */
public final class CommunicationAgent$Factory$$InjectAdapter extends Binding<CommunicationAgent.Factory> {
    /**
     * One binding per injected Factory field, named after the field it fills; each stays null
     * until attach runs, and injectMembers dereferences all of them.
     */
    private Binding<DataChannel> dataChannel;
    private Binding<ConnectService> connectService;
    private Binding<DisconnectService> disconnectService;
    private Binding<DataStorageSwitchService> dataStorageSwitchService;
    private Binding<DataStorageStateService> dataStorageStateService;
    private Binding<StateScheduledService> stateScheduledService;
    private Binding<DeviceReconnectService> deviceReconnectService;
    private Binding<DeviceMetadataService> deviceMetadataService;
    private Binding<DeviceResetService> deviceResetService;
    private Binding<DeviceBootModeUnlockService> deviceBootModeUnlockService;
    /**
     * Requested under the same DeviceBlobTransferService key as deviceBlobTransferService, so both
     * Factory fields are filled from one binding.
     */
    private Binding<DeviceBlobTransferService> deviceFirmwareUploadService;
    private Binding<DeviceFirmwareActivateService> deviceFirmwareActivateService;
    private Binding<DeviceBlobTransferService> deviceBlobTransferService;
    private Binding<ProcessDataOutService> processDataOutService;
    private Binding<IsduRequestService> isduRequestService;

    public CommunicationAgent$Factory$$InjectAdapter() {
        // The first key provides the factory and the members/ key serves injection into an
        // existing instance; the false flag means this adapter caches nothing, and the class names
        // what requires these dependencies.
        super("de.dordarix.gui.agent.CommunicationAgent$Factory", "members/de.dordarix.gui.agent.CommunicationAgent$Factory", false, CommunicationAgent.Factory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the field's declared type, so a binding
        // registered under any other key is not found here.
        dataChannel = (Binding<DataChannel>) linker.requestBinding("de.dordarix.iolink.comm.DataChannel", CommunicationAgent.Factory.class, getClass().getClassLoader());
        connectService = (Binding<ConnectService>) linker.requestBinding("de.dordarix.gui.service.comm.ConnectService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        disconnectService = (Binding<DisconnectService>) linker.requestBinding("de.dordarix.gui.service.comm.DisconnectService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        dataStorageSwitchService = (Binding<DataStorageSwitchService>) linker.requestBinding("de.dordarix.gui.service.comm.DataStorageSwitchService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        dataStorageStateService = (Binding<DataStorageStateService>) linker.requestBinding("de.dordarix.gui.service.comm.DataStorageStateService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        stateScheduledService = (Binding<StateScheduledService>) linker.requestBinding("de.dordarix.gui.service.comm.StateScheduledService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceReconnectService = (Binding<DeviceReconnectService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceReconnectService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceMetadataService = (Binding<DeviceMetadataService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceMetadataService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceResetService = (Binding<DeviceResetService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceResetService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceBootModeUnlockService = (Binding<DeviceBootModeUnlockService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceBootModeUnlockService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        // Same key string as the deviceBlobTransferService request below; only the field it lands
        // in differs.
        deviceFirmwareUploadService = (Binding<DeviceBlobTransferService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceBlobTransferService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceFirmwareActivateService = (Binding<DeviceFirmwareActivateService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceFirmwareActivateService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        deviceBlobTransferService = (Binding<DeviceBlobTransferService>) linker.requestBinding("de.dordarix.gui.service.comm.DeviceBlobTransferService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        processDataOutService = (Binding<ProcessDataOutService>) linker.requestBinding("de.dordarix.gui.service.comm.ProcessDataOutService", CommunicationAgent.Factory.class, getClass().getClassLoader());
        isduRequestService = (Binding<IsduRequestService>) linker.requestBinding("de.dordarix.gui.service.comm.IsduRequestService", CommunicationAgent.Factory.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into injectMembersBindings because all of them feed field injection;
        // the factory takes no constructor arguments, so nothing is added to getBindings.
        injectMembersBindings.add(dataChannel);
        injectMembersBindings.add(connectService);
        injectMembersBindings.add(disconnectService);
        injectMembersBindings.add(dataStorageSwitchService);
        injectMembersBindings.add(dataStorageStateService);
        injectMembersBindings.add(stateScheduledService);
        injectMembersBindings.add(deviceReconnectService);
        injectMembersBindings.add(deviceMetadataService);
        injectMembersBindings.add(deviceResetService);
        injectMembersBindings.add(deviceBootModeUnlockService);
        injectMembersBindings.add(deviceFirmwareUploadService);
        injectMembersBindings.add(deviceFirmwareActivateService);
        injectMembersBindings.add(deviceBlobTransferService);
        injectMembersBindings.add(processDataOutService);
        injectMembersBindings.add(isduRequestService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommunicationAgent.Factory get() {
        // Builds a new factory on every call and fills it before returning it; no agent exists
        // until the caller invokes createInstance on it.
        CommunicationAgent.Factory result = new CommunicationAgent.Factory();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(CommunicationAgent.Factory object) {
        // Each get asks the linked binding for a value, so this method depends on attach having
        // run first; an unlinked binding field would still be null here.
        object.dataChannel = dataChannel.get();
        object.connectService = connectService.get();
        object.disconnectService = disconnectService.get();
        object.dataStorageSwitchService = dataStorageSwitchService.get();
        object.dataStorageStateService = dataStorageStateService.get();
        object.stateScheduledService = stateScheduledService.get();
        object.deviceReconnectService = deviceReconnectService.get();
        object.deviceMetadataService = deviceMetadataService.get();
        object.deviceResetService = deviceResetService.get();
        object.deviceBootModeUnlockService = deviceBootModeUnlockService.get();
        object.deviceFirmwareUploadService = deviceFirmwareUploadService.get();
        object.deviceFirmwareActivateService = deviceFirmwareActivateService.get();
        object.deviceBlobTransferService = deviceBlobTransferService.get();
        object.processDataOutService = processDataOutService.get();
        object.isduRequestService = isduRequestService.get();
    }
}
