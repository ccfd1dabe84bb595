package com.peltara.commonplatform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Build facts of the host application: whether it is a debug build, and its version code.
 */
public class BuildConfigWrapper {
    public final Context context;

    public BuildConfigWrapper(Context context) {
        this.context = context;
    }

    public boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The Android API level this client runs on. */
    public int getClientPlatformVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
