package com.peltara.sdkcoresecurity.internal;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentException;
import com.peltara.enrollment.EnrollmentListener;
import com.peltara.enrollment.internal.EnrollmentResult;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkErrorType;

/**
 * Carries an enrollment's outcome to the start: once enrolled, the background services start
 * (success is reported when the policy is loaded); a refused token is AUTH_ERROR, any other
 * failure that outlasted the retries ACTIVATION_UNAVAILABLE.
 */
public final class EnrollmentCallback implements EnrollmentListener {

    private final SdkCoreSecurityStarter starter;
    public final boolean performsRetries;
    public final String identifier;

    public EnrollmentCallback(SdkCoreSecurityStarter starter, boolean performsRetries, String identifier) {
        this.starter = starter;
        this.performsRetries = performsRetries;
        this.identifier = identifier;
    }

    @Override
    public void onEnrollmentSuccess(String deviceGuid) {
        starter.startBackgroundServices(Components.from(AndroidComponent.class).context());
    }

    @Override
    public void onEnrollmentFailure(EnrollmentException exception) {
        SdkErrorType type = exception.getErrorType() == EnrollmentResult.ErrorType.AUTH_ERROR
                ? SdkErrorType.AUTH_ERROR : SdkErrorType.ACTIVATION_UNAVAILABLE;
        starter.reportInitializationFailure(new SdkCoreException(type, exception));
    }
}
