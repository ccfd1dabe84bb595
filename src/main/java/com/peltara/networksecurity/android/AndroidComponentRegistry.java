package com.peltara.networksecurity.android;

import android.content.Context;

import com.peltara.androidcommons.util.AndroidVersionUtils;

/**
 * The Android context and platform version network security runs with.
 */
public final class AndroidComponentRegistry {
    public final Context context;
    public final AndroidVersionUtils versionUtils;

    public AndroidComponentRegistry(Context context, AndroidVersionUtils versionUtils) {
        this.context = context;
        this.versionUtils = versionUtils;
    }
}
