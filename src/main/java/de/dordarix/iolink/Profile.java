package de.dordarix.iolink;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The profile describe the capability of an {@link Device}. There are two groups - The
 * <b>Device Profiles</b> and the <b>Function Classes</b>.
 *
 * <ul>
 *     <li><b>>Device Profiles</b><br>
 *         An {@link Device} supports one device profile if it defines a Function Class as mandatory.
 *     </li>
 *     <li><b>>Function Classes</b><br>
 *         Define a set of parameter reading or write services and these services are supported by
 *         an {@link Device}.
 *     </li>
 * </ul>
 */
@SuppressWarnings("java:S1192")
public enum Profile implements Iterable<Profile> {
    /**
     * <i>Identification Function Class (ID_FC)</i>.
     *
     * The identification function class has been developed for organizing the
     * device configuration. It contains manufacturer and operator specific information
     * and supports automation concepts.
     */
    IDENTIFICATION_FUNCTION_CLASS(0x8000),
    /**
     * <i>BDC Function Class (BDC_FC)</i>.
     *
     * The binary data channel (BDC) function class defines a generic way to exchange binary
     * coded data via a standardized interface that allows to set up a specific, IODD based protocol.
     */
    BDC_FUNCTION_CLASS(0x8001),
    /**
     * <i>PDV Function Class (PDV_FC)</i>.
     *
     * The process data variable (PDV) function class concept differentiates
     * between 2 kinds of data:
     *
     * <ul>
     *     <li>fixed process data as part of the cyclic process data</li>
     *     <li>variables process data that can be transferred via the ISDU channel</li>
     * </ul>
     */
    PDV_FUNCTION_CLASS(0x8002),
    /**
     * <i>Diagnosis Function Class (DI_FC)</i>.
     *
     * The Diagnosis function class "Diagnosis" (DI_FC) concept differentiates
     * between 2 kinds of diagnosis information:
     * <ul>
     *     <li>one bit transferred as part of the cyclic process data (indicates group diagnosis information)</li>
     *     <li>detailed diagnosis information (variable list) that can be transferred via the ISDU channel</li>
     * </ul>
     */
    DIAGNOSIS_FUNCTION_CLASS(0x8003),
    /**
     * <i>Teach-in Function Class (TI_FC)</i>.
     *
     * The IO-Link teach-in facility is used to configure selected parameters throught defined
     * events (teach-in) on the device.
     */
    TEACHIN_FUNCTION_CLASS(0x8004),
    /**
     * <i>Switch Function Class (SW_FC)</i>.
     *
     * Teaches in simple switch points for switching events.
     */
    SWITCH_FUNCTION_CLASS(0x800C),
    /**
     * <i>Extended Identification Function Class (EID_FC)</i>.
     */
    EXT_IDENTIFICATION_FUNCTION_CLASS(0x8100),

    /**
     * <i>Profile "Identification and Diagnosis".</i>
     *
     * This profile has only mandatory Function Classes.
     */
    IDENTIFICATION_AND_DIAGNOSIS(0x4000,
            IDENTIFICATION_FUNCTION_CLASS, PDV_FUNCTION_CLASS, DIAGNOSIS_FUNCTION_CLASS, EXT_IDENTIFICATION_FUNCTION_CLASS),
    /**
     * <i>Device Profile "Smart Sensor" (SMI).</i>
     *
     * This Device Profile allows SMI by using a standard set of
     * ISDU requests for identification, process data description,
     * observation and diagnosis information.
     */
    SMART_SENSOR(0x0001, IDENTIFICATION_FUNCTION_CLASS),

    /**
     * <i>Profile "Blob Transfer".</i>
     *
     * Enables the transfer of large chunks of binary data (Binary Large OBjects).
     */
    BLOB_TRANSFER(0x0030),

    /**
     * <i>Profile "Firmware Update".</i>
     */
    FIRMWARE_UPDATE(0x0031);

    /**
     * The value alone decides the group: below 0x4000 a Device Profile, 0x4000 up to 0x7FFF a
     * Common Application Profile, 0x8000 up to 0xBFFF a Function Class. Moving a constant across a
     * boundary changes what the is-methods report.
     */
    private final int value;
    /**
     * Holds only Function Classes. It is empty for every Function Class and for profiles declared
     * without included classes.
     */
    private final Set<Profile> includedClasses;

    /**
     * Return the Profile instance depending on the {@code value}.
     *
     * @param value The value for the Profile
     * @return      An optional profile instance
     */
    public static Optional<Profile> forValue(int value) {
        // This is a linear scan over all constants. Values are unique, so at most one constant
        // matches, and an unknown value gives an empty Optional.
        return Arrays.stream(values()).filter(it -> it.value == value).findFirst();
    }

