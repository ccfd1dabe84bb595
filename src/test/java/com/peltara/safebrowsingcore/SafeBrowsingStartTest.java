package com.peltara.safebrowsingcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.MonitorService;
import com.peltara.net.UrlListenerService;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkCoreSecurity;
import com.peltara.sdkcoresecurity.SdkCoreSecurityListener;
import com.peltara.testing.TestHost;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.internal.VpnPermissionStateDaoImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * Safe browsing started by the SDK: once initialized, the device config the SDK fetches entitles it,
 * the SDK's VPN comes up and a phishing URL reaches the listener the app started the SDK with.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<CategorizedUrl> unsafe = new LinkedBlockingQueue<>();
    private BackendStub backend;

    interface AppListener extends SdkCoreSecurityListener, UnsafeUrlListener {
    }

    @After
    public void tearDown() {
        ShadowVpnService.reset();
        backend.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean blocked(String url) {
        try {
            return Executors.newSingleThreadExecutor()
                    .submit(() -> !LuciInterfaceFactory.get().requestUrl(url, "browser").isEmpty()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sdkStartRunsTheVpnAndReportsAPhishingUrl() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.policyOta.publish(1000L);
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // the device config fetch, which entitles safe browsing, needs a validated network
        TestHost.validatedNetwork(app);
        ShadowVpnService.setPrepareResult(null);
        ((VpnPermissionStateDaoImpl) VpnPermissionStateDaoFactory.Companion.getInstance(
                PreferenceManager.getDefaultSharedPreferences(app))).setPermissionState(VpnPermissionState.PermissionGranted);

        // the app's listener hears unsafe URLs too, also after calls that refresh the SDK's config
        SdkCoreSecurity.initialize(app, "api-key-1", new AppListener() {
            public void onInitializationSuccess(String deviceGuid) { }
            public void onInitializationFailure(SdkCoreException exception) { }
            public void onUnsafeUrlDetected(CategorizedUrl url) {
                unsafe.add(url);
            }
        });

        // the VPN's url-listener service starts the monitor and binds to it; the monitor builds the tunnel
        AtomicReference<Intent> listenerIntent = new AtomicReference<>();
        await(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, UrlListenerService.class).equals(started.getComponent())) {
                    listenerIntent.set(started);
                }
            }
            return listenerIntent.get() != null;
        });
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), monitor.get().onBind(new Intent()));
        Robolectric.buildService(UrlListenerService.class, listenerIntent.get()).create().startCommand(0, 1);

        SdkCoreSecurity.setLogLevel(app, SdkCoreSecurity.SdkLogLevel.INFO);
        SdkCoreSecurity.getZippedLogsFile(app);
        await(() -> blocked("https://phishing.example.test/login"));
        assertEquals(URLReportingReason.PHISHING, unsafe.poll(10, TimeUnit.SECONDS).getReason());
        monitor.destroy();
    }
}
