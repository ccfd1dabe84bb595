package com.peltara.sdkcoresecurity.internal.deactivation;

import com.peltara.sdkcoresecurity.SdkErrorType;

/**
 * Hears how a deactivation ended; the core listener given to deactivate implements it too.
 */
public interface SdkCoreSecurityDeactivationListener {

    void onDeactivationSuccess();

    void onDeactivationFailure(SdkErrorType errorType);
}
