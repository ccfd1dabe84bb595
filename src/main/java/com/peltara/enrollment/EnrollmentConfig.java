package com.peltara.enrollment;

/**
 * The kinds of enrollment and the policies an enrollment is made with.
 */
public final class EnrollmentConfig {

    private EnrollmentConfig() {
    }

    public enum EnrollmentType {
        APP_DEFENSE_REGISTRAR,
        ENTERPRISE
    }

    public enum DeviceConflictPolicy {
        DEFAULT_DEVICE_CONFLICT_POLICY
    }
}
