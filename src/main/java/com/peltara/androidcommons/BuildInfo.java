package com.peltara.androidcommons;

/**
 * Build metadata of the running SDK.
 */
public class BuildInfo {
    public final boolean debug;
    public final int versionCode;

    public BuildInfo(boolean debug) {
        this(debug, 0);
    }

    public BuildInfo(boolean debug, int versionCode) {
        this.debug = debug;
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isDebug() {
        return debug;
    }
}
