package com.peltara.android.apk;

/**
 * How an APK is packaged: a whole app, a base or split of a split app, or a multi-module APK.
 */
public enum ApkType {
    MULTI,
    STANDALONE,
    SPLIT_BASE,
    SPLIT_FEATURE,
    SPLIT_CONFIG,
    UNKNOWN
}
