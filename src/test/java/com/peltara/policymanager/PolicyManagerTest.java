package com.peltara.policymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.RestClientTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tika.mime.MediaType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * OTA policy updates through the PolicyManager the component root hands out, against the
 * backend stand-in's OTA service.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private PolicyManager manager;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        PolicyInstaller.INSTANCE = null;
        manager = Components.from(PolicyManagerComponent.class).policyManager();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private File policyFile() {
        return new File(context.getFilesDir(), "Policy.FLX");
    }

    @Test
    public void newerPolicyIsInstalledAndSameVersionChangesNothing() throws Exception {
        backend.policyOta.publish(1700000000000L);

        PolicyManager.UpdateResult result = offMainThread(() -> manager.updatePolicyIfAvailable("test"));

        assertTrue(result.isSuccessful() && result.isUpdated());
        assertTrue(offMainThread(manager::ensurePolicyIsLoaded));
        assertEquals(1700000000000L, Components.from(PolicyManagerComponent.class).policyManagerProvider()
                .getSecurityV3PolicyVersion());
        assertEquals("Test.File.Eicar", manager.getAssessmentById(1001).getName());
        assertEquals(MediaType.parse("application/vnd.android.package-archive"), manager.getMediaType("/data/app/a.apk"));
        InMemorySecurityPolicy installed = manager.getSecurityPolicy();
        assertEquals(2, installed.getScannableTypes().size());
        assertEquals(3, installed.getHeuristicCount());
        byte[] onDisk = Files.readAllBytes(policyFile().toPath());

        result = offMainThread(() -> manager.updatePolicyIfAvailable("test"));

        assertTrue(result.isSuccessful());
        assertFalse(result.isUpdated());
        assertSame(installed, manager.getSecurityPolicy());
        assertArrayEquals(onDisk, Files.readAllBytes(policyFile().toPath()));
    }

    @Test
    public void corruptPolicyIsRefusedAndTheOldOneKept() throws Exception {
        backend.policyOta.publish(1000L);
        offMainThread(() -> manager.updatePolicyIfAvailable("test"));
        byte[] onDisk = Files.readAllBytes(policyFile().toPath());
        byte[] corrupt = backend.policyOta.publish(2000L).clone();
        corrupt[corrupt.length - 1] ^= 1;
        backend.policyOta.publish(2000L, corrupt);

        PolicyManager.UpdateResult result = offMainThread(() -> manager.updatePolicyIfAvailable("test"));

        assertFalse(result.isSuccessful());
        assertEquals(1000L, manager.getSecurityPolicy().getTimestamp());
        assertEquals(1000L, Components.from(PolicyManagerComponent.class).policyManagerProvider()
                .getSecurityV3PolicyVersion());
        assertArrayEquals(onDisk, Files.readAllBytes(policyFile().toPath()));
        assertFalse(new File(policyFile().getPath() + ".dl").exists());
        assertEquals("Test.File.Eicar", manager.getAssessmentById(1001).getName());
    }

    @Test
    public void corruptInstalledPolicyIsReplacedByTheBundledOne() throws Exception {
        File apk = new File(context.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/Policy.FLX"));
            zip.write(backend.policyOta.publish(1000L));
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
        backend.policyOta.publish(System.currentTimeMillis());
        offMainThread(() -> manager.updatePolicyIfAvailable("test"));
        Files.write(policyFile().toPath(), new byte[] {1, 2, 3});

        // A new process finds the installed policy unreadable.
        PolicyInstaller.INSTANCE = null;

        assertTrue(offMainThread(manager::ensurePolicyIsLoaded));
        assertEquals(1000L, manager.getSecurityPolicy().getTimestamp());
    }
}
