package com.peltara.safebrowsingcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonplatform.Components;
import com.peltara.net.LuciInterface;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.MonitorService;
import com.peltara.net.UrlListenerService;
import com.peltara.net.Tuple;
import com.peltara.net.UrlEvent;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.RestClientTest;
import com.peltara.restclient.discovery.DiscoveryEndpointData;
import com.peltara.safebrowsingcore.db.SafeBrowsingDB;
import com.peltara.safebrowsingcore.dotinterop.dao.DnsCache;
import com.peltara.safebrowsingcore.dotinterop.dao.DnsTransaction;
import com.peltara.safebrowsingcore.internal.UrlNotificationInitializer;
import com.peltara.safebrowsingcore.lookoutpcp.internal.dns.DnsQueryBuilder;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.PcpDnsOverTlsClient;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.testing.TestHost;
import com.peltara.vpncore.VpnCoreComponent;
import com.peltara.vpncore.VpnCoreTestComponent;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnState;
import com.peltara.vpncore.VpnStateDaoFactory;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.internal.VpnPermissionStateDaoImpl;
import com.peltara.vpncore.internal.VpnServiceImpl;
import com.peltara.vpncore.dotinterop.DnsPacketHandler;
import com.peltara.vpncore.internal.UrlEventReactor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.GenericEDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Section;

import backend.BackendStub;
import backend.MitmConfigService;
import keystore.AndroidKeyStoreProvider;

