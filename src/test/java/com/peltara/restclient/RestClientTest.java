package com.peltara.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.appssecurity.crypto.CryptoService;
import com.peltara.bluffdale.messages.security.NormalizedFirmwareEvent;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.sdkcoresecurity.internal.SdkRestClientFactory;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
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
 * The REST client as SdkRestClientFactory builds it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger revocations = new AtomicInteger();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        register(context, "master-1", revocations);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Registers the root as ensureComponents does; enrollment and the revocation listener as mode dependencies. */
    public static void register(Context context, String masterToken, AtomicInteger revocations) {
        SdkCoreSecurityComponentImpl root = new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>());
        Components.setComponentProvider(new SdkComponentProvider(root));
        synchronized (SdkRestClientFactory.REST_CLIENT_INSTANCE_LOCK) {
            SdkRestClientFactory.sCachedRestClient = null;
        }
        synchronized (EnrollmentDatastoreImpl.MASTER_TOKEN_LOCK) {
            EnrollmentDatastoreImpl.masterToken = masterToken;
        }
        LookoutAuthorizationListener listener = revocations::incrementAndGet;
        root.modeDependencies.put(LookoutAuthorizationListener.class, listener);
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    private static LookoutRestResponse postEvent(String guid) throws Exception {
        byte[] event = new NormalizedFirmwareEvent.Builder().event_guid(guid).build().toByteArray();
        return offMainThread(() -> Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory()
                .getRestClient().dispatchRequest(new LookoutRestRequest.Builder("metron", HttpMethod.POST,
                        ContentType.PROTOBUF).path("/v1/events/NormalizedFirmwareEvent").body(event).build()));
    }

    @Test
    public void namedServiceIsFoundThroughDiscoveryAndCarriesItsKeymasterToken() throws Exception {
        backend.masterTokens.add("master-1");

        assertEquals(202, postEvent("guid-1").getHttpStatusCode());

        assertEquals(1, backend.events.size());
        assertEquals("NormalizedFirmwareEvent", backend.events.get(0).name);
        assertEquals("guid-1", backend.events.get(0).string(2));
    }

    @Test
    public void tokenChangeWhoseClientFailsToBuildIsRetriedWithTheNewToken() throws Exception {
        backend.masterTokens.add("master-1");
        backend.masterTokens.add("master-2");
        assertEquals(202, postEvent("guid-1").getHttpStatusCode());
        // a new enrollment: the stored service tokens are cleared and a new master token is stored
        new RestClientCleaner(context).clean();
        synchronized (EnrollmentDatastoreImpl.MASTER_TOKEN_LOCK) {
            EnrollmentDatastoreImpl.masterToken = "master-2";
        }
        System.clearProperty(CryptoService.DISCOVERY_CERTIFICATE_SETTING);
        assertThrows(RuntimeException.class, () -> postEvent("guid-2"));
        backend.configureSdk();

        assertEquals(202, postEvent("guid-3").getHttpStatusCode());

        assertEquals("master-2", backend.events.get(1).device);
    }

    @Test
    public void discoveryAnswerWithBadSignatureIsRefused() throws Exception {
        backend.masterTokens.add("master-1");
        BackendStub other = new BackendStub();
        System.setProperty(com.peltara.appssecurity.crypto.CryptoService.DISCOVERY_CERTIFICATE_SETTING,
                other.certificateFile().getPath());

        LookoutRestException e = assertThrows(LookoutRestException.class, () -> postEvent("guid-2"));

        assertTrue(e.getMessage(), e.getMessage().contains("Discovery data is null"));
        assertTrue(backend.events.isEmpty());
    }

    @Test
    public void keymaster401RevokesAuthorization() throws Exception {
        assertThrows(LookoutRestException.AuthFailureException.class, () -> postEvent("guid-3"));

        assertEquals(1, revocations.get());
        assertTrue(backend.events.isEmpty());
    }
}
