package com.peltara.androidcommons.util;

import android.app.ActivityManager;

import com.peltara.commonplatform.BuildConfigWrapper;

/**
 * Whether the host app runs without background activity (Android's background limits): then
 * receivers are registered at runtime instead of through manifest components.
 */
public abstract class BackgroundActivityChecker {
    public final PackageUtils packageUtils;
    public final BuildConfigWrapper buildConfigWrapper;
    public final AndroidVersionUtils androidVersionUtils;
    public final ActivityManager activityManager;
    public final ProcessUtils processUtils;

    protected BackgroundActivityChecker(PackageUtils packageUtils, BuildConfigWrapper buildConfigWrapper,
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
