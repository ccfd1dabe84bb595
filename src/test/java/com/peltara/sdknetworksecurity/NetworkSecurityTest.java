package com.peltara.sdknetworksecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.internal.CaptivePortalStatusChecker;
import com.peltara.networksecurity.internal.NetworkSecurityModule;
import com.peltara.networksecurity.internal.NetworkSecurityService;
import com.peltara.networksecurity.internal.NetworkStatusTracker;
import com.peltara.networksecurity.network.NetworkSecurityProvider;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.restclient.RestClientTest;
import com.peltara.safewifi.internal.ListenerRegistry;
import com.peltara.safewifi.internal.SafeWifiController;
import com.peltara.safewifi.internal.config.MitmConfigStore;
import com.peltara.safewifi.internal.config.SafeWifiMitmConfigRequestTaskExecutor;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdknetworksecurity.internal.NetworkSecurityInitializer;
import com.peltara.testing.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendStub;
import backend.CaptivePortalStub;
import backend.MitmConfigService;
import keystore.AndroidKeyStoreProvider;

/**
 * Network security through SdkNetworkSecurity and SafeWifi, against the mitm_config stand-in and
 * its probe endpoints. The device's job scheduler does not run jobs under Robolectric, so the test
 * hands NetworkSecurityService the work the SDK enqueued for it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSecurityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<SdkNetworkSecurityStatus> heard = new ArrayList<>();
    private BackendStub backend;
    private MitmConfigService mitm;
    private CaptivePortalStub portal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        mitm = new MitmConfigService(backend);
        backend.addService(MitmConfigService.NAME, mitm);
        portal = new CaptivePortalStub();
        portal.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        Components.from(SdkCoreSecurityComponentImpl.class).sdkMode = SdkMode.CONSUMER_SECURITY;
        TestHost.workManager(context, Runnable::run);
        // process-wide state of an earlier test
        NetworkSecurityInitializer.INSTANCE.started = false;
        NetworkSecurityInitializer.INSTANCE.configured = false;
        NetworkSecurityModule.INSTANCE.running = false;
        NetworkSecurityProvider.networkSecurity = null;
        MitmConfigStore.instance = null;
        ListenerRegistry.listeners.clear();
        NetworkStatusTracker.getInstance().probingInProgress = false;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        mitm.stop();
        portal.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** As the service's worker thread does. */
    private void handle(Intent work) throws Exception {
        NetworkSecurityService service = Robolectric.buildService(NetworkSecurityService.class).create().get();
        Executors.newSingleThreadExecutor().submit(() -> service.onHandleWork(work)).get();
        ShadowLooper.idleMainLooper();
    }

    private Intent work(String action) {
        return new Intent(context, NetworkSecurityService.class).setAction("com.peltara.networksecurity." + action);
    }

    /** SDK start, the mitm_config task as acron runs it, then network security's first work. */
    private void start() throws Exception {
        SdkNetworkSecurity.initializeWithConfig(null, heard::add);
        await(() -> NetworkSecurityInitializer.INSTANCE.configured);
        assertEquals(ExecutionResult.RESULT_SUCCESS, fetchConfig());
        handle(work("device_config_update"));
        assertTrue(NetworkSecurityModule.INSTANCE.isRunning());
    }

    private ExecutionResult fetchConfig() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() ->
                new SafeWifiMitmConfigRequestTaskExecutor.ExecutorFactory().createTaskExecutor(context)
                        .onRunTask(new ExecutionParams("MitmConfigRequestScheduler.TASK_ID_UPDATE", new TaskExtra()))).get();
    }

    private SdkNetworkSecurityStatus probe() throws Exception {
        int before = heard.size();
        NetworkSecurityModule.INSTANCE.serviceLauncher.probingServiceLaunch(ProbingTrigger.PROBING_TRIGGER_UNKNOWN);
        SdkNetworkSecurity.executeNetworkProbe();
        await(() -> NetworkSecurityModule.INSTANCE.serviceLauncher.getCurrentTrigger() == ProbingTrigger.PERIODIC_CHECK);
        handle(work("probing").putExtra("PROBING_TRIGGER", ProbingTrigger.PERIODIC_CHECK));
        assertEquals(before + 1, heard.size());
        return heard.get(heard.size() - 1);
    }

    @Test
    public void probesReportACleanNetworkAnInterceptedOneAndItsResolution() throws Exception {
        start();
        assertEquals("7", Components.from(com.peltara.safewifi.SafeWifiComponent.class).safeWifi().getMitmConfigVersion());

        SdkNetworkSecurityStatus clean = probe();
        assertTrue(clean.isSafe());
        assertTrue(clean.getResolvedThreats().isEmpty());

        mitm.intercept(true);
        SdkNetworkSecurityStatus intercepted = probe();
        assertFalse(intercepted.isSafe());
        SdkNetworkSecurityThreat threat = intercepted.getActiveThreats().get(0);
        assertNotNull(threat.getGuid());
        assertTrue(threat.getNetworkInfo() != null);
        assertTrue(intercepted.getNetworkInfo().getAnomalousProperties().contains(AnomalousProperties.HOST_CERTIFICATE));

        mitm.intercept(false);
        SdkNetworkSecurityStatus resolved = probe();
        assertTrue(resolved.isSafe());
        assertEquals(threat.getGuid(), resolved.getResolvedThreats().get(0).getGuid());
        assertNotNull(resolved.getResolvedThreats().get(0).getResolutionTimestamp());
    }

    private static final String PORTAL_CHECK = "PERIODIC_CAPTIVE_PORTAL_DETECTION";

    /** The captive-portal check's schedule as WorkManager holds it. */
    private WorkInfo.State portalCheck() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(PORTAL_CHECK).get().get(0).getState();
    }

    /** The scheduled check once due, run on a worker thread as acron's worker runs it (Robolectric runs no delayed work). */
    private ExecutionResult runPortalCheck() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> new CaptivePortalStatusChecker.Factory()
                .createTaskExecutor(context).onRunTask(new ExecutionParams(PORTAL_CHECK, new TaskExtra()))).get();
    }

    private NetworkStateListener.NetworkState wifiState() {
        return NetworkSecurityProvider.networkSecurity.networkStates.get(ConnectivityManager.TYPE_WIFI).state;
    }

    @Test
    public void networkBehindAPortalIsCheckedAgainUntilThePortalIsGone() throws Exception {
        start();
        // Wi-Fi not joined yet: a check that finds no portal over mobile leaves it disconnected.
        assertEquals(ExecutionResult.RESULT_SUCCESS, runPortalCheck());
        assertEquals(NetworkStateListener.NetworkState.DISCONNECTED, wifiState());
        portal.portal(true);
        // The device joins Wi-Fi and tells the callbacks the SDK registered.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertEquals(NetworkStateListener.NetworkState.EVALUATING, wifiState());
        handle(work("captive_portal_detection"));
        assertEquals(NetworkStateListener.NetworkState.CAPTIVE_PORTAL, wifiState());
        assertEquals(WorkInfo.State.ENQUEUED, portalCheck());

        assertEquals(ExecutionResult.RESULT_FAILURE, runPortalCheck());
        assertEquals(NetworkStateListener.NetworkState.CAPTIVE_PORTAL, wifiState());
        assertEquals(WorkInfo.State.ENQUEUED, portalCheck());
        portal.portal(false);
        assertEquals(ExecutionResult.RESULT_SUCCESS, runPortalCheck());
        assertEquals(NetworkStateListener.NetworkState.ACTIVE, wifiState());
        assertEquals(WorkInfo.State.CANCELLED, portalCheck());
    }

    @Test
    public void refusedConfigFetchLeavesNetworkSecurityStopped() throws Exception {
        SdkNetworkSecurity.initializeWithConfig(null, heard::add);
        await(() -> NetworkSecurityInitializer.INSTANCE.configured);
        backend.masterTokens.clear();
        assertEquals(ExecutionResult.RESULT_FAILURE, fetchConfig());
        assertEquals("0", Components.from(com.peltara.safewifi.SafeWifiComponent.class).safeWifi().getMitmConfigVersion());
        assertFalse(NetworkSecurityModule.INSTANCE.isRunning());

        // stopped (as a disassociation does) before any config came: a later download starts nothing
        SafeWifiController safeWifi = (SafeWifiController) Components.from(com.peltara.safewifi.SafeWifiComponent.class).safeWifi();
        safeWifi.stop();
        backend.masterTokens.add("master-1");
        assertEquals(ExecutionResult.RESULT_SUCCESS, fetchConfig());
        assertFalse(safeWifi.started);
    }
}
