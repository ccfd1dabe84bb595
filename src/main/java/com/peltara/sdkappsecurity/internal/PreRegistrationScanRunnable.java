package com.peltara.sdkappsecurity.internal;

import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.SecurityService;

/**
 * The scan of the installed apps before the device is enrolled.
 */
public class PreRegistrationScanRunnable implements Runnable {
    public final AndroidSecurityController controller;

    public PreRegistrationScanRunnable(AndroidSecurityController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AppSecurityService.ensureInstance();
        SecurityService.getInstance().executeFullScan(controller.context, ScanScope.SDK_AUTOMATIC_SCAN);
    }
}
