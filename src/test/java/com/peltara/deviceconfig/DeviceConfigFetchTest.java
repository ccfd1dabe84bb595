package com.peltara.deviceconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;


import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.utils.TaskInfoBuilderFactory;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.internal.DeviceConfigSchedulerImpl;
import com.peltara.deviceconfig.model.AppSecurityDeviceConfig;
import com.peltara.deviceconfig.model.BaseDeviceConfig;
import com.peltara.deviceconfig.model.CustomThreatMessageDeviceConfig;
import com.peltara.deviceconfig.model.FeatureSettingsConfig;
import com.peltara.deviceconfig.model.MetaDataConfig;
import com.peltara.deviceconfig.model.MitmDeviceConfig;
import com.peltara.deviceconfig.model.QuarantineDeviceConfig;
import com.peltara.restclient.RestClientTest;
import com.peltara.testing.TestHost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The device config fetch through the root's updater, the REST client and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigFetchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        // the fetch task needs a validated network
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, workers);
        BaseDeviceConfig.cache.clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the immediate fetch task as acron runs it: scheduled, then executed by WorkManager. */
    private void scheduleImmediateFetch() throws Exception {
        new DeviceConfigSchedulerImpl(Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new TaskInfoBuilderFactory(), new AndroidVersionUtils()).scheduleImmediate();
        ShadowLooper.idleMainLooper();
        workers.submit(() -> { }).get();
    }

    private boolean fetch() throws Exception {
        return Executors.newSingleThreadExecutor().submit(
                () -> Components.from(DeviceConfigComponent.class).deviceConfigUpdater().fetchConfigFromServer()).get();
    }

    @Test
    public void fetchSavesEachKeyAndA204KeepsTheStoredConfig() throws Exception {
        assertTrue(new AppSecurityDeviceConfig().getEnabled());

        scheduleImmediateFetch();
        assertFalse(new AppSecurityDeviceConfig().getEnabled());
        assertTrue(new FeatureSettingsConfig().getExtRootDetect());
        assertEquals("bad.example", new QuarantineDeviceConfig().getConfig().getQuarantineSelectiveDomains().get(0).value);
        assertTrue(new CustomThreatMessageDeviceConfig().getDefaultMessage().getBody()
                .contains("href=\"https://www.example.com/help\""));
        assertEquals("rogue", new MitmDeviceConfig().getMitmConfig().getRogueWifiConfig().ssidPrefixes.get(0));
        assertEquals(1, new MetaDataConfig().getModel().getVersion());
        assertTrue(Components.from(DeviceConfigComponent.class).deviceConfigStatusStore().hasDownloadedDeviceConfig());

        BaseDeviceConfig.cache.clear();
        assertTrue(fetch()); // 204: this client has version 1 already
        BaseDeviceConfig.cache.clear();
        assertFalse(new AppSecurityDeviceConfig().getEnabled());
        assertTrue(new FeatureSettingsConfig().getExtRootDetect());
    }

    @Test
    public void refusedFetchSavesNothing() throws Exception {
        backend.masterTokens.clear();
        assertFalse(fetch());
        assertFalse(Components.from(DeviceConfigComponent.class).deviceConfigStatusStore().hasDownloadedDeviceConfig());
        assertTrue(new AppSecurityDeviceConfig().getEnabled());
    }
}
