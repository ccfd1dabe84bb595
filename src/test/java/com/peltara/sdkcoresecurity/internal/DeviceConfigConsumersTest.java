package com.peltara.sdkcoresecurity.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;

import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.deviceconfig.model.BaseDeviceConfig;
import com.peltara.networksecurity.NetworkSecurityComponent;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.RestClientTest;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;
import com.peltara.testing.TestHost;
import com.peltara.vpncore.VpnCoreComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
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
 * What the root hands VPN core follows the policy and the device config, and a saved device
 * config reaches the MITM listeners, the core observers and the discovery settings; fetched from
 * the backend stand-in (stubs/backend/deviceconfig.json, policy.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigConsumersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        PolicyInstaller.INSTANCE = null;
        BaseDeviceConfig.cache.clear();
        TestHost.validatedNetwork(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private boolean fetchDeviceConfig() throws Exception {
        return offMainThread(() -> Components.from(DeviceConfigComponent.class).deviceConfigUpdater().fetchConfigFromServer());
    }

    private Set<String> excludedFromVpn() {
        return new HashSet<>(Components.from(VpnCoreComponent.class).vpnPackagesConfigProvider()
                .provideVpnPackagesConfig().getExcludedPackages());
    }

    @Test
    public void vpnCoreGetsThePolicyExclusionsOfItsModeAndTheWorkProfileRules() throws Exception {
        backend.policyOta.publish(1700000000000L);
        assertTrue(offMainThread(() -> Components.from(PolicyManagerComponent.class).policyManager()
                .updatePolicyIfAvailable("test")).isUpdated());
        VpnCoreComponent vpnCore = Components.from(VpnCoreComponent.class);

        // no private IP yet: the non-private list, without the entry capped below this SDK (35)
        assertEquals(new HashSet<>(Arrays.asList(context.getPackageName(), "com.example.carrier.wifi")), excludedFromVpn());

        assertTrue(fetchDeviceConfig()); // private IP and per-app deconfliction on
        assertEquals(new HashSet<>(Arrays.asList(context.getPackageName(), "com.example.streaming")), excludedFromVpn());
        assertEquals(16, vpnCore.lookoutVpnConfigProvider().getVpnDeconflictionPriority());
        assertFalse(vpnCore.perAppVpnDeconflictionProvider().shouldSupportPerAppVpnDeconfliction());

        shadowOf(context.getSystemService(UserManager.class)).setManagedProfile(true);
        assertEquals(18, vpnCore.lookoutVpnConfigProvider().getVpnDeconflictionPriority());
        assertTrue(vpnCore.perAppVpnDeconflictionProvider().shouldSupportPerAppVpnDeconfliction());
    }

    @Test
    public void savedDeviceConfigReachesMitmListenersCoreObserversAndDiscovery() throws Exception {
        List<MitmConfig> mitmUpdates = new ArrayList<>();
        Components.from(NetworkSecurityComponent.class).mitmConfigProvider().addUpdateListener(mitmUpdates::add);
        List<Object> coreNotifications = new ArrayList<>();
        Components.from(SdkCoreSecurityComponentImpl.class).coreSecurityObservable
                .addObserver((observable, type) -> coreNotifications.add(type));

        assertTrue(fetchDeviceConfig());

        assertEquals(1, mitmUpdates.size());
        assertTrue(mitmUpdates.get(0).isEnabled());
        assertEquals(Collections.singletonList("rogue"), mitmUpdates.get(0).getRogueWifiConfig().ssidPrefixes);
        assertEquals(Collections.singletonList(CoreSecurityObservable.NotificationType.configUpdated), coreNotifications);
        NetworkSettingsDatastore settings = Components.from(LookoutRestClientComponent.class).networkSettingsDatastore();
        assertEquals("https://discovery.example/api", settings.getDiscoveryUrl());
        assertEquals("cluster-1", settings.getStageName());
    }
}
