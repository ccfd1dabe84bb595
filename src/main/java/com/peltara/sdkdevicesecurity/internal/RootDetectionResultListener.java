package com.peltara.sdkdevicesecurity.internal;

import com.peltara.rootdetectioncore.RootDetectionListener;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.threatcore.IThreatData;

/**
 * Turns detector statuses into device scan reports. Every stored-detection status goes to the
 * advanced report, which is sent only when the device's aggregate state changes; once the whole
 * device scan batch
 * has published, its result (insecure when any of its statuses was) is the device scan report.
 */
public final class RootDetectionResultListener implements RootDetectionListener {
    public final RootDetectionController controller;
    public final long startMs;
    private boolean batchSecure = true;
    private RootDetectionStatus batchDetection;

    public RootDetectionResultListener(RootDetectionController controller, long startMs) {
        this.controller = controller;
        this.startMs = startMs;
    }

    @Override
    public synchronized void onPublish(RootDetectionStatus status) {
        ScanFlagState primary = controller.primaryScanFlagState;
        controller.fallbackScanFlagState.onPublished(status.getCategory());
        // Quick detection's statuses judge only its own hashes, not the stored detections. An
        // insecure device is reported with the detection that makes it so, which carries the guid.
        if (status.getCategory() != RootDetectionStatus.Category.LOCAL_SCAN
                && (status.isAggregateSecure() || status.getGuid() != null)) {
            controller.reportScanIfChanged(status.isAggregateSecure(), status.getGuid(),
                    controller.scanHelper.reportedTime(status));
        }

        if (!primary.categories.contains(status.getCategory())) {
            return;
        }
        if (primary.received.isEmpty()) {
            batchSecure = true;
            batchDetection = null;
        }
        if (!status.isSecure()) {
            batchSecure = false;
            batchDetection = status;
        }
        primary.onPublished(status.getCategory());
        if (primary.shouldReport()) {
            primary.received.clear();
            RootDetectionStatus detection = batchDetection;
            controller.reportDeviceScan(batchSecure, detection == null ? null : detection.getGuid(),
                    detection == null ? System.currentTimeMillis() : controller.scanHelper.reportedTime(detection));
        }
    }

    @Override
    public void onThreatStateChange(IThreatData threat) {
        SdkDeviceSecurityThreatListener listener = SdkDeviceSecurityStarter.sSdkDeviceSecurityThreatListener;
        if (listener != null) {
            listener.onThreatStateChange(threat);
        }
    }
}
