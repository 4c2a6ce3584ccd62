/*
 * Holds a parameter set that JAXB maps to a DeviceParameters root element: deviceId and vendorId
 * attributes plus one Parameter element per variable. add keeps one entry per variable id,
 * getValue looks a value up, and match compares the two ids with a device's.
 */
package de.dordarix.format.parameters;

import de.dordarix.domain.DeviceEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A parameter set file: the device it belongs to and, per variable id, the variable's bytes as
 * octets text.
 */
@XmlRootElement(name = "DeviceParameters")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceParameters {

    /**
     * One variable's value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {

        /**
         * Key of the entry; add keeps at most one entry per id.
         */
        @XmlAttribute(name = "variableId", required = true)
        private String variableId;

        @XmlAttribute(name = "octets", required = true)
        private String octets;

        /**
         * No-argument constructor for JAXB to create entries while reading a file.
         */
        Entry() {
        }

        Entry(String variableId, String octets) {
            this.variableId = variableId;
            this.octets = octets;
        }
    }

    /**
     * Compared with the device's own id in match.
     */
    @XmlAttribute(name = "deviceId", required = true)
    private int deviceId;

    @XmlAttribute(name = "vendorId", required = true)
    private int vendorId;

    /**
     * The list starts empty, so a file with no Parameter elements gives an empty list and getValue
     * returns empty.
     */
    @XmlElement(name = "Parameter")
    private List<Entry> entries = new ArrayList<>();

    DeviceParameters() {
    }

    public DeviceParameters(int deviceId, int vendorId) {
        this.deviceId = deviceId;
        this.vendorId = vendorId;
    }

    /**
     * Any entry with the same id is removed first and the new one goes to the end. Adding "v1"
     * twice leaves one entry with the second octets. A null variableId fails with
     * NullPointerException. Returns this so calls can be chained.
     */
    public DeviceParameters add(String variableId, String octets) {
        entries.removeIf(it -> Objects.equals(it.variableId, variableId));
        entries.add(new Entry(Objects.requireNonNull(variableId), Objects.requireNonNull(octets)));
        return this;
    }

    /**
     * Returns the octets of the first entry with this id, or empty when none has it.
     */
    public Optional<String> getValue(String variableId) {
        return entries.stream().filter(it -> Objects.equals(it.variableId, variableId)).map(it -> it.octets).findFirst();
    }

    /**
     * @return true when vendor id and device id are those of the device.
     */
    public boolean match(DeviceEntity device) {
        return device.getVendorEntity().getId() == vendorId && device.getDeviceId() == deviceId;
    }
}
