package com.peltara.acron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.peltara.acron.scheduler.Acron;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.internal.TaskDatabaseHelper;
import com.peltara.acron.greendao.TaskStatusModel;
import com.peltara.acron.scheduler.internal.SchedulerDependencies;
import com.peltara.acron.scheduler.internal.TaskSchedulerImpl;
import com.peltara.acron.scheduler.internal.TaskStatus;
import com.peltara.acron.scheduler.internal.TaskStoreFactory;
import com.peltara.acron.scheduler.internal.TaskStoreImpl;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.testing.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AcronTaskSchedulingTest {
    static final List<String> runs = new CopyOnWriteArrayList<>();
    static volatile ExecutionResult result;

    static class RecordingExecutor implements TaskExecutor {
        @Override
        public ExecutionResult onRunTask(ExecutionParams params) {
            runs.add(params.getTag() + ":" + params.getExtras().getString("k"));
            return result;
        }

        @Override
        public ExecutionResult onTaskConditionChanged(ExecutionParams params) {
            return null;
        }
    }

    public static class NoArgFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return new RecordingExecutor();
        }
    }

    public static class ContextFactory extends NoArgFactory {
        public ContextFactory(Context context) {
        }
    }

    private Context context;
    private TaskScheduler scheduler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestHost.workManager(context, Runnable::run);
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>())));
        TaskDatabaseHelper.instance = null;
        Acron.taskScheduler = null;
        runs.clear();
        result = ExecutionResult.RESULT_SUCCESS;
        scheduler = Components.from(AcronComponent.class).taskSchedulerAccessor().get();
    }

    private static TaskInfo.Builder task(String tag, Class<? extends TaskExecutorFactory> factory, String extra) {
        TaskExtra extras = new TaskExtra();
        extras.putString("k", extra);
        return new TaskInfo.Builder(tag, factory).setExtras(extras);
    }

    private WorkInfo.State state(String tag) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(tag).get().get(0).getState();
    }

    @Test
    public void immediateAndPeriodicTasksRunTheirExecutorWithTheirExtras() throws Exception {
        TaskInfo periodic = task("periodic", ContextFactory.class, "p").setPeriodic(TimeUnit.HOURS.toMillis(1)).build();
        scheduler.schedule(task("once", NoArgFactory.class, "o").build());
        scheduler.schedule(periodic);
        ShadowLooper.idleMainLooper();

        assertTrue(runs.toString(), runs.contains("once:o"));
        assertTrue(runs.toString(), runs.contains("periodic.___initial_one_off:p"));
        assertTrue(scheduler.isPendingTask(periodic));
        assertTrue(scheduler.getLastExecutedTimestamp("once") > 0);
    }

    @Test
    public void cancelledTaskDoesNotRunWhenItsConditionIsMet() throws Exception {
        scheduler.schedule(task("cancelled", NoArgFactory.class, "c").setRequiresCharging(true).build());
        scheduler.schedule(task("kept", NoArgFactory.class, "k").setRequiresCharging(true).build());
        scheduler.schedule(task("periodic", NoArgFactory.class, "p").setRequiresCharging(true).setPeriodic(TimeUnit.HOURS.toMillis(1)).build());
        scheduler.schedule(task("unscheduled", NoArgFactory.class, "u").setRequiresCharging(true).setPeriodic(TimeUnit.HOURS.toMillis(1)).build());
        scheduler.cancel("cancelled");
        scheduler.cancel("periodic");
        assertTrue(scheduler.safelyCancelPending("unscheduled"));
        context.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        ShadowLooper.idleMainLooper();

        assertEquals("[kept:k]", runs.toString());
        assertEquals(WorkInfo.State.CANCELLED, state("cancelled"));
    }

    @Test
    public void failureIsRetriedAndRemoveAndNoRetryDropsTheTask() throws Exception {
        result = ExecutionResult.RESULT_FAILURE;
        TaskInfo retried = task("retried", NoArgFactory.class, "r").build();
        scheduler.schedule(retried);
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.ENQUEUED, state("retried"));
        assertTrue(scheduler.isPendingTask(retried));

        result = ExecutionResult.RESULT_FAILURE_REMOVE_AND_NO_RETRY;
        TaskInfo dropped = task("dropped", NoArgFactory.class, "d").build();
        scheduler.schedule(dropped);
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.CANCELLED, state("dropped"));
        assertFalse(scheduler.isPendingTask(dropped));
        assertEquals(0L, scheduler.getLastExecutedTimestamp("dropped"));
    }

    @Test
    public void alarmSchedulerRunsTaskThroughItsReceiverAndDropsTheFinishedOneOff() throws Exception {
        Acron.init();
        TaskSchedulerImpl alarmScheduler = Acron.getTaskScheduler();
        assertTrue(alarmScheduler.scheduleTask(task("direct", ContextFactory.class, "a").build()));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 250 && alarmScheduler.getTaskStatus("direct") != null; i++) {
            Thread.sleep(20);
        }
        assertEquals("[direct:a]", runs.toString());
        assertNull(alarmScheduler.getTaskStatus("direct"));
    }

    @Test
    public void bootRecordsInterruptedRunAsFailedAndDropsTaskWithoutInfo() throws Exception {
        TaskSchedulerImpl alarmScheduler = new TaskSchedulerImpl(
                new SchedulerDependencies(Components.from(AcronComponent.class).acronOptions()));
        TaskStoreImpl store = TaskStoreFactory.getTaskStore();
        long id = store.saveTask(task("interrupted", NoArgFactory.class, "i").setPersisted(true).build());
        store.markExecuting(id);
        store.databaseHelper.getTaskStatusModelDao().insert(new TaskStatusModel(9L, false, 0, new Date()));

        alarmScheduler.onBootComplete();

        assertEquals(1, alarmScheduler.getAllTaskStatuses().size());
        TaskStatus status = alarmScheduler.getTaskStatus("interrupted");
        assertFalse(status.getIsExecuting());
        assertEquals(1, status.getFailureCount());
    }

    @Test
    public void acronDatabaseSurvivesReopenAndUpgradeDropsTasksWithoutFactory() throws Exception {
        TaskStoreImpl store = TaskStoreFactory.getTaskStore();
        long id = store.saveTask(task("kept", NoArgFactory.class, "k").setPersisted(true).build());
        SQLiteDatabase db = store.databaseHelper.getWritableDatabase();
        db.execSQL("INSERT INTO tasks (_id, TAG, FACTORY_CLASS) VALUES (?, ?, ?)",
                new Object[]{7L, "gone", "com.example.Missing"});
        db.setVersion(5);
        store.databaseHelper.close();

        TaskStoreImpl reopened = new TaskStoreImpl(new TaskDatabaseHelper(context));
        TaskInfo kept = reopened.getTaskInfo(id);
        assertNotNull(kept);
        assertEquals("k", kept.getExtras().getString("k"));
        assertTrue(kept.isPersisted());
        assertNull(reopened.getTaskInfo(7L));
    }
}
