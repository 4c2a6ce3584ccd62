package de.dordarix.comm.ftdi;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This interface gives Java language ability for D2XX library.
 */
public interface D2XX extends Library {

    /**
     * Ordinals must match the library's numeric status codes in this exact order: OK is taken as
     * ordinal 0, and formatErrorString maps a raw code to a name by index, so only codes 0 to 18
     * get their own name; any other code is named OTHER_ERROR.
     */
    enum FT_STATUS {
        OK,
        INVALID_HANDLE,
        DEVICE_NOT_FOUND,
        DEVICE_NOT_OPENED,
        IO_ERROR,
        INSUFFICIENT_RESOURCES,
        INVALID_PARAMETER,
        INVALID_BAUD_RATE,
        DEVICE_NOT_OPENED_FOR_ERASE,
        DEVICE_NOT_OPENED_FOR_WRITE,
        FAILED_TO_WRITE_DEVICE,
        EEPROM_READ_FAILED,
        EEPROM_WRITE_FAILED,
        EEPROM_ERASE_FAILED,
        EEPROM_NOT_PRESENT,
        EEPROM_NOT_PROGRAMMED,
        INVALID_ARGS,
        NOT_SUPPORTED,
        OTHER_ERROR
    }

    /**
     * Returns the COM port numbers of the FTDI devices, followed by the serial ports listed in the registry.
     *
     * @return unmodifiable list of COM port numbers.
     */
    static List<Integer> getComPortNumbers() {
        D2XX lib = getInstance();
        IntByReference deviceCount = new IntByReference();
        // The reported count sets the index range 0 to count-1 that FT_Open is called with below.
        checkCallStatus(lib.FT_CreateDeviceInfoList(deviceCount));
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < deviceCount.getValue(); i++) {
            IntByReference handle = new IntByReference();
            // A device that cannot be opened is skipped instead of failing the whole call, so the
            // result can be shorter than the reported count.
            if (isCallNotOk(lib.FT_Open(i, handle)))
                continue;
            IntByReference comPortNumber = new IntByReference();
            // The device is closed before the port number's status is checked, so a failure
            // leaves no handle open.
            int status = lib.FT_GetComPortNumber(handle.getValue(), comPortNumber);
            checkCallStatus(lib.FT_Close(handle.getValue()));
            checkCallStatus(status);
            list.add(comPortNumber.getValue());
        }
        // FTDI ports come first in ascending order, then registry ports in ascending order; a
        // number found in both lists is kept twice.
        list.sort(Comparator.naturalOrder());
        // Without the SERIALCOMM key only the FTDI port numbers are returned.
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "HARDWARE\\DEVICEMAP\\SERIALCOMM"))
            return Collections.unmodifiableList(list);
        Map<String, Object> values = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, "HARDWARE\\DEVICEMAP\\SERIALCOMM");
        List<Integer> serials = new ArrayList<>();
        for (var entry : values.entrySet()) {
            if (!entry.getKey().startsWith("\\Device\\Serial"))
                continue;
            // Values are taken to be "COM" plus a number, e.g. "COM3" gives 3; a non-numeric
            // suffix throws NumberFormatException.
            serials.add(Integer.parseInt(((String) entry.getValue()).substring(3)));
        }
        serials.sort(Comparator.naturalOrder());
        list.addAll(serials);
        return Collections.unmodifiableList(list);
    }

    static void checkCallStatus(int status) {
        if (isCallNotOk(status))
            throw new RuntimeException(formatErrorString(status));
    }

    static boolean isCallNotOk(int status) {
        return status != FT_STATUS.OK.ordinal();
    }

    static String formatErrorString(int err) {
        // Example: status 4 gives "i18n|comm.ftdi.error|4|IO_ERROR".
        return String.format("i18n|comm.ftdi.error|%d|%s", err, err >= 0 && err < FT_STATUS.values().length
                ? FT_STATUS.values()[err] : FT_STATUS.OTHER_ERROR);
    }

    /**
     * Returns instance of {@link D2XX} object.
     *
     * @return instance on the library from OS layer.
     * @throws RuntimeException if a required library was not found.
     */
    static D2XX getInstance() {
        try {
            // The native library is looked up on every call; a missing library is reported as
            // RuntimeException instead of an Error.
            return Native.load("ftd2xx", D2XX.class);
        } catch (UnsatisfiedLinkError err) {
            throw new RuntimeException("i18n|comm.ftdi.notfound", err);
        }
    }

    /**
     * Get the number of devices and create a device information set
     *
     * @param deviceCount points to variable that receives number of available devices
     * @return status, {@link FT_STATUS} code
     */
    int FT_CreateDeviceInfoList(IntByReference deviceCount);

    /**
     * Returns communication port number for a USB device.
     *
     * @param handle         handle of device
     * @param comPortNumber points to variable that receives communication port number
     * @return status, {@link FT_STATUS} code
     */
    int FT_GetComPortNumber(int handle, IntByReference comPortNumber);

    /**
     * Open the specified device and return a handle that will be used for subsequent accesses
     *
     * @param deviceIndex  index of the device
     * @param handle points to variable that receives a handle that identifies the open device
     * @return status, {@link FT_STATUS} code
     */
    int FT_Open(int deviceIndex, IntByReference handle);

    /**
     * Close an open device
     *
     * @param handle handle of device
     * @return status, {@link FT_STATUS} code
     */
    int FT_Close(int handle);

}
