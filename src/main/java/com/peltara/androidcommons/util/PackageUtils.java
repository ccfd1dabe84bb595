package com.peltara.androidcommons.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Package facts of this app and of installed packages.
 */
public class PackageUtils {
    public static final String UNKNOWN_SOURCE = "unknown";

    public final Context context;

    public PackageUtils(Context context) {
        this.context = context;
    }

    /**
     * @return the package that installed packageName, or null when unknown
     */
    @SuppressWarnings("deprecation")
    public String getInstallerPackageName(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return packageManager.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the installer's package name, or "unknown" when there is none
     */
    public String getInstalledSource(String installerPackageName) {
        return installerPackageName == null || installerPackageName.isEmpty() ? UNKNOWN_SOURCE : installerPackageName;
    }

    /**
     * @return this app's version name, or null when it cannot be read
     */
    public String getPackageVersion() {
        PackageInfo packageInfo = getOwnPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * @return the package's ApplicationInfo, or null when it is not installed
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public int getPackageVersionCode(Context context) {
        PackageInfo packageInfo = getOwnPackageInfo(context);
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    private static PackageInfo getOwnPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
