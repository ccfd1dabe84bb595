package com.peltara.sdkcoresecurity.internal;

public enum SdkMode {
    APP_DEFENSE, CONSUMER_SECURITY, ENTERPRISE, ON_DEVICE
}
