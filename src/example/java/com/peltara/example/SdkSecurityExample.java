package com.peltara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.peltara.identityprotectionhostedcore.IdProHostedCoreError;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertManagerFactory;
import com.peltara.identityprotectionhostedcore.breach.BreachFetchType;
import com.peltara.sdkcoresecurity.SdkCoreSecurity;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurity;
import com.peltara.sdknetworksecurity.SdkNetworkSecurity;
import com.peltara.sdksecurity.SdkSecurity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import backend.BackendStub;

/**
 * Runs the example app under Robolectric against the backend stand-in, which it starts first and
 * points the SDK at. It prints what the listener hears, then each job's result.
 * Run: mvn -q test-compile exec:exec@sdk-example
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SdkSecurityExample {

    public static void main(String[] args) throws Exception {
        BackendStub backend = new BackendStub().start();
        backend.configureSdk();
        backend.policyOta.publish(System.currentTimeMillis());
        System.out.println("backend stand-in on " + backend.discoveryUrl());
        Result result = JUnitCore.runClasses(SdkSecurityExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits, running the main looper, until the listener hears something that starts with prefix. */
    private static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String heard : ExampleApplication.HEARD) {
                if (heard.startsWith(prefix)) {
                    ExampleApplication.HEARD.remove(heard);
                    return heard;
                }
            }
            Thread.sleep(100);
        }
        return "(nothing heard: " + prefix + ")";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object offMainThread(java.util.function.Consumer<IdProHostedCoreResultListener> call)
            throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        Executors.newSingleThreadExecutor().submit(() -> call.accept(new IdProHostedCoreResultListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome.complete(result);
            }

            @Override
            public void onFailure(IdProHostedCoreError error) {
                outcome.complete("failure " + error.getFailureReason());
            }
        }));
        return outcome.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("1. start: " + await("initialization"));
        System.out.println("2. security available: " + SdkSecurity.isSecurityAvailable(app));
        SdkSecurity.setLogLevel(app, SdkCoreSecurity.SdkLogLevel.INFO);
        System.out.println("3. log level set to INFO");
        System.out.println("12. policy version: " + SdkCoreSecurityStarter.INSTANCE.getPolicyVersion());
        System.out.println("13. device config version: " + SdkCoreSecurityStarter.INSTANCE.getDeviceConfigVersion());

        SdkDeviceSecurity.executeDeviceScan();
        System.out.println("6. device scan: " + await("device scan complete"));
        SdkNetworkSecurity.executeNetworkProbe();
        System.out.println("7. network probe: " + await("network probe complete"));
        System.out.println("11. threats loaded: " + Executors.newSingleThreadExecutor().submit(() ->
                "active " + SdkCoreSecurityStarter.INSTANCE.loadActiveThreats().size()
                        + ", resolved " + SdkCoreSecurityStarter.INSTANCE.loadResolvedThreats().size()).get());

        BreachAlertConfig breachConfig = new BreachAlertConfig(BackendStub.BREACH);
        System.out.println("16. breaches: " + offMainThread(l -> new BreachAlertManagerFactory()
                .getInstance(app, breachConfig).fetchBreaches(l, BreachFetchType.ALL_BREACHES)));

        File zip = SdkSecurity.getZippedLogsFile(app);
        try (ZipFile entries = new ZipFile(zip)) {
            System.out.println("4. zipped logs: " + zip.getName() + ", " + entries.size() + " file(s), "
                    + zip.length() + " bytes");
        }
    }
}
