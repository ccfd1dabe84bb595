package com.peltara.androidcommons.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks.
 */
public class PermissionsChecker {
    public final Context context;
    public final AndroidVersionUtils versionUtils;
    public final ManageExternalStorageUtil manageExternalStorageUtil;

    public PermissionsChecker(Context context, AndroidVersionUtils versionUtils,
            ManageExternalStorageUtil manageExternalStorageUtil) {
        this.context = context;
        this.versionUtils = versionUtils;
        this.manageExternalStorageUtil = manageExternalStorageUtil;
    }

    /**
     * Below M every permission of the manifest is granted at install time. From M on the
     * permission is checked at run time; the all-files access permission is asked of the
     * platform's own check.
     */
    public boolean isGrantedMarshmallow(String permission) {
        if (!versionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
            return true;
        }
        if (ManageExternalStorageUtil.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return manageExternalStorageUtil.isExternalStorageManager();
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the app may read the Wi-Fi network's name and BSSID: fine location from Q on,
     * coarse or fine location before.
     */
    public boolean isGrantedApplicableLocationPermissionForNetwork() {
        if (versionUtils.isVersionAndAbove(Build.VERSION_CODES.Q)) {
            return isGrantedMarshmallow(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return isGrantedMarshmallow(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                || isGrantedMarshmallow(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
