package com.peltara.sdkcoresecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.logmanagercore.LogManager;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.sdkcoresecurity.internal.deactivation.SdkCoreSecurityDeactivationListener;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;
import com.peltara.sdkcoresecurity.internal.SdkRestClientFactory;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The SDK core's start through SdkCoreSecurity against the backend stand-in: enrollment with the
 * apiKey, the policy, the listener; the argument and key checks; the log levels and the zipped logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreSecurityStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /** The app's listener; it hears the deactivation's outcome too. */
    private class Listener implements SdkCoreSecurityListener, SdkCoreSecurityDeactivationListener {
        @Override
        public void onInitializationSuccess(String deviceGuid) {
            heard.add("success:" + deviceGuid);
        }

        @Override
        public void onInitializationFailure(SdkCoreException exception) {
            heard.add("failure:" + exception.getErrorType());
        }

        @Override
        public void onDeactivationSuccess() {
            heard.add("deactivated");
        }

        @Override
        public void onDeactivationFailure(SdkErrorType errorType) {
            heard.add("deactivation failure:" + errorType);
        }
    }
    private final Listener listener = new Listener();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = new BackendStub().start();
        backend.configureSdk();
        backend.policyOta.publish(1000L);
        PolicyInstaller.INSTANCE = null;
        synchronized (SdkRestClientFactory.REST_CLIENT_INSTANCE_LOCK) {
            SdkRestClientFactory.sCachedRestClient = null;
        }
        // the enrolment's token cache outlives a test's stores
        synchronized (EnrollmentDatastoreImpl.MASTER_TOKEN_LOCK) {
            EnrollmentDatastoreImpl.masterToken = null;
        }
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        SdkCoreSecurityStarter.INSTANCE.setComponentsInitialized(false);
        SdkCoreSecurityStarter.INSTANCE.setSetupComplete(false);
        SdkCoreSecurityStarter.INSTANCE.setLaunched(false);
        SdkCoreSecurityStarter.INSTANCE.setActivating(false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String awaitHeard() throws InterruptedException {
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    @Test
    public void initializeEnrollsWithTheApiKeyAndReportsTheDeviceGuid() throws Exception {
        SdkCoreSecurity.initialize(app, "api-key-1", listener, SdkCoreSecurity.SdkRegion.US);

        String result = awaitHeard();
        String deviceGuid = Components.from(EnrollmentComponent.class).enrollmentDatastore().getDeviceGuid();
        assertNotNull(deviceGuid);
        assertEquals("success:" + deviceGuid, result);
        assertTrue(SdkCoreSecurity.isSecurityAvailable(app));

        // Marker lines at each level, non-ASCII text and an exception, through the SDK's logging
        // binding, and a host line after a DEBUG line; logcat is LogManager's own stream, read here.
        Field stream = LogManager.class.getDeclaredField("logcat");
        stream.setAccessible(true);
        Object original = stream.get(null);
        ByteArrayOutputStream logcat = new ByteArrayOutputStream();
        stream.set(null, new PrintStream(logcat, true, "UTF-8"));
        Logger logger = LoggerFactory.getLogger(SdkCoreSecurity.class);
        for (SdkCoreSecurity.SdkLogLevel level : SdkCoreSecurity.SdkLogLevel.values()) {
            SdkCoreSecurity.setLogLevel(app, level);
            logger.debug("marker-{}-DEBUG", level);
            System.err.println("host-" + level);
            logger.info("marker-{}-INFO", level);
            logger.warn("marker-{}-WARN Wi-Fi \"Caf\u00e9 Z\u00fcrich\" joined", level);
            logger.error("marker-" + level + "-ERROR", new IllegalStateException("trace-" + level));
        }
        stream.set(null, original);
        String shown = logcat.toString("UTF-8");
        String file = new String(java.nio.file.Files.readAllBytes(
                new File(app.getFilesDir(), "logs/sdk.log").toPath()), "UTF-8");
        for (SdkCoreSecurity.SdkLogLevel level : SdkCoreSecurity.SdkLogLevel.values()) {
            for (SdkCoreSecurity.SdkLogLevel line : SdkCoreSecurity.SdkLogLevel.values()) {
                if (line != SdkCoreSecurity.SdkLogLevel.OFF) {
                    String marker = "marker-" + level + "-" + line;
                    boolean onLogcat = level != SdkCoreSecurity.SdkLogLevel.OFF && line.compareTo(level) >= 0;
                    assertEquals(marker, onLogcat, shown.contains(marker));
                    assertEquals(marker, line.compareTo(SdkCoreSecurity.SdkLogLevel.INFO) >= 0, file.contains(marker));
                }
            }
            // The host's line reaches logcat whatever the level, and never the file.
            assertTrue(shown.contains("host-" + level + "\n"));
            assertFalse(file.contains("host-" + level));
            // The stack trace goes where its error line goes: the file always, logcat unless OFF.
            String frame = "IllegalStateException: trace-" + level + "\n\tat ";
            assertEquals(level != SdkCoreSecurity.SdkLogLevel.OFF, shown.contains(frame));
            assertTrue(file.contains(frame));
        }

        SdkCoreSecurity.setLogLevel(app, SdkCoreSecurity.SdkLogLevel.OFF);
        File zip = SdkCoreSecurity.getZippedLogsFile(app);
        try (ZipFile entries = new ZipFile(zip)) {
            String zipped = new String(entries.getInputStream(entries.getEntry("sdk.log")).readAllBytes(), "UTF-8");
            assertTrue(zipped.contains("IllegalStateException: trace-OFF\n\tat "));
            assertTrue(zipped.contains("marker-OFF-WARN Wi-Fi \"Caf\u00e9 Z\u00fcrich\" joined"));
        }
        for (String text : new String[] {shown, file}) {
            assertTrue(text.contains("marker-DEBUG-WARN Wi-Fi \"Caf\u00e9 Z\u00fcrich\" joined"));
        }
    }

    @Test
    public void emptyApiKeyIsReportedAsAuthErrorAndNullApiKeyThrows() throws Exception {
        SdkCoreSecurity.initialize(app, "", listener);
        assertEquals("failure:AUTH_ERROR", awaitHeard());

        try {
            SdkCoreSecurity.initialize(app, null, listener);
            throw new AssertionError("a null apiKey must throw");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("apiKey"));
        }
    }

    private SdkCoreSecurityConfig enterpriseConfig() {
        return SdkCoreSecurityConfig.builder()
                .additionalIdentifiers(java.util.Collections.singletonMap("token", "enterprise-token-1")).build();
    }

    private void activate() throws Exception {
        SdkCoreSecurityStarter.INSTANCE.activate(app, listener, null, "user-1", null, null, enterpriseConfig(),
                EnrollmentConfig.DeviceConflictPolicy.DEFAULT_DEVICE_CONFLICT_POLICY, false, false);
    }

    @Test
    public void enterpriseLaunchNeedsActivationWhichIsThrottledThenEnrollsWithTheToken() throws Exception {
        assertTrue(SdkCoreSecurity.isSecurityAvailable(app));
        SdkCoreSecurityStarter.INSTANCE.launch(app, listener, enterpriseConfig(), null, null);
        assertEquals("failure:NOT_ACTIVATED", awaitHeard());

        org.json.JSONArray recent = new org.json.JSONArray();
        for (int i = 0; i < 12; i++) {
            recent.put(System.currentTimeMillis() - 60_000L);
        }
        android.content.SharedPreferences attempts =
                app.getSharedPreferences("activation_throttler_prefs", android.content.Context.MODE_PRIVATE);
        attempts.edit().putString("activation_timestamps", recent.toString()).commit();
        activate();
        assertEquals("failure:ACTIVATION_UNAVAILABLE", awaitHeard());

        attempts.edit().clear().commit();
        activate();
        String deviceGuid = awaitHeard();
        assertEquals("success:" + Components.from(EnrollmentComponent.class).enrollmentDatastore().getDeviceGuid(), deviceGuid);

        SdkCoreSecurityStarter.INSTANCE.launch(app, listener, enterpriseConfig(), null, null);
        assertEquals(deviceGuid, awaitHeard());

        // the activation has ended, so deactivate wipes the enrollment
        SdkCoreSecurityStarter.INSTANCE.deactivate(listener);
        assertEquals("deactivated", awaitHeard());
        assertFalse(SdkCoreSecurityStarter.INSTANCE.isEnrollmentComplete());
    }
}
