/*
 * Two IO-Link protocol versions, V10 being legacy; Mixin gives implementers isLegacyVersion from
 * their getVersion.
 */
package de.dordarix.iolink;

/**
 * IO-Link protocol version.
 */
public enum Version {
    V10,
    V11;

    public boolean isLegacy() {
        return this == V10;
    }

    public interface Mixin {

        Version getVersion();

        default boolean isLegacyVersion() {
            return getVersion().isLegacy();
        }
    }
}
