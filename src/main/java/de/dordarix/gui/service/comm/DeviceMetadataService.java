/*
 * Builds a DeviceInfo from the revision, vendor ID and device ID read from the master, together
 * with the check-fault flag given to restart. For revision V11 it adds the profiles listed in the
 * profile characteristics. A fixed vendor and device range also gets the firmware update profile.
 * If firmware update is supported and the device reports boot mode, it reads the hardware ID key.
 * A plain restart resets the flag to false.
 */
package de.dordarix.gui.service.comm;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.datatype.StringDatatype;
import de.dordarix.gui.service.AbstractService;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.Version;
import de.dordarix.iolink.comm.DataChannel.DeviceInfo;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;

import java.math.BigInteger;
import java.util.Objects;

import javafx.concurrent.Task;

import javax.inject.Inject;

public class DeviceMetadataService extends AbstractService<DeviceInfo> {

    @Inject MasterCommunication master;
    private boolean isCheckFault;


    @Override public void restart() {
        restart(false);
    }

    public void restart(final boolean isCheckFault) {
        this.isCheckFault = isCheckFault;
        super.restart();
    }

    @Override
    protected Task<DeviceInfo> createTask() {
        return new Task<DeviceInfo>() {

            // The flag is copied when the task is created, so a later restart does not change a
            // running task.
            final boolean isCheckFault = DeviceMetadataService.this.isCheckFault;

            @Override protected DeviceInfo call() throws Exception {
                // A first byte of 0x11 gives V11; any other value gives V10.
                final Version version = master.readIqParameter(IqProtocol.Parameter.REVISION_ID.getCode())[0] == 0x11 ? Version.V11 : Version.V10;
                // BigInteger(1, ...) reads the bytes unsigned and big-endian: {0x01, 0x4D} gives
                // 333.
                final int vendorId = new BigInteger(1, master.readIqParameter(IqProtocol.Parameter.VENDOR_ID.getCode())).intValue();
                final int deviceId = new BigInteger(1, master.readIqParameter(IqProtocol.Parameter.DEVICE_ID.getCode())).intValue();

                final DeviceInfo info = new DeviceInfo(version, vendorId, deviceId, isCheckFault);
                if (Objects.equals(version, Version.V11)) {
                    try {
                        final byte[] bytes = master.isduRead(IsduIndex.PROFILE_CHARACTERISTICS.getValue());
                        // A list with an odd length is skipped entirely.
                        if (bytes.length % 2 == 0) {
                            for (int i = 0; i < bytes.length; i+=2) {
                                // Each pair is a big-endian 16-bit value, for example 0x80 0x02
                                // gives 32770; the mask stops sign extension of the high byte.
                                final int val = (bytes[i] << 8 & 0xFF00) + Byte.toUnsignedInt(bytes[i+1]);
                                Profile.forValue(val).ifPresent(info::addProfile);
                            }
                        }
                    } catch (IsduException ignore) {
                        // ignore ISDU fault
                    }
                }
                // Applies to this vendor and device range whatever the revision is.
                if (vendorId == 333 && deviceId >= 600 && deviceId <= 607) {
                    info.addProfile(Profile.FIRMWARE_UPDATE);
                }

                // Short-circuit: the boot mode is read only when the profile is supported, and an
                // ISDU failure here is not caught and fails the task.
                if (info.isSupportFirmwareUpdateProfile()
                        && isInBootMode(master.isduRead(IsduIndex.FWUPD_BOOTMODE.getValue()))) {
                    info.setHardwareIdKey(toHardwareIdKey(master.isduRead(IsduIndex.FWUPD_HWID_KEY.getValue())));
                }

                return info;
            }

            private boolean isInBootMode(final byte[] bytes) {
                // Counts as boot mode only for exactly one byte whose value is 1.
                return bytes.length == 1 && bytes[0] == 1;
            }

            private String toHardwareIdKey(final byte[] bytes) throws ConverterException {
                return new StringDatatype(64, StringDatatype.Encoding.UTF8).convert(bytes);
            }
        };
    }

}
