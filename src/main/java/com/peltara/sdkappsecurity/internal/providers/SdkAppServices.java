package com.peltara.sdkappsecurity.internal.providers;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.providers.AppServicesProvider;
import com.peltara.appssecurity.providers.NotificationProvider;
import com.peltara.appssecurity.providers.SettingsProvider;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * The SDK as the host of app scans: scans run automatically (before enrollment as the
 * pre-registration scan), results go to the app's listener through ScanEventProvider rather than
 * to notifications, and the SDK has no privacy scan.
 */
public class SdkAppServices implements SettingsProvider, NotificationProvider, AppServicesProvider {
    public static final Logger logger = LoggerFactory.getLogger(SdkAppServices.class);

    public final Context context;

    public SdkAppServices(Context context) {
        this.context = context;
    }

    @Override
    public boolean isUnregistered() {
        return !Components.from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled();
    }

    @Override
    public boolean isUnregisteredAutoScan() {
        return isUnregistered();
    }

    @Override
    public boolean isUnregisteredAutoScanWeeklyScanEnabled() {
        return true;
    }

    @Override
    public boolean shouldAutoScan() {
        return true;
    }

    @Override
    public boolean shouldAutoScanInstallCheck() {
        return true;
    }

    @Override
    public void notifyAutoScanComplete(Context context) {
        logger.debug("Auto scan complete");
    }

    @Override
    public void notifyAppScanStarted(Context context, String appName) {
        logger.debug("App scan started");
    }

    @Override
    public void notifyAppScanAbortedNotFound(String packageName) {
        logger.debug("App scan aborted, app not found");
    }

    @Override
    public void notifyAppNotSafe(Context context, String packageName, String appName, Assessment threat) {
        logger.debug("App not safe");
    }

    @Override
    public void notifyAppIsSafe(Context context, String packageName, String appName, boolean isUpgrade) {
        logger.debug("App is safe");
    }

    @Override
    public void notifyScanFailed(Context context, String appName) {
        logger.debug("App scan failed");
    }

    @Override
    public void notifyAppRemoved(String packageName) {
        logger.debug("App removed");
    }

    @Override
    public void initializeComponents() {
    }

    @Override
    public String getAppPackageName() {
        return context.getPackageName();
    }

    @Override
    public void performPrivacyScan(Context context, PackageInfo packageInfo) {
    }

    @Override
    public String getPrivacyCapabilityString(Context context, ScannableApplication application) {
        return "";
    }

    @Override
    public void purgePrivacyPackage(String packageName) {
    }
}
