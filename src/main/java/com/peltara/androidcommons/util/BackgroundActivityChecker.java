package com.peltara.androidcommons.util;

import android.app.ActivityManager;

import com.peltara.commonplatform.BuildConfigWrapper;

/**
 * Tells whether Android restricts this app's background activity (manifest broadcast receivers
 * then give way to receivers registered at runtime).
 */
public abstract class BackgroundActivityChecker {
    public final PackageUtils packageUtils;
    public final BuildConfigWrapper buildConfigWrapper;
    public final AndroidVersionUtils androidVersionUtils;
    public final ActivityManager activityManager;
    public final ProcessUtils processUtils;

    public BackgroundActivityChecker(PackageUtils packageUtils, BuildConfigWrapper buildConfigWrapper,
                                     AndroidVersionUtils androidVersionUtils, ActivityManager activityManager,
                                     ProcessUtils processUtils) {
        this.packageUtils = packageUtils;
        this.buildConfigWrapper = buildConfigWrapper;
        this.androidVersionUtils = androidVersionUtils;
        this.activityManager = activityManager;
        this.processUtils = processUtils;
    }

    public abstract boolean isBackgroundActivityDisabled();
}
