package com.peltara.threatsynccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.commonplatform.Components;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkcoresecurity.internal.ThreadPollRunnable;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.OsThreatData;

import java.util.List;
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
