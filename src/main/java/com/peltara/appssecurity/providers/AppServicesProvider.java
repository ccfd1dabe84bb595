package com.peltara.appssecurity.providers;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.scan.ScannerException;

/**
 * The host application's services that app scans call.
 */
public interface AppServicesProvider {
    void initializeComponents();

    String getAppPackageName();

    void performPrivacyScan(Context context, PackageInfo packageInfo) throws ScannerException;

    String getPrivacyCapabilityString(Context context, ScannableApplication application);

    void purgePrivacyPackage(String packageName);
}
