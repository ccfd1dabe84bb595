package com.peltara.safebrowsingcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.peltara.androidcommons.network.ActiveNetworkInfo;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.model.FeatureSettingsConfig;
import com.peltara.deviceconfig.model.FeatureSettingsModel;
import com.peltara.safebrowsingcore.internal.NetworkChangeMonitor;
import com.peltara.safebrowsingcore.internal.db.PausedReasonTypeDao;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;
import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType;

/**
 * Paused reasons of safe browsing as the SDK starts it: a proxy on the active network pauses it,
 * the pause is counted for the usage report, which clears what it sent, and the proxy's removal
 * ends it with its duration.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingPausedReasonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ActiveNetworkInfo wifi(boolean proxy) throws Exception {
        return ActiveNetworkInfo.builder().networkType(1).connected(true).hasProxy(proxy)
                .ipv4Addresses(Collections.singletonList((Inet4Address) InetAddress.getByName("10.0.0.2")))
                .dnsServers(Collections.singletonList("10.0.0.1")).build();
    }

    /** Runs off the main thread, as the usage report reads and clears the store. */
    private static <T> T offMain(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aProxyPausesSafeBrowsingUntilTheNetworkDropsIt() throws Exception {
        AndroidKeyStoreProvider.install();
        BackendStub backend = new BackendStub().start();
        backend.configureSdk();
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        SdkCoreSecurityStarter.INSTANCE.ensureComponents(app);
        new FeatureSettingsConfig().save(new FeatureSettingsModel(false, false, false, false, true, false, false, false));
        SdkCoreSecurityStarter.INSTANCE.startBackgroundServices(app);
        SafeBrowsingInitializer initializer = Components.from(SafeBrowsingCoreComponent.class).safeBrowsingInitializer();
        PausedReasonTypeDao pausedReasons = new PausedReasonTypeDao();

        initializer.onActiveNetworkChange(wifi(true));
        await(() -> offMain(pausedReasons::getAll).size() == 1);
        metrics.SafeBrowsingPausedReason paused = offMain(pausedReasons::getAll).get(0);
        assertEquals(SafeBrowsingPausedReasonType.SB_PAUSED_HTTP_PROXY, paused.type);
        assertEquals(1, (int) paused.count);
        assertTrue(paused.pause_durations_seconds.isEmpty());

        // a usage report takes the ongoing pause up to now, then clears what it sent
        assertEquals(1, (int) offMain(() -> {
            pausedReasons.storeCurrentPauseDurations();
            return pausedReasons.getAll().get(0).pause_durations_seconds.size();
        }));
        offMain(() -> { pausedReasons.clear(); return null; });
        assertTrue(offMain(pausedReasons::getAll).isEmpty());

        // the pause, counted in that report, ends with the time since
        initializer.onActiveNetworkChange(wifi(false));
        await(() -> offMain(pausedReasons::getAll).size() == 1);
        metrics.SafeBrowsingPausedReason resolved = offMain(pausedReasons::getAll).get(0);
        assertEquals(0, (int) resolved.count);
        assertEquals(1, resolved.pause_durations_seconds.size());

        // the network is watched by one registration, gone while the feature is off
        NetworkChangeMonitor monitor = initializer.networkMonitor;
        ConnectivityManager.NetworkCallback first = monitor.networkCallback;
        Components.from(SafeBrowsingCoreComponent.class).safeBrowsingSettingStore()
                .update(SafeBrowsingSetting.builder().enabled(true).build());
        await(() -> monitor.networkCallback != first);
        ConnectivityManager.NetworkCallback second = monitor.networkCallback;
        initializer.onSafeBrowsingFeatureEnabled(false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(first));
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(second));
        initializer.onSafeBrowsingFeatureEnabled(true);
        await(() -> shadowOf(connectivity).getNetworkCallbacks().contains(monitor.networkCallback));
        backend.stop();
    }
}
