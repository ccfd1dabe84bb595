package com.peltara.sdkdevicesecurity.internal;

import com.peltara.rootdetectioncore.RootDetectionStatus.Category;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The categories a scan waits for and those it has heard. A report is due once every awaited
 * category has published. The primary state awaits the device scan batch that onRunTask starts;
 * the fallback state awaits what the controller adds (the on-device manifest categories).
 */
public final class ScanFlagState {
    /** The batch's categories that publish a status (quick detection only outside enterprise mode). */
    private static final Set<Category> BATCH = Collections.unmodifiableSet(EnumSet.of(
            Category.SU_PTY_SCAN_DETECTION, Category.SLASH_DEV_SCAN_DETECTION,
            Category.QUICK_PROC_AUDIT_SCAN_DETECTION, Category.PROC_ATTR_PREV_SCAN_DETECTION,
            Category.PROC_MOUNT_SCAN_KERNEL_SU));

    public final SdkSecurityEnablementGroup group;
    public final SdkMode mode;
    public final boolean primary;
    // The controller is built anew for each task run, so each kind of state keeps its sets
    // process-wide, like the controller's static fields.
    private static final Set<Category> PRIMARY_CATEGORIES = ConcurrentHashMap.newKeySet();
    private static final Set<Category> PRIMARY_RECEIVED = ConcurrentHashMap.newKeySet();
    private static final Set<Category> FALLBACK_CATEGORIES = ConcurrentHashMap.newKeySet();
    private static final Set<Category> FALLBACK_RECEIVED = ConcurrentHashMap.newKeySet();

    public final Set<Category> categories;
    public final Set<Category> received;

    public ScanFlagState(SdkSecurityEnablementGroup group, SdkMode mode, boolean primary) {
        this.group = group;
        this.mode = mode;
        this.primary = primary;
        this.categories = primary ? PRIMARY_CATEGORIES : FALLBACK_CATEGORIES;
        this.received = primary ? PRIMARY_RECEIVED : FALLBACK_RECEIVED;
    }

    /** Starts over: nothing heard, and the primary state awaits the batch again. */
    public void reset() {
        categories.clear();
        received.clear();
        if (primary) {
            categories.addAll(BATCH);
            if (mode != SdkMode.ENTERPRISE) {
                categories.add(Category.LOCAL_SCAN);
            }
        }
    }

    public void onPublished(Category category) {
        if (categories.contains(category)) {
            received.add(category);
        }
    }

    public boolean shouldReport() {
        return !categories.isEmpty() && received.containsAll(categories);
    }
}
