package com.peltara.sdkappsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.InstallReceiverService;
import com.peltara.appssecurity.security.SecurityService;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.RestClientTest;
import com.peltara.sdkappsecurity.internal.SdkAppSecurityStarter;
import com.peltara.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * App security as the SDK starts it: the full scan reports the app the policy marks malicious and
 * not the clean one; an installed malicious app is reported and its removal resolves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkAppSecurityTest {
    /** An APK whose content the policy's known-file table and the cloud's known-bad list name. */
    private static final String BAD_CONTENT = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<SdkAppSecurityStatus.App> detected = new CopyOnWriteArrayList<>();
    private final List<SdkAppSecurityStatus.App> removed = new CopyOnWriteArrayList<>();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // the module's start schedules its tasks on WorkManager, which the host app sets up
        TestHost.workManager(context, Runnable::run);
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new java.util.concurrent.atomic.AtomicInteger());
        PolicyInstaller.INSTANCE = null;
        SecurityDB.setInstance(null);
        SecurityService.setInstance(null);
        SdkAppSecurityStarter.INSTANCE.initialized = false;
        SdkAppSecurityStarter.INSTANCE.moduleStarted = false;
        backend.policyOta.publish(1700000000000L);
        PolicyManager manager = Components.from(PolicyManagerComponent.class).policyManager();
        Executors.newSingleThreadExecutor().submit(() -> manager.updatePolicyIfAvailable("test").isSuccessful()
                && manager.ensurePolicyIsLoaded()).get();
    }

    @After
    public void tearDown() {
        backend.stop();
        SecurityDB.getInstance().deleteDB();
    }

    private void install(String packageName, String content) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 300 && list.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void fullScanReportsTheMaliciousAppAndInstallRemovalAreFollowed() throws Exception {
        install("com.example.bad", BAD_CONTENT);
        install("com.example.clean", "clean");
        SdkAppSecurity.initializeWithConfig(null, new SdkAppSecurityListener() {
            @Override
            public void onMaliciousAppDetected(SdkAppSecurityStatus.App app) {
                detected.add(app);
            }

            @Override
            public void onMaliciousAppRemoved(SdkAppSecurityStatus.App app) {
                removed.add(app);
            }

            @Override
            public void onMaliciousFileDetected(SdkAppSecurityStatus.File file) {
            }

            @Override
            public void onMaliciousFileRemoved(SdkAppSecurityStatus.File file) {
            }
        });
        await(detected, 1);
        Thread.sleep(500);
        assertEquals(1, detected.size());
        assertEquals("com.example.bad", detected.get(0).getPackageName());

        install("com.example.newbad", BAD_CONTENT);
        InstallReceiverService service = Robolectric.setupService(InstallReceiverService.class);
        // The service handles its work off the main thread.
        Executors.newSingleThreadExecutor().submit(() -> service.handlePackageIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newbad")))).get();
        await(detected, 2);
        assertEquals("com.example.newbad", detected.get(1).getPackageName());

        shadowOf(context.getPackageManager()).removePackage("com.example.newbad");
        Executors.newSingleThreadExecutor().submit(() -> service.handlePackageIntent(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.newbad")))).get();
        assertEquals(1, removed.size());
        assertEquals("com.example.newbad", removed.get(0).getPackageName());
        assertTrue(SecurityDB.getInstance().getActiveThreatByUri("app://com.example.newbad") == null);
    }
}
