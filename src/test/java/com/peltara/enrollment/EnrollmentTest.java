package com.peltara.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.enrollment.internal.EnrollmentResult;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkcoresecurity.internal.EnrollmentController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * Enrollment with the app's token through the controller, the REST client and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();
    private final EnrollmentListener listener = new EnrollmentListener() {
        @Override
        public void onEnrollmentSuccess(String deviceGuid) {
            outcomes.add("success:" + deviceGuid);
        }

        @Override
        public void onEnrollmentFailure(EnrollmentException exception) {
            outcomes.add("failure:" + exception.getErrorType());
        }
    };
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        RestClientTest.register(context, null, new AtomicInteger());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private EnrollmentResult enroll(String token) throws Exception {
        EnrollmentController controller = new EnrollmentController(listener);
        controller.performsRetries = false;
        return Executors.newSingleThreadExecutor().submit(
                () -> controller.enroll(token, EnrollmentConfig.EnrollmentType.APP_DEFENSE_REGISTRAR)).get();
    }

    @Test
    public void enrollmentWithTokenStoresDeviceGuidAndMasterToken() throws Exception {
        EnrollmentResult result = enroll("api-key-1");

        EnrollmentDatastoreImpl.masterToken = null; // read back from the stores, not the cache
        EnrollmentDatastore datastore = Components.from(EnrollmentComponent.class).enrollmentDatastore();
        assertNotNull(result.getDeviceGuid());
        assertEquals(result.getDeviceGuid(), datastore.getDeviceGuid());
        assertEquals(result.getTenantGuid(), datastore.getEnterpriseGuid());
        assertTrue(backend.masterTokens.contains(datastore.getMasterToken()));
        assertEquals(EnrollmentConfig.EnrollmentType.APP_DEFENSE_REGISTRAR, datastore.getEnrollmentType());
        assertEquals("success:" + result.getDeviceGuid(), outcomes.get(0));

        Components.from(EnrollmentComponent.class).enrollment().stop();
        assertFalse(datastore.isEnrolled());
    }

    @Test
    public void refusedAndRateLimitedEnrollmentsYieldTheirErrorTypes() throws Exception {
        assertEquals(EnrollmentResult.ErrorType.AUTH_ERROR, enroll("").getErrorType());
        assertFalse(Components.from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled());

        enroll("api-key-2");
        EnrollmentResult again = enroll("api-key-2");
        assertEquals(EnrollmentResult.ErrorType.RATE_LIMITED, again.getErrorType());
        assertNotNull(again.getRetryAfterValue());
        assertEquals("failure:RATE_LIMITED", outcomes.get(2));
    }

    @Test
    public void unreachableServerIsATimeoutWhileTheNetworkIsUp() throws Exception {
        backend.stop();
        assertEquals(EnrollmentResult.ErrorType.CONNECTION_TIMEOUT, enroll("api-key-3").getErrorType());
    }
}
