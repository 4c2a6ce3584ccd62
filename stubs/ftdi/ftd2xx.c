/*
 * Stand-in for FTDI's D2XX driver library (libftd2xx.so), with only the four calls that
 * de.dordarix.comm.ftdi.D2XX makes. It lists one device per COM port number in the environment
 * variable FTD2XX_COMPORTS (comma separated, e.g. FTD2XX_COMPORTS=7); none when unset.
 * Build: gcc -shared -fPIC -o libftd2xx.so ftd2xx.c (the pom does this into the build dir).
 */
#include <stdlib.h>

enum { FT_OK = 0, FT_INVALID_HANDLE = 1, FT_DEVICE_NOT_FOUND = 2, FT_INVALID_PARAMETER = 6, MAX_PORTS = 32 };

/* Reads FTD2XX_COMPORTS into ports; returns the count. */
static int ports_of_env(int ports[MAX_PORTS])
{
    const char *s = getenv("FTD2XX_COMPORTS");
    int n = 0;
    while (s && *s && n < MAX_PORTS) {
        char *end;
        long v = strtol(s, &end, 10);
        if (end == s)
            break;
        ports[n++] = (int) v;
        s = *end == ',' ? end + 1 : end;
    }
    return n;
}

int FT_CreateDeviceInfoList(int *count)
{
    int ports[MAX_PORTS];
    if (!count)
        return FT_INVALID_PARAMETER;
    *count = ports_of_env(ports);
    return FT_OK;
}

/* The handle is the device index plus one. */
int FT_Open(int index, int *handle)
{
    int ports[MAX_PORTS];
    if (!handle)
        return FT_INVALID_PARAMETER;
    if (index < 0 || index >= ports_of_env(ports))
        return FT_DEVICE_NOT_FOUND;
    *handle = index + 1;
    return FT_OK;
}

int FT_GetComPortNumber(int handle, int *port)
{
    int ports[MAX_PORTS];
    if (!port)
        return FT_INVALID_PARAMETER;
    if (handle < 1 || handle > ports_of_env(ports))
        return FT_INVALID_HANDLE;
    *port = ports[handle - 1];
    return FT_OK;
}

int FT_Close(int handle)
{
    int ports[MAX_PORTS];
    return handle < 1 || handle > ports_of_env(ports) ? FT_INVALID_HANDLE : FT_OK;
}
