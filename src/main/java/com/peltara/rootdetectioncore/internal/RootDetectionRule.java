package com.peltara.rootdetectioncore.internal;

import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules;

/**
 * A firmware detection rule of the policy: which detector it drives, whether it is enabled and
 * which assessment decides the response to a match.
 */
public final class RootDetectionRule {
    /** Detection types by the firmware id the policy gives them. */
    public enum DetectionType {
        SELINUX_GETENFORCE(1),
        PID_SCAN_MAGISK(2),
        SU_PTY_SCAN_MAGISK(3),
        SLASH_DEV_SCAN_MAGISK(4),
        PROC_AUDIT_SCAN_MAGISK(5),
        PROC_AUDIT_SCAN_KERNEL_SU(6),
        PROC_MEM_SCAN_ZYGISK(7),
        PROC_ATTR_PREV_SCAN_ZYGISK(8),
        PROC_MOUNT_SCAN_KERNEL_SU(9),
        ISOLATED_PROCESS_MOUNT_POINT_MAGISK(10);

        public final int otaId;

        DetectionType(int otaId) {
            this.otaId = otaId;
        }

        /** The type with this firmware id, or null for an id this client does not know. */
        public static DetectionType fromOtaId(int otaId) {
            for (DetectionType type : values()) {
                if (type.otaId == otaId) {
                    return type;
                }
            }
            return null;
        }
    }

    private final DetectionType detectionType;
    private final boolean enabled;
    private final long assessmentId;

    public RootDetectionRule(DetectionType detectionType, boolean enabled, long assessmentId) {
        this.detectionType = detectionType;
        this.enabled = enabled;
        this.assessmentId = assessmentId;
    }

    /**
     * Null for a rule of an unknown detector or one meant for a newer client than
     * clientPlatformVersion.
     */
    public static RootDetectionRule fromOtaRule(FirmwareDetectionRules.FirmwareDetectionRule rule,
                                                int clientPlatformVersion) {
        DetectionType type = DetectionType.fromOtaId(rule.getFirmwareId());
        if (type == null || rule.getMinClientVersion() > clientPlatformVersion) {
            return null;
        }
        return new RootDetectionRule(type, rule.isEnabled(), rule.getAssessmentId());
    }

    public DetectionType getDetectionType() {
        return detectionType;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public long getAssessmentId() {
        return assessmentId;
    }
}
