package com.peltara.threatsynccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.micropushcommandcore.MicropushCommandComponent;
import com.peltara.micropushcommandcore.MicropushCommandFetcherService;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkcoresecurity.internal.ThreadPollRunnable;
import com.peltara.testing.TestHost;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.OsThreatData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * Threat sync as the root joins it: ThreadPollRunnable, the poll manager, the synchronizers and the
 * threat store, against the backend stand-in's threat feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        new ThreatDataStoreFactory(context).removeAllDataStores();
    }

    @After
    public void tearDown() {
        backend.stop();
        new ThreatDataStoreFactory(context).removeAllDataStores();
    }

    static void offMainThread(Runnable runnable) throws Exception {
        Executors.newSingleThreadExecutor().submit(runnable).get();
    }

    /** A firmware detection event as the telemetry sink receives it. */
    static void sendDetection(String guid) throws Exception {
        byte[] event = new AnomalousFirmwareEvent.Builder().event_guid(guid).event_id(7L)
                .event_classification(AnomalousFirmwareClassification.JAILBREAK)
                .timestamp("2026-01-02T03:04:05Z").build().toByteArray();
        offMainThread(() -> {
            try {
                Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory().getRestClient()
                        .dispatchRequest(new LookoutRestRequest.Builder("metron", HttpMethod.POST, ContentType.PROTOBUF)
                                .path("/v1/events/AnomalousFirmwareEvent").body(event).build());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private IThreatDataStore store() {
        return new ThreatDataStoreFactory(context).getThreatDataStore();
    }

    @Test
    public void unknownServerThreatIsAddedAndResolvedOnceClosedOnTheServer() throws Exception {
        sendDetection("g-1");

        offMainThread(new ThreadPollRunnable());

        List<IThreatData> active = store().getActiveThreats();
        assertEquals(1, active.size());
        OsThreatData threat = (OsThreatData) active.get(0);
        assertEquals("g-1", threat.getThreatGuid());
        assertEquals("ROOT_JAILBREAK", threat.getClassification().name());

        backend.threatFeed.close("g-1");
        offMainThread(Components.from(ThreatSyncComponent.class).providesThreatPollManager()::fetchLatestMicropushCommands);

        assertTrue(store().getActiveThreats().isEmpty());
        assertEquals(1, store().getResolvedThreats().size());
        assertEquals("g-1", store().getResolvedThreats().get(0).getThreatGuid());
    }

    /** Telemetry goes out through the persistent queue, as WorkManager runs it on a validated network. */
    private void onlineQueue() {
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, Executors.newSingleThreadExecutor());
        RestClientDbOpenHelper.instance = null;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean queueRunFinished() {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork("prrq_v2_metron").get().get(0)
                    .getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sentDetectionEventsLeadToOnePollTwoMinutesLater() throws Exception {
        onlineQueue();
        for (String guid : new String[]{"g-4", "g-5"}) {
            offMainThread(() -> Components.from(MetronSenderComponent.class).metronEventSender()
                    .send(new AnomalousFirmwareEvent.Builder().event_guid(guid).build()));
        }
        // the queue processor's run ends after it told the listeners of the answers
        waitUntil(() -> backend.events.size() == 2 && queueRunFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        Thread.sleep(200);
        assertEquals(0, backend.threatFeed.answered.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        waitUntil(() -> store().getActiveThreats().size() == 2);
        assertEquals(1, backend.threatFeed.answered.get());
    }

    @Test
    public void openAppFileThreatTheServerLacksIsReportedOnce() throws Exception {
        storeOpenAppFileThreat("hash-1", "file-1");
        ThreatPollManager manager = Components.from(ThreatSyncComponent.class).providesThreatPollManager();

        offMainThread(manager::fetchLatestMicropushCommands);
        waitUntil(() -> detectionEvents() == 1 && queueRunFinished());
        offMainThread(manager::fetchLatestMicropushCommands);

        assertTrue(Components.from(MetronSenderComponent.class).metronEventSender().queue.isPersistentQueueEmpty());
        assertEquals(1, detectionEvents());
        SecurityDB.getInstance().deleteDB();
        SecurityDB.setInstance(null);
    }

    /** Stores an open app file threat that the server does not know yet, and returns its uri. */
    private String storeOpenAppFileThreat(String hash, String guid) throws Exception {
        onlineQueue();
        Assessment trojan = new Assessment(7, "Trojan.Test", AssessmentType.SECURITY, Assessment.Severity.HIGH,
                ResponseKind.ALERT, new ThreatClassification(12, "Trojan"), 2);
        KnowledgeBase.getInstance().add(trojan);
        ((SdkCoreSecurityComponentImpl) Components.from(AndroidComponent.class)).appsSecurityEventsProviderHolder.set(
                (EventProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EventProvider.class},
                        (proxy, method, args) -> null));
        SecurityDB.setInstance(null);
        String uri = "file://" + File.createTempFile("bad", ".apk").getPath();
        offMainThread(() -> {
            ResourceData data = new ResourceData(hash, uri);
            data.setAssessments(Collections.singletonList(trojan));
            data.setGuid(guid);
            SecurityDB.getInstance().replaceResourceData(data);
            SecurityDB.getInstance().addOrUpdateActiveThreatData(SecurityDB.getInstance().getResourceDataByURI(uri));
        });
        return uri;
    }

    private long detectionEvents() {
        return backend.events.stream().filter(event -> event.name.equals("DetectionEvent")).count();
    }

    @Test
    public void reportedAppFileThreatResolvedLocallyIsReportedRemoved() throws Exception {
        String uri = storeOpenAppFileThreat("hash-2", "file-2");
        ThreatPollManager manager = Components.from(ThreatSyncComponent.class).providesThreatPollManager();
        offMainThread(manager::fetchLatestMicropushCommands);
        waitUntil(() -> detectionEvents() == 1 && queueRunFinished());

        // the file is deleted, and the next poll tells the server so
        offMainThread(() -> SecurityDB.getInstance().resolveThreatByURI(uri));
        offMainThread(manager::fetchLatestMicropushCommands);

        waitUntil(() -> backend.events.stream().anyMatch(event -> event.name.equals("ResponseEvent")));
        SecurityDB.getInstance().deleteDB();
        SecurityDB.setInstance(null);
    }

    @Test
    public void pushMessageStartsTheCommandFetch() throws Exception {
        sendDetection("g-6");

        Components.from(MicropushCommandComponent.class).messageHandler().handleMessage("Lookout", Collections.singletonMap("jti", "1"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MicropushCommandFetcherService.class, started).create().startCommand(0, 1);

        waitUntil(() -> store().getActiveThreats().size() == 1);
    }

    @Test
    public void pollWithinTwoMinutesOfTheLastIsSkipped() throws Exception {
        ThreatPollManager manager = Components.from(ThreatSyncComponent.class).providesThreatPollManager();
        offMainThread(new ThreadPollRunnable());
        long first = manager.getLastExecutionTime();
        sendDetection("g-2");

        offMainThread(new ThreadPollRunnable());

        assertEquals(first, manager.getLastExecutionTime());
        assertTrue(store().getActiveThreats().isEmpty());
    }

    @Test
    public void failedFetchLeavesLocalThreatsAlone() throws Exception {
        sendDetection("g-3");
        ThreatPollManager manager = Components.from(ThreatSyncComponent.class).providesThreatPollManager();
        offMainThread(manager::fetchLatestMicropushCommands);
        backend.threatFeed.close("g-3");
        backend.stop();

        offMainThread(manager::fetchLatestMicropushCommands);

        assertEquals("g-3", store().getActiveThreats().get(0).getThreatGuid());
    }
}
