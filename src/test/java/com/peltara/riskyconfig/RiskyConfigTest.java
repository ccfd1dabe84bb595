package com.peltara.riskyconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;


import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.bluffdale.enums.SettingState;
import com.peltara.bluffdale.messages.types.RiskyConfigAndroid;
import com.peltara.bluffdale.messages.types.RiskyNetworkConfig;
import com.peltara.change.events.threat.Classification;
import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;
import com.peltara.testing.TestHost;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.ConfigThreatData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * Risky config as the task manager starts it: a settings change runs the immediate task (10 s
 * latency, run by WorkManager), whose report reaches the telemetry sink through metron and whose
 * local config threats go to the threat store.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskyConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // a validated network, which the metron queue's task requires
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, Executors.newSingleThreadExecutor());
        RestClientDbOpenHelper.instance = null;
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        new ThreatDataStoreFactory(context).removeAllDataStores();
    }

    @After
    public void tearDown() {
        Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager().stopAllTasks();
        backend.stop();
    }

    /**
     * A device keeps these settings in the global table and answers secure reads of them from
     * there; Robolectric keeps the two tables apart, so both are written.
     */
    private void setSetting(String name, int value) {
        ContentResolver resolver = context.getContentResolver();
        Settings.Global.putInt(resolver, name, value);
        Settings.Secure.putInt(resolver, name, value);
    }

    private List<RiskyConfigAndroid> reports() {
        return reports(1, RiskyConfigAndroid.class);
    }

    /** The given field of each RiskyConfig report that the stand-in received. */
    private <T extends Message> List<T> reports(int field, Class<T> type) {
        List<T> reports = new ArrayList<>();
        for (BackendStub.Event event : backend.events) {
            if (event.name.equals("RiskyConfig")) {
                try {
                    reports.add(new Wire().parseFrom((byte[]) event.fields.get(field).get(0), type));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return reports;
    }

    private Set<Classification> configThreats(boolean active) {
        Set<Classification> classifications = EnumSet.noneOf(Classification.class);
        IThreatDataStore store = new ThreatDataStoreFactory(context).getThreatDataStore();
        for (IThreatData threat : active ? store.getActiveThreats() : store.getResolvedThreats()) {
            if (threat instanceof ConfigThreatData) {
                classifications.add(((ConfigThreatData) threat).getClassification());
            }
        }
        return classifications;
    }

    /** Waits in real time while the main looper's clock keeps pace, for WorkManager's delays. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void vpnTurnedOnIsReportedWithTheTimeOfTheChange() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager()
                .initializeTasks(EnumSet.of(TaskType.TELEMETRY_RISKY_CONFIG));
        setSetting("adb_enabled", 1);

        waitUntil(() -> !reports(2, RiskyNetworkConfig.class).isEmpty());
        assertEquals(SettingState.STATE_ENABLED, reports(2, RiskyNetworkConfig.class).get(0).external_vpn_state);
        assertNotEquals(new Iso8601Date(0L).toString(), reports(2, RiskyNetworkConfig.class).get(0).external_vpn_state_changed_time);
    }

    @Test
    public void developerModeAndUsbDebuggingAreReportedAsConfigThreatsThatTurningThemOffResolves() throws Exception {
        Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager()
                .initializeTasks(EnumSet.of(TaskType.TELEMETRY_RISKY_CONFIG));
        setSetting("development_settings_enabled", 1);
        setSetting("adb_enabled", 1);

        waitUntil(() -> reports().size() == 1
                && configThreats(true).containsAll(EnumSet.of(Classification.DEVELOPER_MODE_ENABLED,
                Classification.USB_DEBUGGING_ENABLED)));
        assertEquals(SettingState.STATE_ENABLED, reports().get(0).developer_mode);
        assertEquals(SettingState.STATE_ENABLED, reports().get(0).usb_debugging);

        setSetting("development_settings_enabled", 0);
        setSetting("adb_enabled", 0);

        waitUntil(() -> reports().size() == 2 && configThreats(false).containsAll(
                EnumSet.of(Classification.DEVELOPER_MODE_ENABLED, Classification.USB_DEBUGGING_ENABLED)));
        assertEquals(SettingState.STATE_DISABLED, reports().get(1).developer_mode);
        assertFalse(configThreats(true).contains(Classification.USB_DEBUGGING_ENABLED));
    }
}
