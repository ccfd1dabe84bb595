package com.peltara.sdkdevicesecurity;

/**
 * Result of a device scan: safe or not, how severe, and for an unsafe device the detection's
 * guid and time.
 */
public interface SdkDeviceSecurityStatus {
    enum Severity {
        NONE, HIGH
    }

    boolean isSafe();

    Severity getSeverity();

    String getGuid();

    long getDetectedAt();
}
