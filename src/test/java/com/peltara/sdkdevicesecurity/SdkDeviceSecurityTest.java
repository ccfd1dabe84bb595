package com.peltara.sdkdevicesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.peltara.acron.scheduler.Acron;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.internal.TaskDatabaseHelper;
import com.peltara.androidcommons.util.FileFactory;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfile;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfileDeliveryListener;
import com.peltara.os.scanner.ProcMountScanner;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.RestClientTest;
import com.peltara.rootdetectioncore.RootDetection;
import com.peltara.rootdetectioncore.RootDetectionComponent;
import com.peltara.rootdetectioncore.RootDetectionConfigProvider;
import com.peltara.rootdetectioncore.internal.ManifestHashes;
import com.peltara.rootdetectioncore.internal.RootDetectionImpl;
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.rootdetectioncore.internal.procmountdetection.KernelSUContextScanner;
import com.peltara.rootdetectioncore.internal.procmountdetection.ProcMountScanDetector;
import com.peltara.rootdetectioncore.internal.procmountdetection.ProcMountScanPublisher;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetectionScanner;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetectionTaskExecutor;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetector;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxTaskExecutorHolder;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.sdkdevicesecurity.internal.SdkDeviceSecurityStarter;
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules.ExtendedHeuristicRule;
import com.peltara.testing.TestHost;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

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
 * Device scans through SdkDeviceSecurity on an enrolled device with the stand-in's policy, whose
 * KernelSU mount rule (assessment 2009, ALERT) the mount scan matches against a mounts file the
 * test writes in place of /proc/self/mounts; the other detectors read this machine's files.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDeviceSecurityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<SdkDeviceSecurityStatus> deviceScans = new CopyOnWriteArrayList<>();
    private final List<SdkDeviceSecurityStatus> advancedScans = new CopyOnWriteArrayList<>();
    private BackendStub backend;
    private File mounts;
    private File selinuxEnforce;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        TestHost.workManager(context, Runnable::run);
        TaskDatabaseHelper.instance = null;
        Acron.taskScheduler = null;
        PolicyInstaller.INSTANCE = null;
        backend.policyOta.publish(1700000000000L);
        PolicyManager policyManager = Components.from(PolicyManagerComponent.class).policyManager();
        Executors.newSingleThreadExecutor().submit(() -> policyManager.updatePolicyIfAvailable("test")
                .isSuccessful() && policyManager.ensurePolicyIsLoaded()).get();

        mounts = File.createTempFile("mounts", null);
        writeMounts("/dev/root / ext4 ro 0 0\n");
        selinuxEnforce = File.createTempFile("enforce", null);
        Files.write(selinuxEnforce.toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
        FileFactory files = new FileFactory() {
            @Override
            public File newFile(String path) {
                return "/proc/self/mounts".equals(path) ? mounts
                        : "/sys/fs/selinux/enforce".equals(path) ? selinuxEnforce : super.newFile(path);
            }
        };
        SelinuxTaskExecutorHolder.instance = new SelinuxDetectionTaskExecutor(Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor(), new SelinuxDetectionScanner(context, files),
                new RootDetectionRuleRegistry(), new SelinuxDetector());
        RootDetection rootDetection = new RootDetectionImpl(context,
                Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new ProcMountScanDetector(new RootDetectionRuleRegistry(), Executors.newSingleThreadExecutor(),
                        new ProcMountScanPublisher(context), new KernelSUContextScanner(new ProcMountScanner(files,
                        new com.peltara.os.input.LookoutFileInputFactory()))));
        SdkCoreSecurityComponentImpl root = (SdkCoreSecurityComponentImpl) Components.from(AndroidComponent.class);
        RootDetectionConfigProvider configProvider = root.rootDetectionConfigProvider();
        root.modeDependencies.put(RootDetectionComponent.class, new RootDetectionComponent() {
            @Override
            public RootDetection rootDetection() {
                return rootDetection;
            }

            @Override
            public RootDetectionConfigProvider rootDetectionConfigProvider() {
                return configProvider;
            }
        });
    }

    @After
    public void tearDown() {
        SdkDeviceSecurityStarter.INSTANCE.teardown();
        backend.stop();
        mounts.delete();
        selinuxEnforce.delete();
    }

    private void writeMounts(String content) throws Exception {
        Files.write(mounts.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(List<SdkDeviceSecurityStatus> scans, int count) throws InterruptedException {
        for (int i = 0; i < 300 && scans.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(count, scans.size());
    }

    private void awaitDeviceScans(int count) throws InterruptedException {
        await(deviceScans, count);
    }

    private void initializeAndAwaitFirstScan() throws InterruptedException {
        SdkDeviceSecurity.initializeWithConfig(null, new SdkDeviceSecurityListener() {
            @Override
            public void onDeviceScanComplete(SdkDeviceSecurityStatus status) {
                deviceScans.add(status);
            }

            @Override
            public void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status) {
                advancedScans.add(status);
            }
        });
        awaitDeviceScans(1);
    }

    private int storedDetections() {
        return RootDetectionStore.getInstance(context).db.dao().getEntries(2009).size();
    }

    @Test
    public void deviceScanReportsTheMountDetectionOnceAndItsResolution() throws Exception {
        initializeAndAwaitFirstScan();
        assertTrue(deviceScans.get(0).isSafe());
        assertEquals(SdkDeviceSecurityStatus.Severity.NONE, deviceScans.get(0).getSeverity());
        assertTrue(advancedScans.isEmpty());

        writeMounts("/dev/root / ext4 ro 0 0\nKSU /system overlay ro 0 0\n");
        SdkDeviceSecurity.executeDeviceScan();
        awaitDeviceScans(2);
        assertFalse(deviceScans.get(1).isSafe());
        assertEquals(SdkDeviceSecurityStatus.Severity.HIGH, deviceScans.get(1).getSeverity());
        assertEquals(1, advancedScans.size());
        assertFalse(advancedScans.get(0).isSafe());
        assertNotNull(advancedScans.get(0).getGuid());
        assertEquals(1, storedDetections());

        SdkDeviceSecurity.executeDeviceScan();
        awaitDeviceScans(3);
        assertFalse(deviceScans.get(2).isSafe());
        assertEquals(1, advancedScans.size());

        writeMounts("/dev/root / ext4 ro 0 0\n");
        SdkDeviceSecurity.executeDeviceScan();
        awaitDeviceScans(4);
        assertTrue(deviceScans.get(3).isSafe());
        assertEquals(2, advancedScans.size());
        assertTrue(advancedScans.get(1).isSafe());
        assertEquals(0, storedDetections());
    }

    /** The policy's audit scan delay setting (rule 5 extending firmware rule 5) carries no value: the default delay is kept. */
    @Test
    public void auditScanDelaySettingWithoutAValueStillLetsTheDeviceScanRun() throws Exception {
        Components.from(PolicyManagerComponent.class).policyManager().getSecurityPolicy()
                .getExtendedFirmwareDetectionRules().add(new ExtendedHeuristicRule(5, 5, Collections.<Integer>emptyList()));
        initializeAndAwaitFirstScan();
        assertTrue(deviceScans.get(0).isSafe());
    }

    /** Hands a firmware manifest to the manifest sender, off the main thread as the newsroom does. */
    private static void deliver(Map<URI, FileProfile> manifest) throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> FileProfileDeliveryListener.INSTANCE.onPublish(manifest)).get();
    }

    /** The newsroom's firmware manifest names a file whose path hash is known (assessment 0: no policy, alert). */
    @Test
    public void onDeviceManifestMatchIsADetectionUntilAManifestNoLongerHasIt() throws Exception {
        initializeAndAwaitFirstScan();
        String path = "/system/xbin/known-root-tool";
        ManifestHashes.filePathHashes.put(HashUtils.SHA256OfString(path), 0L);
        Components.from(RootDetectionComponent.class).rootDetection().startOnDeviceManifestRootDetection();

        FileProfile profile = new FileProfile(new com.peltara.bluffdale.messages.security.File.Builder().path(path).build());
        deliver(Collections.singletonMap(new URI("file://" + path), profile));
        await(advancedScans, 1);
        assertFalse(advancedScans.get(0).isSafe());
        assertEquals(1, RootDetectionStore.getInstance(context).db.dao().getEntries(0).size());

        deliver(Collections.<URI, FileProfile>emptyMap());
        await(advancedScans, 2);
        assertTrue(advancedScans.get(1).isSafe());
        assertEquals(0, RootDetectionStore.getInstance(context).db.dao().getEntries(0).size());
    }

    /** A detector started before the root detection was initialized, as a scan task kept across a restart can. */
    @Test
    public void onDeviceManifestScanStartedBeforeInitializeFindsAMatch() throws Exception {
        String path = "/system/xbin/known-root-tool";
        ManifestHashes.filePathHashes.put(HashUtils.SHA256OfString(path), 0L);
        Components.from(RootDetectionComponent.class).rootDetection().startOnDeviceManifestRootDetection();
        initializeAndAwaitFirstScan();

        FileProfile profile = new FileProfile(new com.peltara.bluffdale.messages.security.File.Builder().path(path).build());
        deliver(Collections.singletonMap(new URI("file://" + path), profile));
        await(advancedScans, 1);
        assertFalse(advancedScans.get(0).isSafe());
    }

    /** SELinux reads the enforce file the test writes in place of selinuxfs (rule 1, assessment 2001, ALERT). */
    @Test
    public void permissiveSelinuxIsADetectionUntilItEnforcesAgain() throws Exception {
        Files.write(selinuxEnforce.toPath(), "0\n".getBytes(StandardCharsets.UTF_8));
        initializeAndAwaitFirstScan();
        await(advancedScans, 1);
        assertFalse(advancedScans.get(0).isSafe());
        assertEquals(1, RootDetectionStore.getInstance(context).db.dao().getEntries(2001).size());

        Files.write(selinuxEnforce.toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
        SdkDeviceSecurity.executeDeviceScan();
        await(advancedScans, 2);
        assertTrue(advancedScans.get(1).isSafe());
        assertEquals(0, RootDetectionStore.getInstance(context).db.dao().getEntries(2001).size());
    }
}
