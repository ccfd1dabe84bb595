package com.peltara.enrollment;

/**
 * The enrollment state of this device.
 */
public interface EnrollmentDatastore {
    String getActivationCode();

    String getDeviceGuid();

    String getEnterpriseGuid();

    String getMasterToken();

    String getPersonalProfileActivationCode();

    EnrollmentConfig.EnrollmentType getEnrollmentType();

    boolean isEnrolled();

    String getHashedDeviceGuid();
}
