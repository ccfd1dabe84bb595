package com.peltara.sdkcoresecurity.internal;

/**
 * How the SDK runs: started by an app (APP_DEFENSE, or CONSUMER_SECURITY for continuous
 * operation), activated by an enterprise, or on the device alone.
 */
public enum SdkMode {
    APP_DEFENSE,
    CONSUMER_SECURITY,
    ENTERPRISE,
    ON_DEVICE
}
