package com.peltara.androidcommons.util;

public interface DeviceGuidUtils {

    /**
     * Returns the device uid.
     *
     * @return the device guid.
     */
    String getDeviceGuid();

    /**
     * Implicitly public static final. It counts the characters of the GUID string.
     */
    static final int EXPECTED_DEVICE_GUID_LENGTH = 36;
}
