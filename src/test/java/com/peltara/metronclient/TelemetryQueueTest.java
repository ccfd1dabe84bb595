package com.peltara.metronclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.work.WorkManager;

import com.peltara.bluffdale.messages.security.NormalizedFirmwareEvent;
import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.PersistentRestRequestQueueHelper;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.persistentqueue.internal.db.model.PersistentRequest;
import com.peltara.restclient.RestClientTest;
import com.peltara.testing.TestHost;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
 * Telemetry through MetronEventSender, the persistent queue and its processor, as WorkManager runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // a validated network, which the queue processor's task requires
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, Executors.newSingleThreadExecutor());
        RestClientDbOpenHelper.instance = null;
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static MetronEventSender sender() {
        return Components.from(MetronSenderComponent.class).metronEventSender();
    }

    private static boolean send(NormalizedFirmwareEvent event) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> sender().send(event)).get();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int attempts() {
        PersistentRequest request = sender().queue.requestDao.getOldestRequestForQueue("metron");
        return request == null ? -1 : request.getNumberOfAttempts();
    }

    private boolean processorFinished() {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork("prrq_v2_metron").get().get(0)
                    .getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eventQueuedWhileServerIsDownIsDeliveredOnceItIsUp() throws Exception {
        backend.stop();

        assertTrue(send(new NormalizedFirmwareEvent.Builder().event_guid("guid-1").build()));
        waitUntil(() -> attempts() == 1 && processorFinished());

        backend.start();
        // the periodic starter, which the SDK's start schedules, re-arms every non-empty queue
        new PersistentRestRequestQueueHelper(context).startAllQueueProcessingInBackground();
        waitUntil(() -> sender().queue.isPersistentQueueEmpty());

        assertEquals(1, backend.events.size());
        assertEquals("NormalizedFirmwareEvent", backend.events.get(0).name);
        assertEquals("guid-1", backend.events.get(0).string(2));
    }

    @Test
    public void clientErrorDropsTheEvent() throws Exception {
        assertTrue(send(new NormalizedFirmwareEvent.Builder().build()));

        waitUntil(() -> sender().queue.isPersistentQueueEmpty());
        assertTrue(backend.events.isEmpty());
    }
}