/**
 * Safe browsing as the VPN core reaches it: URL events through the reactor, categorised by the
 * REST service of the stand-in, reported to the app's unsafe-URL listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<CategorizedUrl> unsafe = new LinkedBlockingQueue<>();
    /** One server for the class: the safe-browsing singletons keep the session they were given. */
    private static BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TestHost.workManager(context, Runnable::run);
        if (backend == null) {
            backend = new BackendStub();
        }
        backend.start().configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        ((SdkCoreSecurityComponentImpl) Components.from(VpnCoreComponent.class)).modeDependencies
                .put(UnsafeUrlListener.class, (UnsafeUrlListener) unsafe::add);
        UrlNotificationInitializer.instance = null;
        UrlNotificationInitializer.getInstance().initialize();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void phishingHostIsBlockedReportedOnceAndStoredWhileCleanHostPasses() throws Exception {
        UrlEventReactor reactor = Components.from(VpnCoreComponent.class).urlEventReactor();
        reactor.register();
        UrlEvent phishing = new UrlEvent("https://phishing.example.test/login", "browser");

        assertFalse(offMainThread(() -> reactor.isUrlSafe(phishing)));
        CategorizedUrl reported = unsafe.poll(10, TimeUnit.SECONDS);
        assertEquals(URLReportingReason.PHISHING, reported.getReason());
        assertEquals(URLDeviceResponse.BLOCKED, reported.getResponse());

        assertFalse(offMainThread(() -> reactor.isUrlSafe(phishing)));
        assertNull(unsafe.poll(2, TimeUnit.SECONDS));
        assertEquals(1, SafeBrowsingDB.getInstance().getUrlDetectionEvents(URLReportingReason.PHISHING).size());

        assertTrue(offMainThread(() -> reactor.isUrlSafe(new UrlEvent("https://news.example.org/", "browser"))));
        assertNull(unsafe.poll(1, TimeUnit.SECONDS));
        reactor.unregister();
    }

    private static InetAddress answer(LuciInterface luci, Tuple query) throws Exception {
        for (int i = 0; i < 100 && luci.getDnsResponse(query) == null; i++) {
            Thread.sleep(50);
        }
        return ((ARecord) new Message(luci.getDnsResponse(query)).getSection(Section.ANSWER).get(0)).getAddress();
    }

    @Test
    public void dohAnswersBlockedHostWithTheAnyAddressAndResolvesCleanHost() throws Exception {
        DnsPacketHandler handler = Components.from(VpnCoreComponent.class).dnsPacketHandlerProvider().getDnsPacketHandler();
        handler.register();
        LuciInterface luci = LuciInterfaceFactory.get();
        try {
            Tuple blocked = luci.queryDns("phishing.example.test");
            Tuple clean = luci.queryDns("news.example.org");

            assertTrue(answer(luci, blocked).isAnyLocalAddress());
            assertEquals(InetAddress.getByName("192.0.2.40"), answer(luci, clean));
        } finally {
            handler.unregister();
        }
    }

    @Test
    public void queryUnderTheIdOfAnUnansweredOneIsAnswered() throws Exception {
        DnsPacketHandler handler = Components.from(VpnCoreComponent.class).dnsPacketHandlerProvider().getDnsPacketHandler();
        handler.register();
        LuciInterface luci = LuciInterfaceFactory.get();
        // earlier queries under every id, whose DoH requests failed, so none was answered
        Tuple earlier = new Tuple(new InetSocketAddress(InetAddress.getLoopbackAddress(), 39999),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        for (int id = 0; id <= 0xFFFF; id++) {
            DnsCache.getInstance().entries.put(id, new DnsTransaction(id, earlier, 0L));
        }
        try {
            assertEquals(InetAddress.getByName("192.0.2.40"), answer(luci, luci.queryDns("news.example.org")));
        } finally {
            handler.unregister();
        }
    }

    private static boolean call(Callable<Boolean> check) {
        try {
            return offMainThread(check);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void turningTheSettingOffStopsCategorisation() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // the VPN-core providers of parts not in the build yet come from the VPN core's test component
        SdkCoreSecurityComponentImpl root = (SdkCoreSecurityComponentImpl) Components.from(VpnCoreComponent.class);
        VpnCoreTestComponent others = VpnCoreTestComponent.register(context);
        Components.setComponentProvider(new com.peltara.sdkcoresecurity.internal.SdkComponentProvider(root));
        root.modeDependencies.put(VpnCoreComponent.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VpnCoreComponent.class}, (proxy, method, args) -> method.invoke(
                        method.getName().matches("lookoutVpnConfigProvider|perAppVpnDeconflictionProvider|vpnPackagesConfigProvider")
                                ? others : root, args)));
        VpnServiceImpl.instance = null;
        SafeBrowsingInitializer.instance = null;
        ((VpnPermissionStateDaoImpl) VpnPermissionStateDaoFactory.Companion.getInstance(
                PreferenceManager.getDefaultSharedPreferences(context))).setPermissionState(VpnPermissionState.PermissionGranted);
        SafeBrowsingCoreComponent safeBrowsing = Components.from(SafeBrowsingCoreComponent.class);
        SafeBrowsingInitializer initializer = safeBrowsing.safeBrowsingInitializer();
        initializer.initialize();
        initializer.onPcpEnforcementEnabled(false);
        initializer.onSafeBrowsingVpnEnabled(true);
        initializer.onSafeBrowsingFeatureEnabled(true);
        LuciInterface luci = LuciInterfaceFactory.get();
        Callable<Boolean> blocked = () -> !luci.requestUrl("https://malware.example.net/x", "browser").isEmpty();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // the url-listener service starts the monitor and binds to it; the monitor builds the tunnel
        Intent listenerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorService.class), monitor.get().onBind(new Intent()));
        Robolectric.buildService(UrlListenerService.class, listenerIntent).create().startCommand(0, 1);
        await(() -> call(blocked));

        safeBrowsing.safeBrowsingSettingStore().update(SafeBrowsingSetting.builder().enabled(false).build());

        await(() -> !call(blocked));
        initializer.onSafeBrowsingFeatureEnabled(false);
        await(() -> VpnStateDaoFactory.Companion.getInstance().getVpnState() != VpnState.Running);
        monitor.destroy();
        ShadowVpnService.reset();
    }

    @Test
    public void pcpQueryCarriesTheClientIdAndSignatureAsEdnsOptions() throws Exception {
        Message query = new Message(DnsQueryBuilder.buildQuery("news.example.org", "Y2xpZW50", "hs256 null:abc"));

        assertEquals(Name.fromString("news.example.org."), query.getQuestion().getName());
        assertEquals(Arrays.asList(new GenericEDNSOption(0xFDE9, "Y2xpZW50".getBytes()),
                new GenericEDNSOption(0xFDEA, "hs256 null:abc".getBytes())), query.getOPT().getOptions());
    }

    @Test
    public void pcpClientReadsTheWholeAnswerWhenItArrivesInTwoSegments() throws Exception {
        PcpDnsOverTlsClient client = new PcpDnsOverTlsClient(null, null);
        client.outputStream = new BufferedOutputStream(new ByteArrayOutputStream());
        byte[] answer = "an answer that arrives in two segments".getBytes();
        byte[] framed = ByteBuffer.allocate(2 + answer.length).putShort((short) answer.length).put(answer).array();
        client.inputStream = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream(framed, 0, 10), new ByteArrayInputStream(framed, 10, framed.length - 10)));

        assertArrayEquals(answer, client.executeQuery(new byte[12]));
    }

    @Test
    public void pcpClientConnectsToTheServingTierOverTls13() throws Exception {
        KeyPair keys = MitmConfigService.newKey();
        Certificate certificate = MitmConfigService.certificate(keys, "CN=localhost");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("serving-tier", keys.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // the client always dials port 853 of the host that discovery names
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(853, 1, InetAddress.getByName("localhost"))) {
            Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket peer = server.accept()) {
                    return peer.getInputStream().read();
                }
            });
            PcpDnsOverTlsClient client = new PcpDnsOverTlsClient(() -> (LookoutRestClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{LookoutRestClient.class}, (proxy, method, args) -> new DiscoveryEndpointData(args[0].toString(), "localhost", null)), null);
            client.socketFactory = tls.getSocketFactory();

            client.startConnection();
            assertEquals("127.0.0.1", client.getServingTierIp());
            client.stopConnection();
        }
    }
}
