package de.dordarix.gui.mixin;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.iolink.comm.IsduException;
import de.dordarix.iolink.comm.IsduIndex;

import java.io.IOException;
import java.util.Arrays;

/**
 * Asks the device on the master's port whether it is in boot mode (firmware update profile).
 */
public interface BootModeMixin {

    MasterCommunication getMasterCommunication();

    /**
     * True only when FWUPD_BOOTMODE reads exactly as the single byte 1.
     */
    default boolean isBootModeActive() throws IOException, IsduException {
        return Arrays.equals(getMasterCommunication().isduRead(IsduIndex.FWUPD_BOOTMODE.getValue()), new byte[]{1});
    }
}
