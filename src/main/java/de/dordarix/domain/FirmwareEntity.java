package de.dordarix.domain;

import de.dordarix.iolink.comm.DataChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A firmware file: the vendor, the hardware id keys it fits, whether the device wants a password
 * before boot mode, and the image to upload.
 */
public class FirmwareEntity {

    private final VendorEntity vendorEntity;
    private final boolean isPasswordRequired;
    private final List<String> hardwareIdKeys;
    private final byte[] image;

    public FirmwareEntity(VendorEntity vendorEntity, boolean isPasswordRequired, List<String> hardwareIdKeys, byte[] image) {
        this.vendorEntity = Objects.requireNonNull(vendorEntity);
        this.isPasswordRequired = isPasswordRequired;
        this.hardwareIdKeys = new ArrayList<>(hardwareIdKeys);
        this.image = image.clone();
    }

    public VendorEntity getVendorEntity() {
        return vendorEntity;
    }

    public int getVendorId() {
        return vendorEntity.getId();
    }

    public boolean isPasswordRequired() {
        return isPasswordRequired;
    }

    public List<String> getHardwareIdKeys() {
        return Collections.unmodifiableList(hardwareIdKeys);
    }

    public byte[] getImage() {
        return image.clone();
    }

    /**
     * @return true when the device's vendor id matches and its hardware id key is one of the keys.
     */
    public boolean isCorrespondTo(DataChannel.DeviceInfo info) {
        return info.getVendorId() == getVendorId()
            && info.getHardwareIdKey().map(hardwareIdKeys::contains).orElse(false);
    }
}
