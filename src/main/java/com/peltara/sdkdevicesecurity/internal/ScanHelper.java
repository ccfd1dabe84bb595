package com.peltara.sdkdevicesecurity.internal;

import com.peltara.rootdetectioncore.RootDetectionStatus;

/**
 * Turns detector statuses into the figures of a device scan report.
 */
public class ScanHelper {
    /** A published detection's time, or now for a status without one. */
    public long reportedTime(RootDetectionStatus status) {
        return status.getDetectedAt() != 0 ? status.getDetectedAt() : System.currentTimeMillis();
    }
}
