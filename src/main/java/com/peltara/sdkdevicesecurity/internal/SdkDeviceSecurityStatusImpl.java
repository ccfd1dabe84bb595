/*
 * An immutable scan result holding a safe flag, a severity, a detection time in milliseconds and a
 * guid, all exposed through the SdkDeviceSecurityStatus getters.
 */
package com.peltara.sdkdevicesecurity.internal;

import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;

public final class SdkDeviceSecurityStatusImpl implements SdkDeviceSecurityStatus {

    public final boolean safe;
    public final Severity severity;
    public final long detectedAtMillis;
    public final String guid;

    /**
     * The argument order differs from the field order: guid comes before detectedAtMillis.
     */
    public SdkDeviceSecurityStatusImpl(boolean safe, Severity severity, String guid, long detectedAtMillis) {
        this.safe = safe;
        this.severity = severity;
        this.guid = guid;
        this.detectedAtMillis = detectedAtMillis;
    }

    @Override
    public final long getDetectedAt() {
        return detectedAtMillis;
    }

    @Override
    public final String getGuid() {
        return guid;
    }

    @Override
    public final Severity getSeverity() {
        return severity;
    }

    @Override
    public final boolean isSafe() {
        return safe;
    }

    @Override
    public final String toString() {
        // Reports only the safe flag and severity, labelled mIsSecure and mSeverity; the time and
        // guid are left out.
        return "SdkDeviceSecurityStatusImpl{" +
                "mIsSecure=" + safe +
                ", mSeverity=" + severity +
                '}';
    }
}
