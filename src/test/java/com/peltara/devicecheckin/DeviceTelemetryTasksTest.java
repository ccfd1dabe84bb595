package com.peltara.devicecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.commonplatform.Components;
import com.peltara.devicecheckin.internal.DeviceCheckInTimer;
import com.peltara.devicedata.DeviceDataScheduler;
import com.peltara.devicedata.DeviceDataSchedulerFactory;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.restclient.RestClientTest;
import com.peltara.testing.TestHost;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
 * The check-in and device data tasks as acron runs them, sending through metron to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTelemetryTasksTest {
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
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long events(String name) {
        return backend.events.stream().filter(event -> event.name.equals(name)).count();
    }

    private boolean finished(String tag) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(tag).get().get(0).getState().isFinished()
                    && Components.from(MetronSenderComponent.class).metronEventSender().queue.isPersistentQueueEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void checkInTaskSendsOnceThenWaitsOutItsTwentyHourGate() throws Exception {
        DeviceCheckInScheduler scheduler = new DeviceCheckInSchedulerFactory(context).create();

        scheduler.scheduleImmediate();
        waitUntil(() -> events("DeviceCheckin") == 1);

        scheduler.scheduleImmediate();
        waitUntil(() -> finished("DeviceCheckInScheduler.TASK_ONE_SHOT_RUN"));
        assertEquals(1, events("DeviceCheckin"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(DeviceCheckInTimer.LAST_DEVICE_CHECKIN,
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
        scheduler.scheduleImmediate();
        waitUntil(() -> events("DeviceCheckin") == 2);
    }

    @Test
    public void deviceDataIsSentDailyAndImmediatelyOnRequest() throws Exception {
        DeviceDataScheduler scheduler = new DeviceDataSchedulerFactory(context).create();

        scheduler.schedulePeriodic();
        waitUntil(() -> events("Hardware") == 1);
        assertTrue(Components.from(AcronComponent.class).taskSchedulerAccessor().get().isPendingTask(
                new TaskInfo.Builder("DeviceDataScheduler.SCHEDULED_TASK", DeviceDataSchedulerFactory.class)
                        .setPeriodic(TimeUnit.DAYS.toMillis(1)).setPersisted(true).build()));
        assertEquals(Build.MODEL, backend.events.get(0).string(2));

        scheduler.scheduleImmediate(true);
        waitUntil(() -> events("Hardware") == 2);
    }
}
