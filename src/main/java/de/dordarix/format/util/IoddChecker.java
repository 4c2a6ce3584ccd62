package de.dordarix.format.util;

import de.dordarix.iolink.Version;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Tells IODD files from other XML files.
 */
public final class IoddChecker {

    private IoddChecker() {
    }

    /**
     * @return the IO-Link version of an IODD: root element IODevice in the IODD 1.0.1 namespace
     *         (.../IODD/2009/11) gives V10, in the 1.1 namespace (.../IODD/2010/10) V11; empty for any
     *         other or unreadable file. Never throws.
     */
    public static Optional<Version> extractProtocolVersion(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            final XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            final XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    if (!"IODevice".equals(reader.getLocalName())) {
                        return Optional.empty();
                    }
                    final String ns = String.valueOf(reader.getNamespaceURI());
                    return ns.endsWith("/IODD/2010/10") ? Optional.of(Version.V11)
                        : ns.endsWith("/IODD/2009/11") ? Optional.of(Version.V10) : Optional.empty();
                }
            }
        } catch (Exception e) {
            return Optional.empty();
        }
        return Optional.empty();
    }
}
