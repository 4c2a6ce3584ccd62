/*
 * Reads the sample IODD files and a small IODD written at run time, and checks what the reader
 * builds from them. The checks cover device identity and features, variants with their wiring,
 * role menus with their filters and conditions, process data and diagnosis entries, and standard
 * definitions pulled in by reference. They also check that files which are no IODD are refused.
 * load is shared with the firmware test: it demands an empty message list and hands back a
 * DeviceEntity.Mixin, so the assertions run through the mixin's default methods on the parsed
 * entity.
 */
package de.dordarix.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.ProcessDataEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.VariantEntity;
import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.format.util.IoddChecker;
import de.dordarix.iodd11.std.DiagnosisEventDatatype;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduIndex;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.util.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoddReaderTest {

    static final Path IODD11 = Path.of("stubs/data/ExampleSensorWorks-DX-S100-20260101-IODD1.1.xml");
    static final Path IODD101 = Path.of("stubs/data/ExampleSensorWorks-DX-L10-20260101-IODD1.0.1.xml");

    /**
     * Fails if the reader reported any message, then adapts the parsed entity to the mixin through
     * a method reference to the pair's key.
     */
    static DeviceEntity.Mixin load(Path path) throws IOException {
        final var result = IoddReader.read(path);
        assertArrayEquals(new String[0], result.getValue());
        return result::getKey;
    }

    @Test
    void readsIdentityAndFeatures() throws IOException {
        final DeviceEntity.Mixin device = load(IODD11);
        assertFalse(device.getDeviceEntity().getProtocolVersion().isLegacy());
        assertEquals(1234, device.getVendorId());
        assertEquals(Optional.of("Example Sensor Works"), device.getVendorName());
        assertEquals(Optional.of(Path.of("ExampleSensorWorks-logo.png")), device.getVendorLogoPath());
        assertEquals(257, device.getDeviceId());
        assertEquals(Optional.of("DX-Sample 100"), device.getDeviceName());
        assertEquals("V1.0.0", device.getDeviceVersion());
        assertEquals(LocalDate.of(2026, 1, 1), device.getDeviceReleaseDate());
        assertEquals(2300, device.getDeviceMinCycleTime());
        assertEquals(Optional.of(DeviceEntity.Baudrate.COM2), device.getDeviceBaudrate());
        assertTrue(device.isDeviceSupportBlobTransferProfile() && device.isDeviceSupportFirmwareUpdateProfile());
        assertTrue(device.isDeviceSupportProfile(Profile.DIAGNOSIS_FUNCTION_CLASS));
        assertTrue(device.isDeviceSupportBlockParameter() && device.isDeviceSupportDataStorage() && device.isDeviceSupportSioMode());
        // A different device id, 258 instead of 257, no longer corresponds.
        assertTrue(device.isDeviceCorrespondTo(new DataChannel.DeviceInfo(Version.V11, 1234, 257)));
        assertFalse(device.isDeviceCorrespondTo(new DataChannel.DeviceInfo(Version.V11, 1234, 258)));
        // The expected order is the one the indexes come back in, not numeric order.
        assertEquals(List.of(24, 64, 65, 50), device.getDeviceIsduIndexes(VariableEntity.Attributes.READWRITEABLE));
        assertEquals(List.of(36, 37, 66), device.getDeviceIsduIndexes(VariableEntity.Attributes.DYNAMIC));
        assertTrue(device.getAnyDeviceVariableEntity(IsduIndex.FWUPD_PASSWORD.getValue()).isPresent());
        assertTrue(device.getAnyDeviceVariableEntity(IsduIndex.BLOB_ID.getValue()).get().hasNumericDatatype());
    }

    @Test
    void readsVariantsAndConnections() throws IOException {
        final DeviceEntity.Mixin device = load(IODD11);
        final List<VariantEntity> variants = new ArrayList<>();
        device.getDeviceEntity().forEach(variants::add);
        assertEquals(List.of("DX-S100", "DX-S100-C"), variants.stream().map(VariantEntity::getId).collect(Collectors.toList()));
        // The first variant has an M12 connector; the cable variant's wires are checked in
        // iteration order.
        assertEquals(VariantEntity.Connection.Type.M12, variants.get(0).getConnection().get().getType());
        final VariantEntity.Connection cable = device.getDeviceVariantEntity("DX-S100-C").get().getConnection().get();
        assertEquals(VariantEntity.Connection.Type.CABLE, cable.getType());
        final List<VariantEntity.Wire> wires = new ArrayList<>();
        cable.forEach(wires::add);
        assertEquals(List.of(VariantEntity.Wire.Function.L_PLUS, VariantEntity.Wire.Function.NC, VariantEntity.Wire.Function.L_MINUS,
            VariantEntity.Wire.Function.C_Q), wires.stream().map(VariantEntity.Wire::getFunction).collect(Collectors.toList()));
        assertEquals("#0000FF", wires.get(2).getColor().getValue());
        assertEquals(Optional.of("Switching output / IO-Link"), wires.get(3).getDescription());
        // An unknown variant id gives an empty Optional rather than an exception.
        assertTrue(device.getDeviceVariantEntity("DX-OTHER").isEmpty());
    }

    @Test
    void roleMenusFollowRestrictionsButtonsAndConditions() throws IOException {
        final DeviceEntity.Mixin device = load(IODD11);
        final var observer = device.getDeviceUserRoleMenu(DeviceEntity.UserRole.OBSERVER).get();
        // The observer menu holds no writable leaf for index 64.
        assertTrue(observer.collectLeafs(VariableEntityReference.when(VariableEntityReference::isWritable)).stream()
            .noneMatch(it -> it.getVariableIsduIndex() == 64));
        final var specialist = device.getDeviceUserRoleMenu(DeviceEntity.UserRole.SPECIALIST).get();
        // Top-level entries of the specialist menu by title, in menu order.
        assertEquals(List.of("Identification", "Parameter", "Observation", "Diagnosis"), specialist.getChildren().stream()
            .map(it -> it.getTitle().get()).collect(Collectors.toList()));
        // The button is collected without the "when" filter only.
        final List<VariableEntityReference> all = specialist.collectLeafs(it -> true, false);
        assertEquals(1, all.stream().filter(it -> it.getVariableIsduIndex() == 2).count());
        assertTrue(specialist.collectLeafs(VariableEntityReference.when(it -> true), false).stream()
            .noneMatch(it -> it.getVariableIsduIndex() == 2));

        // The "Fast mode" submenu (filter, subindex 2) shows only while Mode is 2.
        final VariableEntity config = device.getAnyDeviceVariableEntity(65).get();
        // The menu has one condition, and while the Mode sub-value is unset the conditional leaf
        // stays out.
        assertEquals(1, specialist.collectConditions().size());
        assertTrue(specialist.collectLeafs(it -> it.getVariableIsduIndex() == 65 && it.getVariableIsduSubindex() == 2).isEmpty());
        // Three bytes fill the record: 2 selects Fast mode, so the conditional leaf now appears,
        // and 5 and 1 fill the other two sub-values.
        config.getValueSlot().setBytes(new byte[] { 2, 5, 1 });
        assertEquals(1, specialist.collectLeafs(it -> it.getVariableIsduIndex() == 65 && it.getVariableIsduSubindex() == 2).size());
        // The first sub-value shows the name given to 2, the last one a boolean.
        assertEquals(List.of("Fast", "5", "true"), subValues(config));
        // The record as a whole shows its bytes as octets.
        assertEquals("02 05 01", config.getValue());
        assertFalse(config.isIrrelevantProperty().get());
        // Marking the record irrelevant carries over to its sub-entries.
        config.irrelevant();
        assertTrue(config.iterator().next().isIrrelevantProperty().get());
        // Besides the conditional reference, the maintenance view reaches two index-65 references.
        assertEquals(2, device.collectDeviceVariableEntityReferences(DeviceEntity.UserRole.MAINTENANCE,
            VariableEntityReference.Visitor.from(ref -> ref.getVariableIsduIndex() == 65, false)).stream()
            .filter(it -> it.getVariableIsduSubindex() != 2).count());
    }

    @Test
    void processDataSlotsAndDiagnosis() throws Exception {
        final DeviceEntity.Mixin device = load(IODD11);
        final ProcessDataEntity in = device.getDeviceProcessDataEntities(ProcessDataEntity.Type.IN).iterator().next();
        // 0xFF38 is -200 as a signed 16-bit value and 0x0007 is 7; the third reference has only a
        // local slot, so its remote value is empty.
        in.getValueSlot().setBytes(new byte[] { (byte) 0xFF, 0x38, 0x00, 0x07 });
        final List<ProcessDataEntityReference> refs = device.getDeviceProcessDataMenu().get().collectLeafs(it -> true);
        assertEquals(List.of("-200", "7", ""), refs.stream().map(it -> it.getRemoteSlot().getValue()).collect(Collectors.toList()));
        assertEquals(List.of(false, false, true), refs.stream().map(ProcessDataEntityReference::isLocalSlotExist).collect(Collectors.toList()));
        // Clearing the entity empties the remote values seen through the references.
        in.clear();
        assertEquals("", refs.get(0).getRemoteSlot().getValue());

        final VariableEntity status = device.getAnyDeviceVariableEntity(IsduIndex.DETAILED_STATUS.getValue()).get();
        // Twelve bytes of detailed status give four entries: the first, starting E4 18 02, is read
        // as a warning with code 0x1802, and the zero bytes give empty events.
        status.getValueSlot().setBytes(new byte[] { (byte) 0xE4, 0x18, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        final List<Event> events = new ArrayList<>();
        for (VariableEntity entry : status) {
            events.add(new DiagnosisEventDatatype().convert(entry.getBytes()));
        }
        assertEquals(4, events.size());
        assertEquals(Event.Type.WARNING, events.get(0).getType());
        assertEquals(0x1802, events.get(0).getCode());
        assertEquals(Event.EMPTY, events.get(1));
        // Event metadata pairs a name with an optional remedy; a code the file does not define
        // gives an empty result.
        assertEquals("Switch point high", device.lookupDeviceEventMetadata(0x1802).get().getKey());
        assertEquals(Optional.of("Clear source of heat"), device.lookupDeviceEventMetadata(0x4210).get().getValue());
        assertEquals("Access denied", device.lookupDeviceIsduErrorMetadata(0x8023).get().getKey());
        assertTrue(device.lookupDeviceEventMetadata(0x1803).isEmpty());
    }

    @Test
    void takesStandardVariablesEventsAndErrorTypes(@TempDir Path dir) throws IOException {
        // A minimal IODD 1.1 document that only refers to standard definitions, so everything
        // asserted below comes from the standard set.
        final Path iodd = Files.writeString(dir.resolve("std.xml"), String.join("\n",
            "<IODevice xmlns=\"http://www.io-link.com/IODD/2010/10\">",
            "<DocumentInfo version=\"V1.0\" releaseDate=\"2026-01-01\"/>",
            "<ProfileBody><DeviceIdentity vendorId=\"1\" deviceId=\"2\"/><DeviceFunction>",
            "<VariableCollection><StdVariableRef id=\"V_DeviceAccessLocks\"/></VariableCollection>",
            "<ErrorTypeCollection><StdErrorTypeRef additionalCode=\"18\"/></ErrorTypeCollection>",
            "<EventCollection><StdEventRef code=\"20480\"/></EventCollection>",
            "</DeviceFunction></ProfileBody></IODevice>"));
        final DeviceEntity.Mixin device = load(iodd);
        // The referenced standard variable lands at index 12 as a read-write variable.
        final VariableEntity locks = device.getAnyDeviceVariableEntity(12).get();
        assertTrue(locks.hasAttributes(VariableEntity.Attributes.READWRITEABLE));
        // 0x0005 has bits 0 and 2 set, which shows as true at the first and third of the four
        // sub-values.
        locks.getValueSlot().setBytes(new byte[] { 0, 0x05 });
        assertEquals(List.of("true", "false", "true", "false"), subValues(locks));
        // 20480 is 0x5000; its name and remedy come from the standard set.
        assertEquals(new Pair<>("Device hardware fault", Optional.of("Device exchange")), device.lookupDeviceEventMetadata(0x5000).get());
        // additionalCode 18 is 0x12 and is found under the full code 0x8012.
        assertEquals("Subindex not available", device.lookupDeviceIsduErrorMetadata(0x8012).get().getKey());
    }

    @Test
    void readsLegacyIoddAndRefusesOtherFiles() throws IOException {
        final DeviceEntity.Mixin device = load(IODD101);
        assertTrue(device.getDeviceEntity().getProtocolVersion().isLegacy());
        // extractProtocolVersion tells the versions apart and gives empty for XML that is no IODD
        // and for a missing file, without throwing.
        assertEquals(Optional.of(Version.V10), IoddChecker.extractProtocolVersion(IODD101));
        assertEquals(Optional.of(Version.V11), IoddChecker.extractProtocolVersion(IODD11));
        assertTrue(IoddChecker.extractProtocolVersion(Path.of("pom.xml")).isEmpty());
        assertTrue(IoddChecker.extractProtocolVersion(Path.of("missing.xml")).isEmpty());
        // read throws instead, with a message made of an i18n marker, a key and the file name,
        // separated by bars.
        final IOException e = assertThrows(IOException.class, () -> IoddReader.read(Path.of("pom.xml")));
        assertEquals("i18n|format.iodd.invalid|pom.xml", e.getMessage());
    }

    /**
     * Values of a record's sub-entries, in iteration order.
     */
    static List<String> subValues(VariableEntity variable) {
        final List<String> values = new ArrayList<>();
        variable.forEach(it -> values.add(it.getValue()));
        return values;
    }
}
