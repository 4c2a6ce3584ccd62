package de.dordarix.iolink;

/**
 * The IO-Link communication state of the master's port.
 */
public enum State {
    INACTIVE,
    CHECK_FAULT,
    PREOPERATE,
    OPERATE
}
