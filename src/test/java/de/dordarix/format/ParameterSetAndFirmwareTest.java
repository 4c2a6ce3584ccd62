package de.dordarix.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.FirmwareEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.domain.format.OctetsFormatter;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.format.parameters.DeviceParameters;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import javax.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterSetAndFirmwareTest {

    @TempDir
    Path dir;

    @Test
    void parameterSetIsWrittenAndReadBackIntoLocalSlots() throws Exception {
        final DeviceEntity.Mixin device = IoddReaderTest.load(IoddReaderTest.IODD11);
        final VariableEntity config = device.getAnyDeviceVariableEntity(65).get();
        config.getValueSlot().setBytes(new byte[] { 1, 5, 1 });

        // Saved as the main window does, then changed in the file.
        final DeviceParameters saved = new DeviceParameters(device.getDeviceId(), device.getVendorId());
        final OctetsFormatter formatter = new OctetsFormatter();
        device.getDeviceVariableEntities(VariableEntity.Attributes.READWRITEABLE)
            .forEach(var -> saved.add(var.getId(), formatter.convert(var.getBytes())));
        saved.add("V_Configuration", "02 07 01");
        final File file = dir.resolve("set.xml").toFile();
        JAXBContext.newInstance(DeviceParameters.class).createMarshaller().marshal(saved, file);
        final DeviceParameters profile = (DeviceParameters) JAXBContext.newInstance(DeviceParameters.class)
            .createUnmarshaller().unmarshal(file);
        assertTrue(profile.match(device.getDeviceEntity()));
        assertFalse(new DeviceParameters(257, 1).match(device.getDeviceEntity()));

        // Read back into the local slots whose subitem differs, as the device panel's loadProfile does.
        final Collection<VariableEntityReference> refs = device.collectDeviceVariableEntityReferences(
            DeviceEntity.UserRole.SPECIALIST, VariableEntityReference.Visitor.from(VariableEntityReference::isLocalSlotEmpty, false));
        final RecordItem remote = (RecordItem) config.getDataItem();
        final RecordItem item = remote.takeCopy();
        item.setBytes(formatter.reconvert(profile.getValue(config.getId()).get()));
        final List<VariableEntityReference> configRefs = refs.stream().filter(it -> it.getVariableRoot() == config)
            .collect(Collectors.toList());
        for (VariableEntityReference ref : configRefs) {
            final ValueSlot slot = ref.getLocalSlot().get();
            if (!java.util.Arrays.equals(remote.getSubitem(slot.getSubindex()).get().getBytes(),
                item.getSubitem(slot.getSubindex()).get().getBytes())) {
                slot.setBytes(item.getSubitem(slot.getSubindex()).get().getBytes());
            }
        }
        assertEquals(List.of("Fast", "", "7"), configRefs.stream().map(it -> it.getLocalSlot().get().getValue())
            .collect(Collectors.toList()));
        assertArrayEquals(new byte[] { 1, 5, 1 }, config.getBytes());
        assertEquals(List.of("Off", "Standard", "Fast"), configRefs.get(0).getSingleValueTexts());
        configRefs.get(0).getLocalSlot().get().setValue("Standard");
        configRefs.get(0).getLocalSlot().get().setValue("Fast");

        // The modified local slots compose into one write of the record.
        final RecordItem write = remote.takeCopy();
        configRefs.stream().filter(VariableEntityReference::isLocalSlotNotEmpty)
            .forEach(ref -> write.setBytes(ref.getVariableIsduSubindex(), ref.getLocalSlot().get().getBytes()));
        assertArrayEquals(new byte[] { 2, 7, 1 }, write.getCompositeBytes());
    }

    @Test
    void firmwareFileIsReadAndMatched() throws IOException {
        final FirmwareEntity firmware = IolfwReader.read(Path.of("stubs/data/ExampleSensorWorks-DX-S100-V2.0.0.iolfw")).getKey();
        assertEquals(1234, firmware.getVendorId());
        assertTrue(firmware.isPasswordRequired());
        assertTrue(new String(firmware.getImage(), StandardCharsets.UTF_8).startsWith("V2.0.0\n"));
        assertEquals(IoddReaderTest.load(IoddReaderTest.IODD11).getVendorEntity(), firmware.getVendorEntity());

        final DataChannel.DeviceInfo info = new DataChannel.DeviceInfo(Version.V11, 1234, 257);
        assertFalse(firmware.isCorrespondTo(info));
        info.setHardwareIdKey("DX-S100-HW1");
        assertTrue(firmware.isCorrespondTo(info));
        info.setHardwareIdKey("DX-S100-HW2");
        assertFalse(firmware.isCorrespondTo(info));

        final Path bad = Files.writeString(dir.resolve("bad.iolfw"), "IOLFW 1.0\nvendorId=1234\n\nimage");
        assertEquals("i18n|format.iolfw.invalid|bad.iolfw", assertThrows(IOException.class, () -> IolfwReader.read(bad)).getMessage());
    }
}
