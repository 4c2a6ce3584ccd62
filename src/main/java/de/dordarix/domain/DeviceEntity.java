/*
 * Holds one device's description data: identity fixed at construction, then document data, names,
 * features, physical layer, variants, variables, process data, event and error tables and menus,
 * all filled in through the setters and adders and read through the getters. Nullable fields come
 * back as Optional and lists as unmodifiable views, which still show later additions. Events met
 * at runtime go into an observable list that bindings can watch. The nested Mixin lets a panel
 * reach all of this through a single getDeviceEntity method, with defaults that filter variables
 * and process data, look up metadata and follow the newest event.
 */
package de.dordarix.domain;

import de.dordarix.domain.menu.MenuContainer;
import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.util.Pair;

/**
 * A device as its IODD describes it: identity, variants, features, variables, process data,
 * events, errors and the role menus. Iterates over its variants in IODD order.
 */
public class DeviceEntity implements Iterable<VariantEntity> {

    /**
     * Keys of roleMenus; a role for which no menu was set gets an empty Optional from
     * getUserRoleMenu.
     */
    public enum UserRole {
        OBSERVER,
        MAINTENANCE,
        SPECIALIST
    }

    /**
     * IO-Link transmission rates.
     */
    public enum Baudrate {
        COM1("COM1 (4.8 kbit/s)"),
        COM2("COM2 (38.4 kbit/s)"),
        COM3("COM3 (230.4 kbit/s)");

        private final String text;

        Baudrate(String text) {
            this.text = text;
        }

        /**
         * Returns the label instead of the constant name, so String.valueOf(COM2) gives "COM2
         * (38.4 kbit/s)", while name() and valueOf still use COM1 to COM3.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The three identity fields are final; the two objects must be non-null, and the ids feed
     * Mixin.isDeviceCorrespondTo.
     */
    private final Version protocolVersion;
    private final VendorEntity vendorEntity;
    private final int deviceId;
    /**
     * Kept in insertion order; duplicates are not filtered, and iterator exposes them read-only.
     */
    private final List<VariantEntity> variants = new ArrayList<>();
    private final List<VariableEntity> variables = new ArrayList<>();
    private final List<ProcessDataEntity> processData = new ArrayList<>();
    /**
     * Keyed by event code; the pair holds the name and an optional description, and a second
     * addEvent with the same code replaces the first.
     */
    private final Map<Integer, Pair<String, Optional<String>>> events = new HashMap<>();
    private final Map<Integer, Pair<String, Optional<String>>> errors = new HashMap<>();
    /**
     * At most one menu per role; a second setUserRoleMenu for a role replaces the earlier menu.
     */
    private final Map<UserRole, MenuContainer<Pair<VariableEntity, String>, VariableEntityReference>> roleMenus = new EnumMap<>(UserRole.class);
    /**
     * The wrapper is private so only addLastEvent can append, while readers get the read-only
     * property over the same list.
     */
    private final ReadOnlyListWrapper<Pair<Instant, Event>> lastEvents = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    /**
     * Starts empty; setFeatures adds to it, so repeated calls accumulate profiles rather than
     * replace them.
     */
    private final Set<Profile> profiles = EnumSet.noneOf(Profile.class);
    private MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference> processDataMenu;
    private String name;
    private String family;
    /**
     * Defaults of "" and LocalDate.MIN keep these getters from returning null before setDocument
     * runs, and setDocument rejects nulls.
     */
    private String documentVersion = "";
    private LocalDate releaseDate = LocalDate.MIN;
    private String copyright = "";
    private boolean isBlockParameter;
    private boolean isDataStorage;
    private boolean isSioMode;
    /**
     * Null means unknown; getBaudrate wraps it in an Optional, and minCycleTime stays 0 until
     * setPhysicalLayer.
     */
    private Baudrate baudrate;
    private int minCycleTime;

