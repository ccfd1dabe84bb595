package com.peltara.sdkcoresecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.persistentqueue.internal.QueueProcessingScheduler;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;
import com.peltara.sdksecurity.SdkSecurity;
import com.peltara.testing.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The background tasks that the modules register, from the SDK's start: each is scheduled, and
 * its run, as the device's scheduler makes it, does its work against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTasksTest {
    private static final TaskType[] DAILY = {TaskType.POLICY_FILE_FETCH, TaskType.TELEMETRY_PING_CHECK_IN,
            TaskType.THREAT_SYNC, TaskType.TELEMETRY_MANIFEST};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkDisassociationTest.AppListener listener = new SdkDisassociationTest.AppListener();
    private final List<String> heard = listener.heard;
    private BackendStub backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    private ExecutionResult run(TaskExecutorFactory factory, TaskType type) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> factory.createTaskExecutor(app).onRunTask(
                new ExecutionParams(SdkCoreSecurityTaskManager.TAG_PREFIX + type.name(), new TaskExtra()))).get();
    }

    private boolean scheduled(TaskType type) throws Exception {
        return !WorkManager.getInstance(app).getWorkInfosForUniqueWork(SdkCoreSecurityTaskManager.TAG_PREFIX
                + type.name()).get().get(0).getState().isFinished();
    }

    private boolean manifestHolds(String packageName) {
        return backend.events.stream().anyMatch(event -> event.name.equals("BinaryManifest")
                && event.fields.getOrDefault(1, List.of()).stream().anyMatch(entry ->
                        new String((byte[]) entry, StandardCharsets.ISO_8859_1).contains(packageName)));
    }

    @Test
    public void registeredTasksRunDailyUntilTheDeviceIsDisassociated() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.policyOta.publish(1000L);
        TestHost.validatedNetwork(app);
        // WorkManager as the example app makes it, with its own threads for work and bookkeeping
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        SdkSecurity.initialize(app, "some-key", listener);
        SdkDisassociationTest.await(() -> SdkCoreSecurityStarter.INSTANCE.getLaunched() && !heard.isEmpty());
        String deviceGuid = heard.remove(0).substring("success:".length());
        for (TaskType type : DAILY) {
            assertTrue(type.name(), scheduled(type));
        }

        // threat sync: its first run polls at once
        SdkDisassociationTest.await(() -> backend.threatFeed.answered.get() > 0);

        // policy file fetch: a newer policy is installed
        backend.policyOta.publish(2000L);
        assertEquals(ExecutionResult.RESULT_SUCCESS, run(new SdkCoreSecurityTaskManager.PolicyFileFetchFactory(),
                TaskType.POLICY_FILE_FETCH));
        assertEquals("2000", SdkCoreSecurityStarter.INSTANCE.getPolicyVersion());

        // manifests: an app installed since the start goes out in the binary manifest
        File apk = new File(app.getCacheDir(), "new.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installedlater";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        run(new SdkCoreSecurityTaskManager.ManifestFactory(), TaskType.TELEMETRY_MANIFEST);
        for (int i = 0; i < 100 && !manifestHolds(info.packageName); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (i % 10 == 9) {
                // the queue's periodic sweep, which sends what was queued while a queue run ended
                Executors.newSingleThreadExecutor().submit(() -> new QueueProcessingScheduler(app).onRunTask(null)).get();
            }
        }
        assertTrue(manifestHolds(info.packageName));

        // ping check-in: a device the backend knows is left alone, a forgotten one is disassociated
        run(new SdkCoreSecurityTaskManager.PingCheckInFactory(), TaskType.TELEMETRY_PING_CHECK_IN);
        assertTrue(heard.isEmpty() && SdkCoreSecurityStarter.INSTANCE.getLaunched());
        backend.enrollment.forget(deviceGuid);
        run(new SdkCoreSecurityTaskManager.PingCheckInFactory(), TaskType.TELEMETRY_PING_CHECK_IN);
        SdkDisassociationTest.await(() -> !heard.isEmpty());
        assertEquals(List.of("failure:DEVICE_DISASSOCIATED"), heard);
        assertFalse(SdkCoreSecurityStarter.INSTANCE.getLaunched());
        for (TaskType type : DAILY) {
            assertFalse(type.name(), scheduled(type));
        }
    }
}
