package com.peltara.sdkcoresecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.peltara.commonplatform.Components;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.sdkappsecurity.SdkAppSecurity;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityStatus;
import com.peltara.sdksecurity.SdkSecurity;
import com.peltara.sdksecurity.SdkSecurityListener;
import com.peltara.testing.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The backend disassociates the device after the SDK started: every module's disassociation
 * handling runs, the SDK's state is wiped and the app's listener is told.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDisassociationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppListener listener = new AppListener();
    private final List<String> heard = listener.heard;
    private BackendStub backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void serverSideDisassociationResetsTheSdkAndTellsTheAppsListener() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.policyOta.publish(1000L);
        TestHost.workManager(app, Runnable::run);
        SdkSecurity.initialize(app, "some-key", listener);
        await(() -> SdkCoreSecurityStarter.INSTANCE.getLaunched() && !heard.isEmpty());
        assertTrue(heard.remove(0).startsWith("success:"));

        // the backend revokes the master token: keymaster refuses the next service token
        backend.masterTokens.clear();
        ExecutionException refused = assertThrows(ExecutionException.class, () -> Executors.newSingleThreadExecutor()
                .submit(() -> Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory().getRestClient()
                        .dispatchRequest(new LookoutRestRequest.Builder(BackendStub.BREACH, HttpMethod.GET,
                                ContentType.JSON).path("/").build())).get());
        assertTrue(refused.getCause() instanceof LookoutRestException.AuthFailureException);

        await(() -> !heard.isEmpty());
        assertEquals(List.of("failure:DEVICE_DISASSOCIATED"), heard);
        assertFalse(SdkCoreSecurityStarter.INSTANCE.getLaunched());
        assertFalse(SdkCoreSecurityStarter.INSTANCE.isEnrollmentComplete());
        // the app module handled it too: it dropped the app's listener
        assertNull(SdkAppSecurity.sSdkAppSecurityListener);
    }

    /** The app's listener as SdkSecurity hands it to every module; the start's outcome is kept. */
    static class AppListener implements SdkSecurityListener {
        final List<String> heard = new CopyOnWriteArrayList<>();

        public void onInitializationSuccess(String deviceGuid) {
            heard.add("success:" + deviceGuid);
        }
        public void onInitializationFailure(SdkCoreException exception) {
            heard.add("failure:" + exception.getErrorType());
        }
        public void onMaliciousAppDetected(SdkAppSecurityStatus.App app) { }
        public void onMaliciousAppRemoved(SdkAppSecurityStatus.App app) { }
        public void onMaliciousFileDetected(SdkAppSecurityStatus.File file) { }
        public void onMaliciousFileRemoved(SdkAppSecurityStatus.File file) { }
        public void onDeviceScanComplete(SdkDeviceSecurityStatus status) { }
        public void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status) { }
        public void onNetworkProbeComplete(SdkNetworkSecurityStatus status) { }
    }
}
