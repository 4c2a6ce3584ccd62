package de.dordarix.iolink.comm;

import de.dordarix.iolink.Event;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.Version;

import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Pair;

/**
 * Observable state of an IO-Link communication channel.
 */
public class DataChannel {
    /**
     * State of this communication channel.
     */
    public enum State {
        /**
         * Nothing exists.
         */
        DISCONNECTED,
        /**
         * {@link Device} is connected.
         */
        CONNECTED,
        /**
         * Device's DS {@link #dsStateProperty()} switches.
         *
         * @see #getDsState()
         */
        DS_SWITCHED,
        /**
         * Device's bootmode is activated.
         */
        BOOTMODE_ACTIVATED,
        /**
         * The device is operated.
         */
        OPERATED
    }

    /**
     * Identity of the connected IO-Link master.
     */
    public enum MasterIdentity {
        /**
         * The name is kept exactly as written, prefix included. getName returns this string, not
         * resolved display text.
         */
        IQINTERFACE("i18n|iolink.iqinterface"),
        IQLINK("i18n|iolink.iqlink");

        private final String name;

        MasterIdentity(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * The DS state of the device.
     */
    public enum DsState {
        /**
         * The DS state should be disable for an unplugin state.
         */
        DISABLE,

        UP_DOWN,
        UP_ONLY,
        DOWN_ONLY
    }

    /**
     * Information about the connected IO-Link master.
     */
    public static class ConnectionInfo {
        /**
         * The port is not part of equals or hashCode. Two infos that differ only in port are
         * therefore equal.
         */
        private final String port;
        private final MasterIdentity identity;
        private final long version;
        private final String serial;

        public ConnectionInfo(String port, MasterIdentity identity, long version, String serial) {
            // The version is an unsigned 32-bit number held in a long. The bounds are only checked
            // when assertions are enabled.
            assert version > 0 && version <= 0xFFFFFFFFL;

            this.port = Objects.requireNonNull(port);
            this.identity = Objects.requireNonNull(identity);
            this.version = version;
            this.serial = Objects.requireNonNull(serial);
        }

        public String getPort() {
            return this.port;
        }

        public MasterIdentity getIdentity() {
            return this.identity;
        }

        public long getVersion() {
            return this.version;
        }

        public String getSerial() {
            return this.serial;
        }

        public boolean isOldIqLink() {
            // Only an IQLINK identity can be old. Any version below 0x02000000 counts: 0x01FFFFFF
            // is old, 0x02000000 is not.
            return Objects.equals(identity, MasterIdentity.IQLINK) && (this.version < 0x02000000);
        }

        @Override
        public int hashCode() {
            // Includes the class and leaves out the port, matching equals, so equal objects always
            // hash alike.
            return Objects.hash(this.getClass(), this.identity, this.version, this.serial);
        }

        @Override
        public boolean equals(Object obj) {
            if (Objects.isNull(obj)) {
                return false;
            }
            // Requires the exact same class, so a subclass instance never equals a ConnectionInfo.
            if (!Objects.equals(this.getClass(), obj.getClass())) {
                return false;
            }

            var other = (ConnectionInfo) obj;
            return Objects.equals(this.identity, other.identity) &&
                    (this.version == other.version) &&
                    Objects.equals(this.serial, other.serial);
        }

        @Override
        public String toString() {
            // The first %h is the identity hash, which tells instances apart. The second is the
            // content hash, which is shared by equal instances. The version is padded to eight hex
            // digits, so 0x01020304 prints as 01020304.
            return String.format("%s!%h@%h{identity=%s,version=%08X,serial=%s}",
                    this.getClass().getSimpleName(), System.identityHashCode(this), this.hashCode(),
                    this.identity, this.version, this.serial);
        }
    }

    /**
     * Identification of the connected device and its supported {@link Profile}s.
     */
    public static class DeviceInfo implements Version.Mixin, Iterable<Profile> {
        private final Version version;
        private final int vendorId;
        private final int deviceId;
        /**
         * Fixed at construction. The three-argument constructor sets it to false.
         */
        private final boolean isCheckFault;
        /**
         * Filled after construction through addProfile and left out of equals and hashCode. Two
         * infos with different profile sets still compare equal, and adding a profile to an info
         * already held by a property notifies no listener.
         */
        private final Set<Profile> profiles = new HashSet<>();
        /**
         * Stays null until setHardwareIdKey is called. Because the setter rejects null, the key
         * cannot be cleared again once set.
         */
        private String hardwareIdKey = null;

        public DeviceInfo(Version version, int vendorId, int deviceId) {
            this(version, vendorId, deviceId, false);
        }

        public DeviceInfo(Version version, int vendorId, int deviceId, boolean isCheckFault) {
            this.version = Objects.requireNonNull(version);
            this.vendorId = vendorId;
            this.deviceId = deviceId;
            this.isCheckFault = isCheckFault;
        }

        @Override
        public Version getVersion() {
            return this.version;
        }

        public int getVendorId() {
            return this.vendorId;
        }

        public int getDeviceId() {
            return this.deviceId;
        }

        public boolean isNotCheckFault() {
            return !isCheckFault;
        }

        public boolean isCheckFault() {
            return isCheckFault;
        }

        /**
         * Returns this so calls can be chained. Adding a profile that is already present changes
         * nothing.
         */
        public DeviceInfo addProfile(Profile profile) {
            this.profiles.add(profile);
            return this;
        }

        public boolean isSupportSmartSensorProfile() {
            // Tests exact membership of the Device Profile. Included Function Classes of other
            // added profiles are not expanded here.
            return this.profiles.contains(Profile.SMART_SENSOR);
        }

        public boolean isSupportBlobProfile() {
            return this.profiles.contains(Profile.BLOB_TRANSFER);
        }

        public boolean isSupportFirmwareUpdateProfile() {
            return this.profiles.contains(Profile.FIRMWARE_UPDATE);
        }

        public void setHardwareIdKey(String idKey) {
            hardwareIdKey = Objects.requireNonNull(idKey);
        }

        public Optional<String> getHardwareIdKey() {
            return Optional.ofNullable(hardwareIdKey);
        }

        /**
         * Boot mode is derived only from whether a hardware id key has been set, not from any
         * separate flag.
         */
        public boolean isBootModeActivated() {
            return Objects.nonNull(hardwareIdKey);
        }

        @Override
        public int hashCode() {
            // Covers version, vendor and device id only. The profiles, hardware id key and
            // check-fault flag do not affect equality.
            return Objects.hash(this.getClass(), this.version, this.vendorId, this.deviceId);
        }

        @Override
        public boolean equals(Object obj) {
            if (Objects.isNull(obj)) {
                return false;
            }
            if (!Objects.equals(this.getClass(), obj.getClass())) {
                return false;
            }

            var other = (DeviceInfo) obj;
            return Objects.equals(this.version, other.version) &&
                    (this.vendorId == other.vendorId) &&
                    (this.deviceId == other.deviceId);
        }

        @Override
        public Iterator<Profile> iterator() {
            return this.profiles.iterator();
        }

        @Override
        public String toString() {
            return String.format("%s!%h@%h{version=%s,vendorId=%d,deviceId=%d}",
                    this.getClass().getSimpleName(), System.identityHashCode(this), this.hashCode(),
                    this.version, this.vendorId, this.deviceId);
        }
    }

    /**
     * Gives access to the properties of a {@link DataChannel}.
     */
    public interface Mixin {

        /**
         * Every default method calls getDataChannel() anew on each call, so an implementer
         * returning a different channel redirects all of these accessors at once.
         */
        default State getDataChannelState() {
            return getDataChannel().getState();
        }
        default ObjectProperty<State> dataChannelStateProperty() {
            return getDataChannel().stateProperty();
        }

        default DsState getDataChannelDsState() {
            return getDataChannel().getDsState();
        }
        default ObjectProperty<DsState> dataChannelDsStateProperty() {
            return getDataChannel().dsStateProperty();
        }

        default Optional<ConnectionInfo> getDataChannelConnectionInfo() {
            return getDataChannel().getConnectionInfo();
        }
        default ObjectProperty<ConnectionInfo> dataChannelConnectionInfoProperty() {
            return getDataChannel().connectionInfoProperty();
        }

        default Optional<DeviceInfo> getDataChannelDeviceInfo() {
            return getDataChannel().getDeviceInfo();
        }
        default ObjectProperty<DeviceInfo> dataChannelDeviceInfoProperty() {
            return getDataChannel().deviceInfoProperty();
        }

        /* Data Layer: ProcessData */
        default ObjectProperty<Pair<Instant, byte[]>> dataChannelProcessDataOutProperty() {
            return getDataChannel().processDataOutProperty();
        }
        default ObjectProperty<Pair<Instant, byte[]>> dataChannelProcessDataInProperty() {
            return getDataChannel().processDataInProperty();
        }

        /* Transport Layer: ISDU */
        default ObjectProperty<Pair<Instant, Integer>> dataChannelLastWriteIsduIndexProperty() {
            return getDataChannel().lastWriteIsduIndexProperty();
        }
        default ObjectProperty<Pair<Instant, Pair<Integer, byte[]>>> dataChannelLastReadWriteParameterProperty() {
            return getDataChannel().lastReadWriteParameterProperty();
        }
        default ObjectProperty<Pair<Instant, Pair<Integer, IsduException>>> dataChannelLastReadIsduExceptionProperty() {
            return getDataChannel().lastReadIsduExceptionProperty();
        }

        /* Transport Layer: Blob */
        default ObjectProperty<Pair<Instant, byte[]>> dataChannelBlobReadBytesProperty() {
            return getDataChannel().blobReadBytesProperty();
        }
        default DoubleProperty dataChannelBlobReadWriteProgressProperty() {
            return getDataChannel().blobReadWriteProgressProperty();
        }

        /* Transport Layer: FirmwareUpload */
        default DoubleProperty dataChannelFirmwareUploadProgressProperty() {
            // Reads the field directly, which is the same object that
            // firmwareUploadProgressProperty() returns.
            return getDataChannel().firmwareUploadProgressProperty;
        }

        default ObjectProperty<Pair<Instant, Event>> dataChannelEventProperty() {
            return getDataChannel().eventProperty();
        }

        DataChannel getDataChannel();
    }

    /* Data Layer: State */
    private final ObjectProperty<State> stateProperty = new SimpleObjectProperty<>(State.DISCONNECTED);
    /* Data Layer: DS */
    private final ObjectProperty<DsState> dsStateProperty = new SimpleObjectProperty<>(DsState.DISABLE);
    /* Data Layer: ConnectionInfo */
    private final ObjectProperty<ConnectionInfo> connectionInfoProperty = new SimpleObjectProperty<>();
    /* Data Layer: DeviceInfo */
    private final ObjectProperty<DeviceInfo> deviceInfoProperty = new SimpleObjectProperty<>();
    /* Data Layer: ProcessData */
    private final ObjectProperty<Pair<Instant, byte[]>> processDataOutProperty = new SimpleObjectProperty<>();
    /**
     * Each pair carries an Instant with the payload. Two updates with equal bytes are still
     * distinct values, so change listeners fire for both. The byte array is stored as given.
     */
    private final ObjectProperty<Pair<Instant, byte[]>> processDataInProperty = new SimpleObjectProperty<>();
    /* Transport Layer: ISDU */
    private final ObjectProperty<Pair<Instant, Integer>> lastWriteIsduIndexProperty = new SimpleObjectProperty<>();
    /**
     * The Integer is the parameter index and the byte array is the value read or written at that
     * index.
     */
    private final ObjectProperty<Pair<Instant, Pair<Integer, byte[]>>> lastReadWriteParameterProperty = new SimpleObjectProperty<>();
    /**
     * Pairs the index of the failed parameter with the exception raised for it.
     */
    private final ObjectProperty<Pair<Instant, Pair<Integer, IsduException>>> lastReadIsduExceptionProperty = new SimpleObjectProperty<>();
    /* Transport Layer: Blob */
    private final ObjectProperty<Pair<Instant, byte[]>> blobReadBytesProperty = new SimpleObjectProperty<>();
    private final DoubleProperty blobReadWriteProgressProperty = new SimpleDoubleProperty();
    /* Transport Layer: FirmwareUpload */
    private final DoubleProperty firmwareUploadProgressProperty = new SimpleDoubleProperty();
    /* Features: Event */
    private final ObjectProperty<Pair<Instant, Event>> eventProperty = new SimpleObjectProperty<>();


    /**
     * Gets the base state of connection.
     *
     * @return  an instance of {@link State}.
     */
    public State getState() {
        // Starts as DISCONNECTED. It can still be null if a listener or caller sets the property
        // to null.
        return stateProperty.get();
    }
    public ObjectProperty<State> stateProperty() {
        return stateProperty;
    }

    /**
     * Gets the DS state of the device.
     *
     * @return an instance of {@link DsState}
     */
    public DsState getDsState() {
        // Starts as DISABLE rather than null.
        return dsStateProperty.get();
    }
    public ObjectProperty<DsState> dsStateProperty() {
        return dsStateProperty;
    }


    /**
     * Gets the info of the current connection, if any.
     *
     * @return  an optional {@link ConnectionInfo}
     */
    public Optional<ConnectionInfo> getConnectionInfo() {
        // Empty until a ConnectionInfo is set, and empty again whenever the property is set back
        // to null.
        return Optional.ofNullable(connectionInfoProperty.get());
    }
    public ObjectProperty<ConnectionInfo> connectionInfoProperty() {
        return connectionInfoProperty;
    }

    /**
     * Gets the info of the connected device, if any.
     *
     * @return  an optional {@link DeviceInfo}.
     */
    public Optional<DeviceInfo> getDeviceInfo() {
        // Empty while no device info is set, so callers must not assume a device whenever the
        // channel is connected.
        return Optional.ofNullable(deviceInfoProperty.get());
    }
    public ObjectProperty<DeviceInfo> deviceInfoProperty() {
        return deviceInfoProperty;
    }

    /**
     * The processData at the output direction with its timestamp.
     *
     * @return  the processData at the out direction
     */
    public ObjectProperty<Pair<Instant, byte[]>> processDataOutProperty() {
        return processDataOutProperty;
    }

    /**
     * Gets the processData at the input direction with its timestamp.
     *
     * @return  the processData at the input direction
     */
    public ObjectProperty<Pair<Instant, byte[]>> processDataInProperty() {
        return processDataInProperty;
    }

    /**
     * The index of the parameter for the last writeIsduRequest.
     *
     * @return the index of the lastWrite Isdu
     */
    public ObjectProperty<Pair<Instant, Integer>> lastWriteIsduIndexProperty() {
        return lastWriteIsduIndexProperty;
    }

    /**
     * The index of the parameter and its value for the last read or written parameter.
     *
     * @return the index of the parameter with its value
     */
    public ObjectProperty<Pair<Instant, Pair<Integer, byte[]>>> lastReadWriteParameterProperty() {
        return lastReadWriteParameterProperty;
    }

    /**
     * The last exception and its index while reading Isdu parameter or
     * writing Isdu parameter.
     *
     * @return  the index of readIsdu with its exception
     */
    public ObjectProperty<Pair<Instant, Pair<Integer, IsduException>>> lastReadIsduExceptionProperty() {
        return lastReadIsduExceptionProperty;
    }

    /**
     * The processing or pending blob data while reading.
     */
    public ObjectProperty<Pair<Instant, byte[]>> blobReadBytesProperty() {
        return blobReadBytesProperty;
    }

    /**
     * The progress of blob reading or writing.
     */
    public DoubleProperty blobReadWriteProgressProperty() {
        return blobReadWriteProgressProperty;
    }

    /**
     * The progress of firmware uploading.
     */
    public DoubleProperty firmwareUploadProgressProperty() {

        return firmwareUploadProgressProperty;
    }

    /**
     * Store the last event with its timestamp.
     */
    public Optional<Pair<Instant, Event>> getEvent() {
        // Empty until the first event is set. Only the most recent event is kept, so earlier ones
        // are replaced.
        return Optional.ofNullable(eventProperty.get());
    }
    public ObjectProperty<Pair<Instant, Event>> eventProperty() {
        return eventProperty;
    }
}
