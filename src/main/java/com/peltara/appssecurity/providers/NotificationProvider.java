package com.peltara.appssecurity.providers;

import android.content.Context;

import com.peltara.security.threatnet.kb.Assessment;

/**
 * What the host shows the user about scans.
 */
public interface NotificationProvider {
    void notifyAutoScanComplete(Context context);

    void notifyAppScanStarted(Context context, String appName);

    void notifyAppScanAbortedNotFound(String packageName);

    void notifyAppNotSafe(Context context, String packageName, String appName, Assessment threat);

    void notifyAppIsSafe(Context context, String packageName, String appName, boolean isUpgrade);

    void notifyScanFailed(Context context, String appName);

    void notifyAppRemoved(String packageName);
}
