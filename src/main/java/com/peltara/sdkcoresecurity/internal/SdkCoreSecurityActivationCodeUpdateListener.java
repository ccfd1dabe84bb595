package com.peltara.sdkcoresecurity.internal;

import com.peltara.sdkcoresecurity.SdkCoreException;

/**
 * Hears how an update of the enrollment parameters (a new activation code) ended.
 */
public interface SdkCoreSecurityActivationCodeUpdateListener {

    void onActivationCodeUpdateSuccess();

    void onActivationCodeUpdateFailure(SdkCoreException exception);
}
