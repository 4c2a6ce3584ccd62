package de.dordarix.format;

import de.dordarix.domain.FirmwareEntity;
import de.dordarix.domain.VendorEntity;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import javafx.util.Pair;

/**
 * Reads a firmware file (.iolfw) into a {@link FirmwareEntity}. The file is a UTF-8 header and the
 * image:
 * <pre>
 * IOLFW 1.0
 * vendorId=1234
 * vendorName=Example Sensor Works
 * passwordRequired=true
 * hardwareIdKeys=DX-S100-HW1,DX-S100-HW2
 *
 * &lt;image bytes up to the end of the file&gt;
 * </pre>
 * The first line is the magic "IOLFW 1.0"; then java.util.Properties lines up to the first empty
 * line (LF line ends). vendorId, hardwareIdKeys (comma separated) and a non-empty image are
 * required; vendorName and passwordRequired (default false) are optional. Other keys become
 * warnings.
 */
public final class IolfwReader {

    private static final String MAGIC = "IOLFW 1.0\n";
    private static final Set<String> KEYS = Set.of("vendorId", "vendorName", "passwordRequired", "hardwareIdKeys");

    private IolfwReader() {
    }

    /**
     * @throws IOException "i18n|format.iolfw.invalid|name" for a file not in this format, or a read
     *                     error.
     */
    public static Pair<FirmwareEntity, String[]> read(Path iolfw) throws IOException {
        final byte[] bytes = Files.readAllBytes(iolfw);
        final String invalid = String.format("i18n|format.iolfw.invalid|%s", iolfw.getFileName());
        final String text = new String(bytes, StandardCharsets.ISO_8859_1);
        final int end = text.indexOf("\n\n");
        if (!text.startsWith(MAGIC) || end < 0) {
            throw new IOException(invalid);
        }
        final Properties header = new Properties();
        header.load(new StringReader(new String(bytes, MAGIC.length(), end - MAGIC.length(), StandardCharsets.UTF_8)));
        final byte[] image = Arrays.copyOfRange(bytes, end + 2, bytes.length);
        final List<String> keys = new ArrayList<>();
        for (String key : header.getProperty("hardwareIdKeys", "").split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        final int vendorId;
        try {
            vendorId = Integer.parseInt(header.getProperty("vendorId", "").trim());
        } catch (NumberFormatException e) {
            throw new IOException(invalid, e);
        }
        if (keys.isEmpty() || image.length == 0) {
            throw new IOException(invalid);
        }
        final String[] warnings = header.stringPropertyNames().stream().filter(it -> !KEYS.contains(it)).sorted()
            .map(it -> "Unknown firmware file key " + it).toArray(String[]::new);
        return new Pair<>(new FirmwareEntity(new VendorEntity(vendorId, header.getProperty("vendorName"), null, null, null),
            Boolean.parseBoolean(header.getProperty("passwordRequired", "false").trim()), keys, image), warnings);
    }
}
