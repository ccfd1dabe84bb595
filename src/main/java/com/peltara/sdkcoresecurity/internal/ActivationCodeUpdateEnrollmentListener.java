package com.peltara.sdkcoresecurity.internal;

import com.peltara.enrollment.EnrollmentException;
import com.peltara.enrollment.EnrollmentListener;
import com.peltara.enrollment.internal.EnrollmentResult;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkErrorType;

/**
 * Tells the activation-code listener how the enrollment with the new code ended.
 */
public final class ActivationCodeUpdateEnrollmentListener implements EnrollmentListener {

    @Override
    public void onEnrollmentSuccess(String deviceGuid) {
        SdkCoreSecurityActivationCodeUpdateListener listener =
                SdkCoreSecurityStarter.sSdkCoreSecurityActivationCodeUpdateListener;
        if (listener != null) {
            listener.onActivationCodeUpdateSuccess();
        }
    }

    @Override
    public void onEnrollmentFailure(EnrollmentException exception) {
        SdkCoreSecurityActivationCodeUpdateListener listener =
                SdkCoreSecurityStarter.sSdkCoreSecurityActivationCodeUpdateListener;
        if (listener != null) {
            listener.onActivationCodeUpdateFailure(new SdkCoreException(
                    exception.getErrorType() == EnrollmentResult.ErrorType.AUTH_ERROR
                            ? SdkErrorType.AUTH_ERROR : SdkErrorType.ACTIVATION_UNAVAILABLE, exception));
        }
    }
}
