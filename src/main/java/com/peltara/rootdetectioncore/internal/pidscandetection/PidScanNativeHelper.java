package com.peltara.rootdetectioncore.internal.pidscandetection;

import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Bridge to the native pid_scan helper library, a device part that is not built here. Without the
 * library the helper reports itself disabled and finds nothing.
 */
public class PidScanNativeHelper {
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("pid_scan");
            return true;
        } catch (UnsatisfiedLinkError e) {
            LoggerFactory.getLogger(PidScanNativeHelper.class).info("[root-detection] {} not available: {}", "pid_scan", e.getMessage());
            return false;
        }
    }

    public boolean isEnabled() {
        return LOADED;
    }

    /** "first|second" of a process the scan flags, or null. */
    public String getScanResult() {
        return LOADED ? nativeScan() : null;
    }

    private static native String nativeScan();
}
