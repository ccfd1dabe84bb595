package com.peltara.sdkcoresecurity;

/**
 * Hears the outcome of the SDK core's start.
 */
public interface SdkCoreSecurityListener {

    void onInitializationSuccess(String deviceGuid);

    void onInitializationFailure(SdkCoreException exception);
}
