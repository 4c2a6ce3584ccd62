/*
 * Reads the sample firmware file and checks its vendor, password flag, image and vendor entity
 * against the sample IODD. It then matches the firmware against device infos with different
 * hardware id keys, and checks that a file with too little content is refused.
 */
package de.dordarix.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dordarix.domain.FirmwareEntity;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IolfwReaderTest {

    @TempDir
    Path dir;

    @Test
    void firmwareFileIsReadAndMatched() throws IOException {
        final FirmwareEntity firmware = IolfwReader.read(Path.of("stubs/data/ExampleSensorWorks-DX-S100-V2.0.0.iolfw")).getKey();
        assertEquals(1234, firmware.getVendorId());
        assertTrue(firmware.isPasswordRequired());
        // The image bytes begin with the version line.
        assertTrue(new String(firmware.getImage(), StandardCharsets.UTF_8).startsWith("V2.0.0\n"));
        assertEquals(IoddReaderTest.load(IoddReaderTest.IODD11).getVendorEntity(), firmware.getVendorEntity());

        final DataChannel.DeviceInfo info = new DataChannel.DeviceInfo(Version.V11, 1234, 257);
        // Without a hardware id key, the firmware does not match even the right vendor and device;
        // of the two keys tried, only HW1 matches.
        assertFalse(firmware.isCorrespondTo(info));
        info.setHardwareIdKey("DX-S100-HW1");
        assertTrue(firmware.isCorrespondTo(info));
        info.setHardwareIdKey("DX-S100-HW2");
        assertFalse(firmware.isCorrespondTo(info));

        // A file with only a header and a vendor id before the image is refused, with the file
        // name in the message.
        final Path bad = Files.writeString(dir.resolve("bad.iolfw"), "IOLFW 1.0\nvendorId=1234\n\nimage");
        assertEquals("i18n|format.iolfw.invalid|bad.iolfw", assertThrows(IOException.class, () -> IolfwReader.read(bad)).getMessage());
    }
}
