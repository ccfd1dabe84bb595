package com.peltara.identityprotectionhostedcore

/**
 * Why an identity protection call failed.
 */
enum class IdProHostedCoreFailureReason {
    NO_NETWORK,
    INVALID_DATA_VALUES,
    FORMAT_ERROR,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN
}
