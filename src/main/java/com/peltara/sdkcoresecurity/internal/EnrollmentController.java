package com.peltara.sdkcoresecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.enrollment.EnrollmentException;
import com.peltara.enrollment.EnrollmentListener;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.enrollment.internal.EnrollmentRequest;
import com.peltara.enrollment.internal.EnrollmentResult;
import com.peltara.enrollment.internal.TokenEnrollmentRequest;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Enrolls the device with its enrollment token, retrying failures other than a refused token,
 * stores what the server issued and tells the listener the outcome.
 */
public class EnrollmentController {

    public static final Logger logger = LoggerFactory.getLogger(EnrollmentController.class);
    static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);

    public final EnrollmentListener listener;
    public final TaskSchedulerAccessor taskScheduler =
            () -> Components.from(AcronComponent.class).taskSchedulerAccessor().get();
    public volatile boolean performsRetries = true;
    public volatile int maxEnrollmentRetryCount = 3;

    public EnrollmentController(EnrollmentListener listener) {
        this.listener = listener;
    }

    public EnrollmentResult enroll(String token, EnrollmentConfig.EnrollmentType enrollmentType) {
        Context context = Components.from(AndroidComponent.class).context();
        LookoutRestClient client = Components.from(LookoutRestClientComponent.class)
                .lookoutRestClientFactory().getRestClient();
        EnrollmentRequest request = new TokenEnrollmentRequest(enrollmentType, token,
                Components.from(AndroidCommonsComponent.class).androidDeviceInfoUtils());
        EnrollmentResult result = request.dispatchRequest(client);
        for (int retry = 0; result.getErrorType() != null
                && result.getErrorType() != EnrollmentResult.ErrorType.AUTH_ERROR
                && performsRetries && retry < maxEnrollmentRetryCount; retry++) {
            logger.warn("[EnrollmentController] enrollment failed with {}, retrying", result.getErrorType());
            if (!sleep(retryDelayMillis(result))) {
                break;
            }
            result = request.dispatchRequest(client);
        }

        if (result.getErrorType() != null) {
            if (listener != null) {
                listener.onEnrollmentFailure(new EnrollmentException(result.getErrorType(),
                        "Enrollment failed: " + result.getErrorType()));
            }
            return result;
        }
        store(new EnrollmentDatastoreImpl(context), result);
        if (listener != null) {
            listener.onEnrollmentSuccess(result.getDeviceGuid());
        }
        return result;
    }

    static void store(EnrollmentDatastoreImpl datastore, EnrollmentResult result) {
        synchronized (EnrollmentDatastoreImpl.MASTER_TOKEN_LOCK) {
            datastore.securePreferences.secureValue(EnrollmentDatastoreImpl.MASTER_TOKEN_KEY,
                    result.getKeymasterToken());
            EnrollmentDatastoreImpl.masterToken = result.getKeymasterToken();
        }
        datastore.putPlainString(EnrollmentDatastoreImpl.DEVICE_GUID_KEY, result.getDeviceGuid());
        datastore.putPlainString(EnrollmentDatastoreImpl.ENTERPRISE_GUID_KEY, result.getTenantGuid());
        if (result.getEnrollmentType() != null) {
            datastore.putPlainString(EnrollmentDatastoreImpl.ENROLLMENT_TYPE_KEY,
                    result.getEnrollmentType().name());
        }
    }

    /**
     * A rate-limited result carries the server's wait time in milliseconds; others wait the default.
     */
    private static long retryDelayMillis(EnrollmentResult result) {
        try {
            return Long.parseLong(result.getRetryAfterValue());
        } catch (NumberFormatException e) {
            return RETRY_DELAY_MILLIS;
        }
    }

    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
