package com.peltara.newsroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;


import com.peltara.androidcommons.util.URIUtils;
import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.bluffdale.messages.security.Library;
import com.peltara.commonplatform.Components;
import com.peltara.manifestmanagercore.ManifestComponent;
import com.peltara.newsroom.investigation.apk.ApkProfile;
import com.peltara.newsroom.storage.NewsroomDatabase;
import com.peltara.persistentqueue.internal.QueueProcessingScheduler;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.RestClientTest;
import com.peltara.testing.TestHost;
import com.squareup.wire.Wire;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * Newsroom as the manifest component runs it: profiles of installed packages and loaded libraries
 * go out to the backend stand-in's metron sink.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsroomTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TestHost.validatedNetwork(context);
        TestHost.workManager(context, Executors.newSingleThreadExecutor());
        RestClientDbOpenHelper.instance = null;
        PolicyInstaller.INSTANCE = null;
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.masterTokens.add("master-1");
        RestClientTest.register(context, "master-1", new AtomicInteger());
        // the policy's file types tell which mapped files are libraries
        backend.policyOta.publish(1000L);
        Executors.newSingleThreadExecutor().submit(() -> Components.from(PolicyManagerComponent.class)
                .policyManager().updatePolicyIfAvailable("test")).get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private List<byte[]> reported(String manifest) {
        List<byte[]> entries = new ArrayList<>();
        for (BackendStub.Event event : backend.events) {
            if (event.name.equals(manifest) && event.fields.containsKey(1)) {
                event.fields.get(1).forEach(entry -> entries.add((byte[]) entry));
            }
        }
        return entries;
    }

    private AndroidPackageProfile reportedPackage(String name) throws Exception {
        for (byte[] entry : reported("BinaryManifest")) {
            AndroidPackageProfile profile = new Wire().parseFrom(entry, AndroidPackageProfile.class);
            if (name.equals(profile.parsed_metadata.package_name)) {
                return profile;
            }
        }
        return null;
    }

    private PackageInfo install() throws Exception {
        File apk = new File(context.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {'d', 'e', 'x', '\n'});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.reported";
        info.versionCode = 7;
        info.versionName = "1.7";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void installedAppAndLoadedLibrariesAreReported() throws Exception {
        PackageInfo info = install();
        File apk = new File(info.applicationInfo.sourceDir);

        Components.from(ManifestComponent.class).newsroomManager().initialize();

        for (int i = 0; i < 1500 && (reportedPackage(info.packageName) == null || reported("LoadedLibrariesManifest").isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (i % 100 == 99) {
                // the queue's periodic sweep, which sends what was queued while a queue run ended
                Executors.newSingleThreadExecutor().submit(() -> new QueueProcessingScheduler(context).onRunTask(null)).get();
            }
        }
        AndroidPackageProfile app = reportedPackage(info.packageName);
        assertNotNull(app);
        assertEquals(7, (int) app.parsed_metadata.version_code);
        assertEquals(apk.length(), (long) app.size);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(java.nio.file.Files.readAllBytes(apk.toPath())),
                app.sha1.toByteArray());
        assertTrue(app.installation_details.classes_dex);
        List<byte[]> libraries = reported("LoadedLibrariesManifest");
        assertTrue(!libraries.isEmpty());
        for (byte[] entry : libraries) {
            Library library = new Wire().parseFrom(entry, Library.class);
            assertTrue(library.file_attributes.path, library.file_attributes.path.endsWith(".so"));
            assertTrue(library.currently_loaded && library.file_attributes.size > 0 && library.file_attributes.sha256.size() == 32);
        }
    }

    @Test
    public void unchangedAppIsNotReportedAgainAndRemovedAppIsDropped() throws Exception {
        PackageInfo info = install();
        URI uri = URI.create(URIUtils.getAppUriFromPackageName(info.packageName));
        List<Map<URI, ApkProfile>> deliveries = new CopyOnWriteArrayList<>();
        NewsroomService service = new NewsroomServiceProducer(context).init();
        service.registerPaperDeliveryListener(deliveries::add, ApkProfile.class);
        NewsroomDatabase store = service.database;
        service.investigate("package", true);
        for (int i = 0; i < 500 && deliveries.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(deliveries.get(0).containsKey(uri));
        assertNotNull(store.findByUri(uri));
        deliveries.clear();

        shadowOf(context.getPackageManager()).deletePackage(info.packageName);
        service.investigate("package", true);
        for (int i = 0; i < 500 && store.findByUri(uri) != null; i++) {
            Thread.sleep(20);
        }
        service.taskExecutor.submit(() -> { }).get();

        assertTrue(store.findByUri(uri) == null && deliveries.isEmpty());
    }
}
