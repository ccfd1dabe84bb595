package com.peltara.androidcommons.util;

/**
 * A short form of the hashed device GUID, or "" when none is known.
 */
public interface HashedDeviceGuidProvider {
    String getTruncatedHashedDeviceGuid();
}