    /**
     * Function Classes are declared first so that the profiles after them can list them here. The
     * asserts only run when assertions are enabled, so an out-of-range value or a
     * non-Function-Class argument is otherwise accepted silently.
     */
    Profile(int value, Profile... includedClasses) {
        assert value > 0 && value < 0xC000;
        for (var cls : includedClasses) {
            assert cls.isFunctionClass();
        }

        // With no arguments the set is the shared immutable empty set. Otherwise duplicates
        // collapse, and iteration order follows the HashSet, not the order of the arguments.
        this.includedClasses = (includedClasses.length == 0) ? Collections.emptySet() : new HashSet<>(Arrays.asList(includedClasses));
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public Iterator<Profile> iterator() {
        // Yields the included Function Classes, so a Function Class iterates over nothing, not
        // over itself.
        return includedClasses.iterator();
    }

    /**
     * Return whether this {@link Profile} is a <b>Smart Sensor Device Profile</b> or not.
     *
     * @return  {@code true} if it is <b>Smart Sensor Device Profile</b>, {@code false} otherwise
     */
    public boolean isSmartSensor() {
        return Objects.equals(this, SMART_SENSOR);
    }

    /**
     * Returns whether this {@link Profile} is a <b>Blob Transfer Profile</b> or not.
     *
     * @return  {@code true} if it is <b>Blob Transfer Profile</b>, {@code false} otherwise
     */
    public boolean isBlobTransfer() {
        return Objects.equals(this, BLOB_TRANSFER);
    }

    /**
     * Returns whether this {@link Profile} is a <b>Firmware Update Profile</b> or not.
     *
     * @return  {@code true} if it is <b>Firmware Update Profile</b>, {@code false} otherwise
     */
    public boolean isFirmwareUpdate() {
        return Objects.equals(this, FIRMWARE_UPDATE);
    }

    /**
     * Returns whether this {@link Profile} is a <b>Device Profile</b> or not.
     *
     * @return {@code true} if it is <b>Device Profile</b>,
     *         {@code false} otherwise
     */
    public boolean isDeviceProfile() {
        // The lower bound is only guarded by the constructor assert. SMART_SENSOR (0x0001),
        // BLOB_TRANSFER (0x0030) and FIRMWARE_UPDATE (0x0031) fall in this range.
        return value < 0x4000;
    }

    /**
     * Returns whether this {@link Profile} is a <b>Common Application Profile</b> or not.
     *
     * @return  {@code true} if it is <b>Common Application Profile</b>,
     *          {@code false} otherwise
     */
    public boolean isCommonApplicationProfile() {
        // Of the declared constants, only IDENTIFICATION_AND_DIAGNOSIS (0x4000) falls in this
        // range.
        return value >= 0x4000 && value < 0x8000;
    }

    /**
     * Returns whether this {@link Profile} is a <b>Function Class</b> or not.
     *
     * Note: This type of {@link Profile} has no included Function Classes.
     *
     * @return {@code true} if it is <b>Function Class</b>,
     *         {@code false} otherwise
     */
    public boolean isFunctionClass() {
        // The upper bound matches the constructor assert, so no declared constant reaches 0xC000
        // or above.
        return value >= 0x8000 && value < 0xC000;
    }


    /**
     * Returns whether this {@link Profile} is contains Function Classes or not.
     *
     * @return {@code true} if this {@link Profile} includes Function Classes,
     *         {@code false} otherwise
     */
    public boolean hasAnyFunctionClasses() {
        // A Function Class counts as having one, namely itself, even though its included set is
        // empty.
        return isFunctionClass() || !includedClasses.isEmpty();
    }

    /**
     * Returns whether this {@link Profile} supports the Function Class by the
     * different {@link Profile} or not.
     *
     * @param profile The target Profile for check
     * @return {@code true} if contains functional class by the different {@link Profile},
     *         {@code false} otherwise
     */
    public boolean isSupportFunctionalClass(Profile profile) {
        // A null argument throws a NullPointerException here. Asking about anything that is not a
        // Function Class is always false.
        if (!profile.isFunctionClass()) {
            return false;
        }

        // A Function Class supports only itself; TEACHIN_FUNCTION_CLASS asked about
        // SWITCH_FUNCTION_CLASS gives false.
        if (this.isFunctionClass()) {
            return Objects.equals(this.value, profile.value);
        }

        // Other profiles check their own included set. For example, SMART_SENSOR supports
        // IDENTIFICATION_FUNCTION_CLASS but not PDV_FUNCTION_CLASS. Values are unique, so matching
        // by value gives the same result as matching by identity.
        return this.includedClasses.stream().anyMatch(it -> Objects.equals(profile.value, it.getValue()));
    }
}
