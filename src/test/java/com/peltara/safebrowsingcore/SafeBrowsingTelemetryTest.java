package com.peltara.safebrowsingcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.commonplatform.Components;
import com.peltara.net.LuciInterface;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.Tuple;
import com.peltara.restclient.RestClientTest;
import com.peltara.safebrowsingcore.internal.SafeBrowsingUsageInitializer;
import com.peltara.safebrowsingcore.internal.doh.rtt.ProbeError;
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeData;
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDao;
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTData;
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDatabaseHolder;
import com.peltara.safebrowsingcore.rtt.SafeBrowsingRTTInitializer;
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent;
import com.peltara.testing.TestHost;
import com.peltara.vpncore.VpnCoreComponent;
import com.peltara.vpncore.dotinterop.DnsPacketHandler;
import com.squareup.wire.Wire;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import metrics.DomainResolutionTime;
import metrics.SafeBrowsingErrorType;
import metrics.SafeBrowsingNetworkStats;
import metrics.SafeBrowsingRTT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The telemetry of safe browsing: DoH round-trip probes against the stand-in's resolver, stored
 * and sent daily; the packet engine's statistics in the daily usage report.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingTelemetryTest {
    private static final List<String> PROBE_HOSTS =
            Arrays.asList("apple.com", "probe-vendor.example", "mac.com", "mzstatic.com", "icloud.com");
    private final Context context = RuntimeEnvironment.getApplication();
    /** One server for the class: the safe-browsing singletons keep the session they were given. */
    private static BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // a validated network, which the metron queue's task requires
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, Executors.newSingleThreadExecutor());
        if (backend == null) {
            backend = new BackendStub();
        }
        backend.start().configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<RTTData> storedProbes(RTTDao dao) {
        try {
            return offMainThread(dao::getAll);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private BackendStub.Event event(String name) throws InterruptedException {
        await(() -> backend.events.stream().anyMatch(event -> event.name.equals(name)));
        return backend.events.stream().filter(event -> event.name.equals(name)).findFirst().get();
    }

    @Test
    public void engineStatisticsOfThePeriodGoInTheDailyUsageReportAndAreThenReset() throws Exception {
        DnsPacketHandler handler = Components.from(VpnCoreComponent.class).dnsPacketHandlerProvider().getDnsPacketHandler();
        handler.register();
        LuciInterface luci = LuciInterfaceFactory.get();
        luci.resetStatistics();
        try {
            Tuple phishing = luci.queryDns("phishing.example.test");
            Tuple clean = luci.queryDns("news.example.org");
            await(() -> luci.getDnsResponse(phishing) != null && luci.getDnsResponse(clean) != null);
        } finally {
            handler.unregister();
        }
        SafeBrowsingUsageInitializer usage = Components.from(SafeBrowsingCoreComponent.class).safeBrowsingUsageInitializer();
        usage.initialize();
        usage.onSafeBrowsingFeatureEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SafeBrowsingUsageInitializer.LAST_EXECUTION_TIME,
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();

        new SafeBrowsingUsageInitializer.SafeBrowsingUsageTaskExecutor()
                .onRunTask(new ExecutionParams(SafeBrowsingUsageInitializer.SCHEDULED_TASK, new TaskExtra()));

        SafeBrowsingNetworkStats.DNSStats dns = new Wire().parseFrom(
                (byte[]) event("SafeBrowsingUsage").fields.get(23).get(0), SafeBrowsingNetworkStats.class).dns_stats;
        assertEquals(Long.valueOf(2), dns.packets_inspected);
        SafeBrowsingNetworkStats.DNSStats.DNSServer.DNSServerEndpointStats server = dns.servers.get(0).endpoint_stats.get(0);
        assertEquals("127.0.0.1:53 sent 2 received 2", dns.servers.get(0).address + ":" + server.port
                + " sent " + server.packets_sent + " received " + server.packets_received);
        await(() -> luci.getStatisticsJson().optJSONObject("dns_stats").optLong("packets_inspected") == 0);
    }

    @Test
    public void rttProbeOfTheSessionResolverIsStoredAndSentInTheDailyEvent() throws Exception {
        File list = File.createTempFile("rtt-categories", ".txt");
        list.deleteOnExit();
        StringBuilder lines = new StringBuilder();
        for (String host : PROBE_HOSTS) {
            lines.append(host).append(" 40 - NONE 192.0.2.7\n");
        }
        Files.write(list.toPath(), lines.toString().getBytes());
        backend.safeBrowsing.dataFile = list;
        RTTDao dao = RTTDatabaseHolder.Companion.getAccessor().getDatabase(context).rttDao();
        offMainThread(() -> {
            dao.deleteAll();
            return null;
        });
        DnsPacketHandler handler = Components.from(VpnCoreComponent.class).dnsPacketHandlerProvider().getDnsPacketHandler();
        handler.register();
        try {
            // a new session (its resolver URL changes) starts a probe round
            Components.from(SecureDnsSessionCoreComponent.class).secureDnsSession().refreshSession();
            await(() -> !storedProbes(dao).isEmpty());
            RTTData stored = storedProbes(dao).get(0);
            List<String> probed = new ArrayList<>();
            for (RTTProbeData probe : stored.getProbeDataList()) {
                assertEquals(ProbeError.NONE, probe.getError());
                probed.add(probe.getDomainName());
            }
            assertEquals(PROBE_HOSTS, probed);

            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                    "SafeBrowsingRTTTaskExecutor.SCHEDULED_TASK.LAST_EXECUTION_TIME",
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
            new SafeBrowsingRTTInitializer.SafeBrowsingRTTSchedulerFactory().createTaskExecutor(context)
                    .onRunTask(new ExecutionParams(SafeBrowsingRTTInitializer.SCHEDULED_TASK, new TaskExtra()));
            SafeBrowsingRTT sent = new Wire().parseFrom(
                    (byte[]) event("SecureDNSRTTProbes").fields.get(3).get(0), SafeBrowsingRTT.class);
            assertEquals(stored.getProbeStartDateTime(), sent.timestamp_begin);
            for (DomainResolutionTime resolution : sent.domain_resolutions) {
                assertEquals(SafeBrowsingErrorType.SB_ERROR_NONE, resolution.error_code);
            }
            assertEquals(new HashSet<>(PROBE_HOSTS), new HashSet<>(Arrays.asList(
                    sent.domain_resolutions.stream().map(r -> r.domain_name).toArray(String[]::new))));
        } finally {
            handler.unregister();
        }
    }
}
