package com.peltara.rootdetectioncore.internal.slashdevscandetection;

import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Bridge to the native slash_dev_scan helper library, a device part that is not built here. Without the
 * library the helper reports itself disabled and finds nothing.
 */
public class SlashDevScanNativeHelper {
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("slash_dev_scan");
            return true;
        } catch (UnsatisfiedLinkError e) {
            LoggerFactory.getLogger(SlashDevScanNativeHelper.class).info("[root-detection] {} not available: {}", "slash_dev_scan", e.getMessage());
            return false;
        }
    }

    public boolean isEnabled() {
        return LOADED;
    }

    /** The /dev directory the scan flags with its security context, or null. */
    public SlashDevScanResult scan() {
        if (!LOADED) {
            return null;
        }
        String[] result = nativeScan();
        return result == null || result.length < 2 ? null : new SlashDevScanResult(result[0], result[1]);
    }

    private static native String[] nativeScan();
}
