package com.sun.jna.platform.win32;

import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for JNA's Advapi32Util (the Windows registry), compiled only off Windows, where JNA
 * cannot call Advapi32. It holds the two calls D2XX makes and one key,
 * HKEY_LOCAL_MACHINE\HARDWARE\DEVICEMAP\SERIALCOMM, which exists while the environment variable
 * SERIALCOMM is set: its COM port numbers, comma separated (SERIALCOMM=3,4 gives the values
 * "\Device\Serial0" = "COM3" and "\Device\Serial1" = "COM4").
 */
public abstract class Advapi32Util {

    private static final String SERIALCOMM = "HARDWARE\\DEVICEMAP\\SERIALCOMM";

    public static boolean registryKeyExists(WinReg.HKEY root, String key) {
        return Objects.equals(root, WinReg.HKEY_LOCAL_MACHINE) && SERIALCOMM.equalsIgnoreCase(key)
                && System.getenv("SERIALCOMM") != null;
    }

    public static TreeMap<String, Object> registryGetValues(WinReg.HKEY root, String keyPath) {
        if (!registryKeyExists(root, keyPath))
            throw new IllegalArgumentException("registry key not found: " + keyPath);
        TreeMap<String, Object> values = new TreeMap<>();
        for (String number : System.getenv("SERIALCOMM").split(",")) {
            if (!number.isBlank())
                values.put("\\Device\\Serial" + values.size(), "COM" + number.trim());
        }
        return values;
    }
}
