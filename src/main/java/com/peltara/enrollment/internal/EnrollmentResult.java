package com.peltara.enrollment.internal;

import com.peltara.enrollment.EnrollmentConfig;

/**
 * The outcome of one enrollment call: the issued values, or the error that stopped it.
 */
public abstract class EnrollmentResult {

    public enum ErrorType {
        /** The server refused the enrollment token. */
        AUTH_ERROR,
        CONNECTION_TIMEOUT,
        NO_CONNECTIVITY,
        RATE_LIMITED,
        /** Any other failed or unreadable answer. */
        SERVER_ERROR
    }

    public static Builder builder() {
        return new EnrollmentResultImpl.EnrollmentResultBuilderImpl();
    }

    public abstract ErrorType getErrorType();

    public abstract String getKeymasterToken();

    public abstract String getDeviceGuid();

    public abstract String getTenantName();

    public abstract String getTenantGuid();

    public abstract String getAccessToken();

    public abstract String getRefreshToken();

    public abstract String getRetryAfterValue();

    public abstract EnrollmentConfig.EnrollmentType getEnrollmentType();

    public abstract String getDualEnrollmentCode();

    public abstract static class Builder {
        public abstract Builder errorType(ErrorType errorType);

        public abstract Builder keymasterToken(String keymasterToken);

        public abstract Builder deviceGuid(String deviceGuid);

        public abstract Builder tenantName(String tenantName);

        public abstract Builder tenantGuid(String tenantGuid);

        public abstract Builder accessToken(String accessToken);

        public abstract Builder refreshToken(String refreshToken);

        public abstract Builder retryAfterValue(String retryAfterValue);

        public abstract Builder enrollmentType(EnrollmentConfig.EnrollmentType enrollmentType);

        public abstract Builder dualEnrollmentCode(String dualEnrollmentCode);

        public abstract EnrollmentResult build();
    }
}
