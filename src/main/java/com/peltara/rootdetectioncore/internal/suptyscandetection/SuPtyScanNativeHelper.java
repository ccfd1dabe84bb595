package com.peltara.rootdetectioncore.internal.suptyscandetection;

import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Bridge to the native su_pty_scan helper library, a device part that is not built here. Without the
 * library the helper reports itself disabled and finds nothing.
 */
public class SuPtyScanNativeHelper {
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("su_pty_scan");
            return true;
        } catch (UnsatisfiedLinkError e) {
            LoggerFactory.getLogger(SuPtyScanNativeHelper.class).info("[root-detection] {} not available: {}", "su_pty_scan", e.getMessage());
            return false;
        }
    }

    public boolean isEnabled() {
        return LOADED;
    }

    /** "first|second" of a su pty the scan finds, or null. */
    public String scan() {
        return LOADED ? nativeScan() : null;
    }

    private static native String nativeScan();
}
