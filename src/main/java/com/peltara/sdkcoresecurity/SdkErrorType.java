package com.peltara.sdkcoresecurity;

/**
 * Why the SDK core could not start, activate or deactivate.
 */
public enum SdkErrorType {
    UNSUPPORTED_OS_VERSION,
    ACTIVATION_IN_PROGRESS,
    ACTIVATION_UNAVAILABLE,
    AUTH_ERROR,
    DEVICE_DISASSOCIATED,
    NOT_ACTIVATED,
    POLICY_LOAD_ERROR
}
