package com.peltara.sdkappsecurity.internal;

import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.SecurityService;

/**
 * An automatic full scan of the installed apps.
 */
public class AppScanRunnable implements Runnable {
    public final AndroidSecurityController controller;

    public AppScanRunnable(AndroidSecurityController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AppSecurityService.ensureInstance();
        SecurityService.getInstance().executeFullScan(controller.context, ScanScope.SDK_AUTOMATIC_SCAN);
    }
}