    public DeviceEntity(Version protocolVersion, VendorEntity vendorEntity, int deviceId) {
        this.protocolVersion = Objects.requireNonNull(protocolVersion);
        this.vendorEntity = Objects.requireNonNull(vendorEntity);
        this.deviceId = deviceId;
    }

    /* set by the IODD reader */

    public void setDocument(String version, LocalDate releaseDate, String copyright) {
        this.documentVersion = Objects.requireNonNull(version);
        this.releaseDate = Objects.requireNonNull(releaseDate);
        this.copyright = Objects.requireNonNull(copyright);
    }

    /**
     * Either name may be null; the getters then return an empty Optional.
     */
    public void setNames(String name, String family) {
        this.name = name;
        this.family = family;
    }

    /**
     * The two flags are overwritten, but profiles are added to those already held; a null
     * collection or a null element throws NullPointerException.
     */
    public void setFeatures(boolean isBlockParameter, boolean isDataStorage, Collection<Profile> profiles) {
        this.isBlockParameter = isBlockParameter;
        this.isDataStorage = isDataStorage;
        this.profiles.addAll(profiles);
    }

    /**
     * @param baudrate     the rate, or null when unknown.
     * @param minCycleTime the minimum cycle time in µs.
     */
    public void setPhysicalLayer(Baudrate baudrate, int minCycleTime, boolean isSioMode) {
        this.baudrate = baudrate;
        this.minCycleTime = minCycleTime;
        this.isSioMode = isSioMode;
    }

    /**
     * Each adder rejects null and keeps duplicates in the order added.
     */
    public void addVariant(VariantEntity variant) {
        variants.add(Objects.requireNonNull(variant));
    }

    public void addVariable(VariableEntity variable) {
        variables.add(Objects.requireNonNull(variable));
    }

    public void addProcessData(ProcessDataEntity entity) {
        processData.add(Objects.requireNonNull(entity));
    }

    /**
     * The name is required; a null description becomes Optional.empty().
     */
    public void addEvent(int code, String name, String description) {
        events.put(code, new Pair<>(Objects.requireNonNull(name), Optional.ofNullable(description)));
    }

    /**
     * @param code the ISDU error code: ErrorCode in the high byte, AdditionalCode in the low byte.
     */
    public void addError(int code, String name, String description) {
        errors.put(code, new Pair<>(Objects.requireNonNull(name), Optional.ofNullable(description)));
    }

    /**
     * Unlike setUserRoleMenu, this accepts null, after which getProcessDataMenu returns empty.
     */
    public void setProcessDataMenu(MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference> menu) {
        this.processDataMenu = menu;
    }

    public void setUserRoleMenu(UserRole role, MenuContainer<Pair<VariableEntity, String>, VariableEntityReference> menu) {
        roleMenus.put(Objects.requireNonNull(role), Objects.requireNonNull(menu));
    }

    /* read by the panels */

    public Version getProtocolVersion() {
        return protocolVersion;
    }

