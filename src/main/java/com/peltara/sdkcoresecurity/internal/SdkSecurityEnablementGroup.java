package com.peltara.sdkcoresecurity.internal;

/**
 * What the SDK's mode turns on. Manifest telemetry (and with it the cloud's manifest analysis)
 * belongs to the enterprise mode; the on-device mode sends no telemetry.
 */
public class SdkSecurityEnablementGroup {
    private final SdkMode mode;

    public SdkSecurityEnablementGroup(SdkMode mode) {
        this.mode = mode;
    }

    public boolean shouldEnableUsbStateReceiver() {
        return true;
    }

    public boolean shouldSendRiskyConfigTelemetry() {
        return mode != SdkMode.ON_DEVICE;
    }

    public boolean shouldSendManifestTelemetry() {
        return mode == SdkMode.ENTERPRISE;
    }

    public boolean shouldEnableFsmBasedRootDetection() {
        return mode != SdkMode.ON_DEVICE;
    }

    public boolean shouldSchedulePeriodicRootDetection() {
        return mode == SdkMode.CONSUMER_SECURITY || mode == SdkMode.ENTERPRISE;
    }
}
