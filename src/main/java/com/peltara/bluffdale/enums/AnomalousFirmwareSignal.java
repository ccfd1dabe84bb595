package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Root detector whose finding an AnomalousFirmwareEvent carries.
 */
public enum AnomalousFirmwareSignal implements ProtoEnum {
    PROC_PID_SCAN(1),
    PROC_ATTR_PREV_SCAN_ZYGISK(2),
    PROC_AUDIT_SCAN(3),
    PROC_AUDIT_SCAN_KERNEL_SU(4),
    PROC_MEM_SCAN_ZYGISK(5),
    PROC_MOUNT_SCAN_KERNEL_SU(6),
    SLASH_DEV_SCAN(7),
    SU_PTY_SCAN(8),
    /** A manifest entry matched a known hash (on-device manifest check). */
    ON_DEVICE_MANIFEST(9),
    ISOLATED_PROCESS_MOUNT_POINT_MAGISK(10),
    SELINUX_GETENFORCE(11);

    public final int value;

    private AnomalousFirmwareSignal(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
