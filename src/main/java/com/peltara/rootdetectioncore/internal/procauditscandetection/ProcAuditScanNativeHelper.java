package com.peltara.rootdetectioncore.internal.procauditscandetection;

import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Bridge to the native proc_audit_scan helper library, a device part that is not built here. Without the
 * library the helper reports itself disabled and finds nothing.
 */
public class ProcAuditScanNativeHelper {
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("proc_audit_scan");
            return true;
        } catch (UnsatisfiedLinkError e) {
            LoggerFactory.getLogger(ProcAuditScanNativeHelper.class).info("[root-detection] {} not available: {}", "proc_audit_scan", e.getMessage());
            return false;
        }
    }

    public boolean isEnabled() {
        return LOADED;
    }

    /** access(2) on path: 0, or the negated errno; -ENOSYS (-38) without the library. */
    public int accessPath(String path) {
        return LOADED ? nativeAccess(path) : -38;
    }

    /** The logd state the library reads, or -1 without it. */
    public int readLogState() {
        return LOADED ? nativeLogState() : -1;
    }

    /** The kernel audit state the library reads, or -1 without it. */
    public int readAuditState() {
        return LOADED ? nativeAuditState() : -1;
    }

    private static native int nativeAccess(String path);

    private static native int nativeLogState();

    private static native int nativeAuditState();
}
