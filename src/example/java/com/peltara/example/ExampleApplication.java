package com.peltara.example;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.UnsafeUrlListener;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkCoreSecurity;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityStatus;
import com.peltara.sdksecurity.SdkSecurity;
import com.peltara.sdksecurity.SdkSecurityListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import keystore.AndroidKeyStoreProvider;

/**
 * The example host app: does what a host app must (WorkManager, and here the key store that the
 * JVM lacks), then starts the SDK with its apiKey and a region. What the listener hears is printed
 * and queued for the example run.
 */
public class ExampleApplication extends Application {
    static final String API_KEY = "example-api-key";
    static final BlockingQueue<String> HEARD = new LinkedBlockingQueue<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        // WorkManager.initialize reads the work library's resources, which the jar build lacks: the
        // manager is made as its initialize does, on an in-memory database.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        SdkSecurity.initialize(this, API_KEY, new AppListener() {
            @Override
            public void onInitializationSuccess(String deviceGuid) {
                hear("initialization success, device GUID " + deviceGuid);
            }

            @Override
            public void onInitializationFailure(SdkCoreException exception) {
                hear("initialization failure " + exception.getErrorType());
            }

            @Override
            public void onMaliciousAppDetected(SdkAppSecurityStatus.App app) {
                hear("malicious app detected " + app);
            }

            @Override
            public void onMaliciousAppRemoved(SdkAppSecurityStatus.App app) {
                hear("malicious app removed " + app);
            }

            @Override
            public void onMaliciousFileDetected(SdkAppSecurityStatus.File file) {
                hear("malicious file detected " + file);
            }

            @Override
            public void onMaliciousFileRemoved(SdkAppSecurityStatus.File file) {
                hear("malicious file removed " + file);
            }

            @Override
            public void onDeviceScanComplete(SdkDeviceSecurityStatus status) {
                hear("device scan complete: safe=" + status.isSafe() + " severity=" + status.getSeverity());
            }

            @Override
            public void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status) {
                hear("advanced device scan complete: safe=" + status.isSafe() + " severity=" + status.getSeverity());
            }

            @Override
            public void onNetworkProbeComplete(SdkNetworkSecurityStatus status) {
                hear("network probe complete: safe=" + status.isSafe() + " active threats="
                        + status.getActiveThreats().size());
            }

            @Override
            public void onUnsafeUrlDetected(CategorizedUrl url) {
                hear("unsafe URL " + url.getUrl() + ": " + url.getReason() + ", categories " + url.getCategories()
                        + ", " + url.getResponse());
            }
        }, SdkCoreSecurity.SdkRegion.US);
    }

    /** The app's listener also hears the unsafe URLs that safe browsing blocks. */
    interface AppListener extends SdkSecurityListener, UnsafeUrlListener {
    }

    private static void hear(String what) {
        System.out.println("listener: " + what);
        HEARD.add(what);
    }
}
