package com.peltara.sdkappsecurity.internal;

import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.SecurityService;

/**
 * Binary acquisition: an automatic full scan, whose detections post the flight-risk events
 * that acquisition collects.
 */
public class BinaryAcquisitionRunnable implements Runnable {
    public final AndroidSecurityController controller;

    public BinaryAcquisitionRunnable(AndroidSecurityController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AppSecurityService.ensureInstance();
        SecurityService.getInstance().executeFullScan(controller.context, ScanScope.SDK_AUTOMATIC_SCAN);
    }
}
