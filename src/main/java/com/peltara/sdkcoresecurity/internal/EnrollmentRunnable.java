/*
 * Starts one enrollment attempt while holding the starter's monitor, so no other code synchronized
 * on the same starter can interleave. It first copies the token, the conflict policy and two flags
 * into the shared SdkCoreSecurityComponentImpl. It then either reports an auth error to the
 * starter, or builds a fresh EnrollmentCallback and EnrollmentController and stores both on the
 * starter. When it builds them, it applies retry limits and extra identifiers from the config and
 * hands the controller to EnrollmentTask on a new thread. run() returns as soon as that thread
 * starts; enrollment continues without it.
 */
package com.peltara.sdkcoresecurity.internal;

import android.app.Application;

import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig;
import com.peltara.sdkcoresecurity.SdkErrorType;

import java.util.Map;

public final class EnrollmentRunnable implements Runnable {

    public final SdkCoreSecurityStarter starter;
    public final Application application;
    public final String token;
    public final String identifier;
    public final SdkCoreSecurityConfig config;
    public final boolean performsRetries;
    public final EnrollmentConfig.DeviceConflictPolicy conflictPolicy;
    public final boolean persistFlag;
    public final boolean storeFlag;

    public EnrollmentRunnable(SdkCoreSecurityStarter starter,
                              Application application,
                              String token,
                              String identifier,
                              SdkCoreSecurityConfig config,
                              boolean performsRetries,
                              EnrollmentConfig.DeviceConflictPolicy conflictPolicy,
                              boolean persistFlag,
                              boolean storeFlag) {
        this.starter = starter;
        this.application = application;
        this.token = token;
        this.identifier = identifier;
        this.config = config;
        this.performsRetries = performsRetries;
        this.conflictPolicy = conflictPolicy;
        this.persistFlag = persistFlag;
        this.storeFlag = storeFlag;
    }

    @Override
    public void run() {
        synchronized (starter) {
            // These component writes happen before the auth check, so they take effect even when
            // enrollment is refused below. Note that persistFlag feeds debugEnabled and storeFlag
            // feeds enterprisePolicyEnabled.
            Components.from(SdkCoreSecurityComponentImpl.class).enterpriseEnrollmentGuid = token;

            Components.from(SdkCoreSecurityComponentImpl.class).deviceInfoConflictPolicy = conflictPolicy;

            Components.from(SdkCoreSecurityComponentImpl.class).enterprisePolicyEnabled = storeFlag;

            Components.from(SdkCoreSecurityComponentImpl.class).debugEnabled = persistFlag;

            SdkSecurityPrefs preferences = SdkSecurityPrefs.Companion.getInstance(application);

            // The failure branch needs both the helper's consent and a stored "auth_valid" of
            // false. A missing key reads as true, so a device with no stored value goes on to
            // enroll.
            if (starter.lifecycleHelper.shouldHandleAuthError()
                    && !preferences.sharedPreferences.getBoolean("auth_valid", true)) {
                starter.reportInitializationFailure(
                        new SdkCoreException(SdkErrorType.AUTH_ERROR, null));
            } else {
                // Each run replaces the starter's previous listener and controller. Only the
                // performsRetries field passed here reaches the callback; the controller's own
                // retry flag comes from config.
                starter.enrollmentListener = new EnrollmentCallback(
                        starter, performsRetries, identifier);
                starter.enrollmentController = new EnrollmentController(
                        starter.enrollmentListener);

                EnrollmentController enrollmentController = starter.enrollmentController;

                // With a null config, the controller keeps whatever retry settings its constructor
                // gave it, and extraMetadata is left untouched.
                if (config != null) {
                    enrollmentController.performsRetries =
                            config.getSdkRegistrationRetryConfig().getDoesPerformRetries();
                    // The retry count is capped at 100
                    enrollmentController.maxEnrollmentRetryCount = Math.min(
                            config.getSdkRegistrationRetryConfig().getMaximumRetryCount(), 100);
                    // Example: a configured maximum of 250 gives maxEnrollmentRetryCount 100 plus
                    // this warning, while 40 stays 40 with no warning.
                    if (config.getSdkRegistrationRetryConfig().getMaximumRetryCount() > 100) {
                        EnrollmentController.logger.warn("Maximum enrollment retry count capped at 100");
                    }

                    Map<String, String> additionalProps = config.getAdditionalIdentifiers();
                    // A null or empty map leaves any extraMetadata set by an earlier run in place.
                    if (additionalProps != null && additionalProps.size() > 0) {
                        Components.from(SdkCoreSecurityComponentImpl.class).extraMetadata = additionalProps;
                    }
                }

                // Any pending scheduled enrollment is cancelled before the new thread starts. The
                // result only decides whether to log; the thread starts either way.
                if (enrollmentController.taskScheduler.get()
                        .safelyCancelPending("EnrollmentController.enrollment")) {
                    EnrollmentController.logger.debug("Cancelled pending enrollment task");
                }
                Thread thread = new Thread(new EnrollmentTask(enrollmentController));
                // 10 is Thread.MAX_PRIORITY. The fixed name makes the enrollment thread easy to
                // spot in thread dumps.
                thread.setPriority(10);
                thread.setName("vendor_sdk_enroll_thread");
                thread.start();
                SdkCoreSecurityStarter.logger.debug("enrollment is started");
            }
        }
    }
}
