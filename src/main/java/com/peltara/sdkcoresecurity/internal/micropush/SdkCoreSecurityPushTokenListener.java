package com.peltara.sdkcoresecurity.internal.micropush;

/**
 * The enterprise app's push-token listener, kept by the starter until a reset.
 */
public interface SdkCoreSecurityPushTokenListener {
}
