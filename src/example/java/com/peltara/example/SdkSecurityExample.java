package com.peltara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.androidcommons.util.ThreadUtils;
import com.peltara.appssecurity.runtime.RuntimeConfigActivity;
import com.peltara.appssecurity.security.InstallReceiverService;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.Components;

import com.peltara.identityprotectionhostedcore.IdProHostedCoreError;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig;
import com.peltara.identityprotectionhostedcore.breach.BreachAlertManagerFactory;
import com.peltara.identityprotectionhostedcore.breach.BreachFetchType;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationConfig;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManager;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManagerFactory;
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.MonitorService;
import com.peltara.net.UrlListenerService;
import com.peltara.networksecurity.internal.NetworkSecurityModule;
import com.peltara.networksecurity.internal.NetworkSecurityService;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.sdkcoresecurity.SdkCoreSecurity;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurity;
import com.peltara.sdknetworksecurity.SdkNetworkSecurity;
import com.peltara.sdknetworksecurity.internal.NetworkSecurityInitializer;
import com.peltara.sdksecurity.SdkSecurity;
import com.peltara.threatcore.IThreatData;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.internal.VpnPermissionStateDaoImpl;
import com.peltara.threatcore.model.ConfigThreatData;
import com.peltara.securednssessioncore.NormalizedSessionInfo;
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import backend.BackendStub;
import backend.CaptivePortalStub;
import backend.MitmConfigService;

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
        MitmConfigService mitm = new MitmConfigService(backend);
        backend.addService(MitmConfigService.NAME, mitm);
        CaptivePortalStub portal = new CaptivePortalStub();
        portal.configureSdk();
        System.out.println("backend stand-in on " + backend.discoveryUrl());
        Result result = JUnitCore.runClasses(SdkSecurityExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.out.println("14. telemetry received by the stand-in: " + backend.events.stream()
                .map(event -> event.name).distinct().collect(java.util.stream.Collectors.joining(", ")));
        backend.stop();
        mitm.stop();
        portal.stop();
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

    /** Waits until the condition holds, or 30 s pass. */
    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The device's job scheduler runs the work that the SDK hands it with JobScheduler.enqueue;
     * Robolectric keeps no such work, so the example runs it, on a worker thread as the scheduler would.
     */
    private static void runJob(Runnable work) throws Exception {
        Executors.newSingleThreadExecutor().submit(work).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's network is validated Wi-Fi, as the device tells whoever listens (WorkManager too). */
    private static void validatedNetwork(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    private static void networkSecurityJob(Application app, String action, ProbingTrigger trigger) throws Exception {
        Intent work = new Intent(app, NetworkSecurityService.class).setAction("com.peltara.networksecurity." + action);
        if (trigger != null) {
            work.putExtra("PROBING_TRIGGER", trigger);
        }
        NetworkSecurityService service = Robolectric.buildService(NetworkSecurityService.class).create().get();
        runJob(() -> service.onHandleWork(work));
    }

    /** A browser's request as the packet engine hands it to the SDK: true when the SDK blocks it. */
    private static boolean lookUp(String url) throws Exception {
        return Executors.newSingleThreadExecutor()
                .submit(() -> !LuciInterfaceFactory.get().requestUrl(url, "browser").isEmpty()).get();
    }

    /** An app whose file is the standard antivirus test file, installed as the device would. */
    private static void installTestFileApp(Application app, String packageName) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        Files.write(apk.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
                .getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        InstallReceiverService service = Robolectric.setupService(InstallReceiverService.class);
        runJob(() -> service.handlePackageIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName))));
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
        // The user granted the VPN permission when the app asked; the SDK keeps that answer.
        ShadowVpnService.setPrepareResult(null);
        ((VpnPermissionStateDaoImpl) VpnPermissionStateDaoFactory.Companion.getInstance(
                PreferenceManager.getDefaultSharedPreferences(app))).setPermissionState(VpnPermissionState.PermissionGranted);
        validatedNetwork(app);
        System.out.println("1. start: " + await("initialization"));
        // The policy thread may report success while the start is still bringing modules up.
        until(() -> SdkCoreSecurityStarter.INSTANCE.getLaunched());
        System.out.println("2. security available: " + SdkSecurity.isSecurityAvailable(app));
        SdkSecurity.setLogLevel(app, SdkCoreSecurity.SdkLogLevel.INFO);
        System.out.println("3. log level set to INFO");
        System.out.println("12. policy version: " + SdkCoreSecurityStarter.INSTANCE.getPolicyVersion());

        installTestFileApp(app, "com.example.testfile");
        System.out.println("5. app scan: " + await("malicious app detected"));
        SdkDeviceSecurity.executeDeviceScan();
        System.out.println("6. device scan: " + await("device scan complete"));

        until(() -> NetworkSecurityInitializer.INSTANCE.configured);
        until(() -> NetworkSecurityModule.INSTANCE.serviceLauncher != null);
        networkSecurityJob(app, "device_config_update", null);
        SdkNetworkSecurity.executeNetworkProbe();
        until(() -> NetworkSecurityModule.INSTANCE.serviceLauncher.getCurrentTrigger() == ProbingTrigger.PERIODIC_CHECK);
        networkSecurityJob(app, "probing", ProbingTrigger.PERIODIC_CHECK);
        System.out.println("7. network probe: " + await("network probe complete"));
        // The user turns on developer options and USB debugging (a device answers secure reads of
        // these from the global table; Robolectric keeps the two apart).
        for (String setting : new String[] {"development_settings_enabled", "adb_enabled"}) {
            Settings.Global.putInt(app.getContentResolver(), setting, 1);
            Settings.Secure.putInt(app.getContentResolver(), setting, 1);
        }
        List<String> configThreats = new ArrayList<>();
        for (int i = 0; i < 300 && !configThreats.containsAll(List.of("DEVELOPER_MODE_ENABLED", "USB_DEBUGGING_ENABLED")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            configThreats.clear();
            for (IThreatData threat : Executors.newSingleThreadExecutor().submit(SdkCoreSecurityStarter.INSTANCE::loadActiveThreats).get()) {
                if (threat instanceof ConfigThreatData) {
                    configThreats.add(String.valueOf(((ConfigThreatData) threat).getClassification()));
                }
            }
        }
        System.out.println("8. risky config: active config threats " + configThreats);
        // Safe browsing starts once the device config entitles it: the VPN's url-listener service
        // starts the packet engine's monitor and binds to it, which the device does here.
        Intent listenerStart = null;
        for (int i = 0; i < 300 && listenerStart == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, UrlListenerService.class).equals(started.getComponent())) {
                    listenerStart = started;
                }
            }
            Thread.sleep(100);
        }
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), monitor.get().onBind(new Intent()));
        Robolectric.buildService(UrlListenerService.class, listenerStart).create().startCommand(0, 1);
        boolean phishingBlocked = false;
        for (int i = 0; i < 100 && !phishingBlocked; i++) {
            phishingBlocked = lookUp("https://phishing.example.test/login");
            Thread.sleep(100);
        }
        String lookups = "https://phishing.example.test/login " + (phishingBlocked ? "blocked" : "allowed")
                + ", https://news.example.org/ " + (lookUp("https://news.example.org/") ? "blocked" : "allowed");
        System.out.println("9. safe browsing: " + lookups);
        System.out.println("9. the app heard: " + await("unsafe URL"));

        System.out.println("11. threats loaded: " + Executors.newSingleThreadExecutor().submit(() ->
                "active " + SdkCoreSecurityStarter.INSTANCE.loadActiveThreats().size()
                        + ", resolved " + SdkCoreSecurityStarter.INSTANCE.loadResolvedThreats().size()).get());

        BreachAlertConfig breachConfig = new BreachAlertConfig(BackendStub.BREACH);
        System.out.println("16. breaches: " + offMainThread(l -> new BreachAlertManagerFactory()
                .getInstance(app, breachConfig).fetchBreaches(l, BreachFetchType.ALL_BREACHES)));
        UserInformationManager users = new UserInformationManagerFactory(app,
                new UserInformationConfig(BackendStub.USER_INFORMATION),
                Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
                new NetworkChecker(app), new ThreadUtils()).getUserInformationManager();
        offMainThread(l -> users.addPhoneNumberInformation("555 123 4567", "1", "Mobile", l));
        UserInformation profile = (UserInformation) offMainThread(users::fetchUserProfile);
        System.out.println("16. user information: phone numbers " + profile.getPhoneNumbers().size()
                + ", first labelled " + profile.getPhoneNumbers().get(0).getLabel());
        System.out.println("13. device config version: " + SdkCoreSecurityStarter.INSTANCE.getDeviceConfigVersion());

        NormalizedSessionInfo session = Executors.newSingleThreadExecutor().submit(() -> Components
                .from(SecureDnsSessionCoreComponent.class).secureDnsSession().getSecureDnsSessionInfo()).get();
        System.out.println("10. secure DNS session: " + session.getSessionId() + " at " + session.getSecureDnsUrl());

        // The debug screen opens in debuggable builds only; the example is not one, so it closes at once.
        RuntimeConfigActivity screen = Robolectric.buildActivity(RuntimeConfigActivity.class).create().get();
        System.out.println("17. debug screen: " + (screen.isFinishing() ? "closed (not a debuggable build)"
                : "open, policy version field '" + screen.policyVersionInput.getText() + "'"));

        File zip = SdkSecurity.getZippedLogsFile(app);
        try (ZipFile entries = new ZipFile(zip)) {
            System.out.println("4. zipped logs: " + zip.getName() + ", " + entries.size() + " file(s), "
                    + zip.length() + " bytes");
        }
    }
}
