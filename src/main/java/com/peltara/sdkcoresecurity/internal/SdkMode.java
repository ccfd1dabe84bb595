package com.peltara.sdkcoresecurity.internal;

/**
 * How the SDK runs: on-device only, consumer security, app defense or enterprise.
 */
public enum SdkMode {
    ON_DEVICE, CONSUMER_SECURITY, APP_DEFENSE, ENTERPRISE
}
