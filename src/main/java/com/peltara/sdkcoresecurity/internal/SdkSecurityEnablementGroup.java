package com.peltara.sdkcoresecurity.internal;

/**
 * The features that the SDK mode enables. Every mode that talks to the backend reports telemetry,
 * checks in and syncs; only ON_DEVICE runs the local detection alone. Binary acquisition and
 * binary manifests are for enterprise devices.
 */
public class SdkSecurityEnablementGroup {

    private final SdkMode sdkMode;

    public SdkSecurityEnablementGroup(SdkMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    private boolean usesBackend() {
        return sdkMode != SdkMode.ON_DEVICE;
    }

    public boolean shouldPerformPingCheckin() {
        return usesBackend();
    }

    public boolean shouldFetchDeviceConfig() {
        return usesBackend();
    }

    public boolean shouldPerformThreatSync() {
        return usesBackend();
    }

    public boolean shouldSendManifestTelemetry() {
        return usesBackend();
    }

    public boolean shouldSendRiskyConfigTelemetry() {
        return usesBackend();
    }

    public boolean shouldEnableBinaryAcquisition() {
        return sdkMode == SdkMode.ENTERPRISE;
    }

    public boolean shouldEnableBinaryManifestCollection() {
        return sdkMode == SdkMode.ENTERPRISE;
    }

    public boolean shouldEnableInstallDetectionServices() {
        return true;
    }

    public boolean shouldEnableFileSecurity() {
        return true;
    }

    public boolean shouldEnableUsbStateReceiver() {
        return true;
    }

    public boolean shouldEnableFsmBasedRootDetection() {
        return true;
    }

    public boolean shouldSchedulePeriodicRootDetection() {
        return true;
    }
}