    public VendorEntity getVendorEntity() {
        return vendorEntity;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<String> getFamily() {
        return Optional.ofNullable(family);
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isBlockParameter() {
        return isBlockParameter;
    }

    public boolean isDataStorage() {
        return isDataStorage;
    }

    public boolean isSioMode() {
        return isSioMode;
    }

    public Optional<Baudrate> getBaudrate() {
        return Optional.ofNullable(baudrate);
    }

    public int getMinCycleTime() {
        return minCycleTime;
    }

    /**
     * @return true for a declared profile, or a function class included in a declared profile.
     */
    public boolean isSupportProfile(Profile profile) {
        // A profile counts as supported either when it was declared or when some declared profile
        // reports it through isSupportFunctionalClass, so an undeclared one can still return true.
        return profiles.contains(profile) || profiles.stream().anyMatch(it -> it.isSupportFunctionalClass(profile));
    }

    /**
     * An unmodifiable view: callers cannot change it, yet it shows variables added later.
     */
    public List<VariableEntity> getVariables() {
        return Collections.unmodifiableList(variables);
    }

    public List<ProcessDataEntity> getProcessData() {
        return Collections.unmodifiableList(processData);
    }

    /**
     * An unknown code yields an empty Optional rather than null.
     */
    public Optional<Pair<String, Optional<String>>> lookupEvent(int code) {
        return Optional.ofNullable(events.get(code));
    }

    public Optional<Pair<String, Optional<String>>> lookupError(int code) {
        return Optional.ofNullable(errors.get(code));
    }

    public Optional<MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference>> getProcessDataMenu() {
        return Optional.ofNullable(processDataMenu);
    }

    public Optional<MenuContainer<Pair<VariableEntity, String>, VariableEntityReference>> getUserRoleMenu(UserRole role) {
        return Optional.ofNullable(roleMenus.get(role));
    }

    /**
     * JavaFX list listeners, including a binding from createDeviceLastEventBinding, run
     * synchronously in the calling thread.
     */
    public void addLastEvent(Pair<Instant, Event> event) {
        lastEvents.add(Objects.requireNonNull(event));
    }

    public ReadOnlyListProperty<Pair<Instant, Event>> lastEventsProperty() {
        return lastEvents.getReadOnlyProperty();
    }

    @Override
    public Iterator<VariantEntity> iterator() {
        // Wrapping first makes remove() on the iterator throw UnsupportedOperationException.
        return Collections.unmodifiableList(variants).iterator();
    }

    /**
     * What the device panel reads from its device entity; everything but {@link #getDeviceEntity()}
     * is a default.
     */
    public interface Mixin {

        /**
         * The only abstract method; every default below reaches the data through it.
         */
        DeviceEntity getDeviceEntity();

        /**
         * @return true when vendor id and device id equal those of the connected device.
         */
        default boolean isDeviceCorrespondTo(DataChannel.DeviceInfo info) {
            // Compares only the vendor id and the device id as ints.
            return info.getVendorId() == getVendorId() && info.getDeviceId() == getDeviceId();
        }

        default Collection<ProcessDataEntity> getDeviceProcessDataEntities(ProcessDataEntity.Type type) {
            // Builds a new list on every call, in the order the process data was added.
            return getDeviceEntity().getProcessData().stream().filter(it -> it.getType() == type).collect(Collectors.toList());
        }

        /**
         * The first variable added with that index, or empty when none has it.
         */
        default Optional<VariableEntity> getAnyDeviceVariableEntity(int isduIndex) {
            return getDeviceVariableEntities(isduIndex).stream().findFirst();
        }

        default Collection<VariableEntity> getDeviceVariableEntities(int isduIndex) {
            return getDeviceEntity().getVariables().stream().filter(it -> it.getIsduIndex() == isduIndex).collect(Collectors.toList());
        }

        default Collection<VariableEntity> getDeviceVariableEntities(VariableEntity.Attributes attributes) {
            return getDeviceEntity().getVariables().stream().filter(it -> it.hasAttributes(attributes)).collect(Collectors.toList());
        }

        default Collection<Integer> getDeviceIsduIndexes(VariableEntity.Attributes attributes) {
            // distinct keeps the first occurrence in order, so variables at indexes 16, 16 and 24
            // give [16, 24].
            return getDeviceVariableEntities(attributes).stream().map(VariableEntity::getIsduIndex).distinct().collect(Collectors.toList());
        }

        default String getDeviceCopyright() {
            return getDeviceEntity().getCopyright();
        }

        default String getDeviceVersion() {
            return getDeviceEntity().getDocumentVersion();
        }

        default LocalDate getDeviceReleaseDate() {
            return getDeviceEntity().getReleaseDate();
        }

        default VendorEntity getVendorEntity() {
            return getDeviceEntity().getVendorEntity();
        }

        default Optional<Path> getVendorLogoPath() {
            return getVendorEntity().getLogoPath();
        }

        default Optional<String> getVendorName() {
            return getVendorEntity().getName();
        }

        default Optional<String> getVendorUrl() {
            return getVendorEntity().getUrl();
        }

        default int getVendorId() {
            return getVendorEntity().getId();
        }

        default Optional<String> getVendorDescription() {
            return getVendorEntity().getDescription();
        }

        default int getDeviceId() {
            return getDeviceEntity().getDeviceId();
        }

        default Optional<String> getDeviceFamily() {
            return getDeviceEntity().getFamily();
        }

        default Optional<String> getDeviceName() {
            return getDeviceEntity().getName();
        }

        default boolean isDeviceSupportSioMode() {
            return getDeviceEntity().isSioMode();
        }

        default Optional<Baudrate> getDeviceBaudrate() {
            return getDeviceEntity().getBaudrate();
        }

        default int getDeviceMinCycleTime() {
            return getDeviceEntity().getMinCycleTime();
        }

        default Optional<VariantEntity> getDeviceVariantEntity(String productId) {
            // A linear scan in variant order; the first exact, case-sensitive id match wins, and a
            // null productId finds nothing because equals(null) is false.
            for (VariantEntity variant : getDeviceEntity()) {
                if (variant.getId().equals(productId)) {
                    return Optional.of(variant);
                }
            }
            return Optional.empty();
        }

        default boolean isDeviceSupportProfile(Profile profile) {
            return getDeviceEntity().isSupportProfile(profile);
        }

        default boolean isDeviceSupportBlobTransferProfile() {
            return isDeviceSupportProfile(Profile.BLOB_TRANSFER);
        }

        default boolean isDeviceSupportFirmwareUpdateProfile() {
            return isDeviceSupportProfile(Profile.FIRMWARE_UPDATE);
        }

        default boolean isDeviceSupportBlockParameter() {
            return getDeviceEntity().isBlockParameter();
        }

        default boolean isDeviceSupportDataStorage() {
            return getDeviceEntity().isDataStorage();
        }

        default Optional<Pair<String, Optional<String>>> lookupDeviceEventMetadata(int eventCode) {
            return getDeviceEntity().lookupEvent(eventCode);
        }

        default Optional<Pair<String, Optional<String>>> lookupDeviceIsduErrorMetadata(int errorCode) {
            return getDeviceEntity().lookupError(errorCode);
        }

        /**
         * @return the most recently added event, or null when there is none.
         */
        default ObservableValue<Pair<Instant, Event>> createDeviceLastEventBinding() {
            // The property is fetched once and used both as the source and as the dependency, so
            // the binding is recomputed on each list change.
            final ReadOnlyListProperty<Pair<Instant, Event>> list = deviceLastEventsProperty();
            // An empty list gives null; after adding e1 and then e2 the value is e2.
            return Bindings.createObjectBinding(() -> list.isEmpty() ? null : list.get(list.size() - 1), list);
        }

        default ReadOnlyListProperty<Pair<Instant, Event>> deviceLastEventsProperty() {
            return getDeviceEntity().lastEventsProperty();
        }

        default Optional<MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference>> getDeviceProcessDataMenu() {
            return getDeviceEntity().getProcessDataMenu();
        }

        default Optional<MenuContainer<Pair<VariableEntity, String>, VariableEntityReference>> getDeviceUserRoleMenu(UserRole role) {
            return getDeviceEntity().getUserRoleMenu(role);
        }

        /**
         * @return the references of the role's whole menu (conditions ignored) for which the visitor
         *         gives true.
         */
        default Collection<VariableEntityReference> collectDeviceVariableEntityReferences(UserRole role,
                VariableEntityReference.Visitor<Boolean> visitor) {
            // A role without a menu yields an empty list rather than an error.
            return getDeviceUserRoleMenu(role)
                .map(menu -> (Collection<VariableEntityReference>) menu.collectLeafs(ref -> ref.accept(visitor), false))
                .orElse(Collections.emptyList());
        }
    }
}
