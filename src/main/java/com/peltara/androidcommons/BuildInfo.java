package com.peltara.androidcommons;

/**
 * Build metadata of the running SDK.
 */
public class BuildInfo {
    public final boolean debug;

    public BuildInfo(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }
}
