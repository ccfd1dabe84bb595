package com.peltara.sdkcoresecurity.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.google.gson.GsonBuilder;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.AcronOptions;
import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.provider.TaskExecutorProvider;
import com.peltara.acron.scheduler.provider.TaskExecutorProviderComponent;
import com.peltara.acron.utils.TaskInfoAdapterFactory;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.network.internal.NetworkInfoProviderImpl;
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.HashedDeviceGuidProvider;
import com.peltara.androidcommons.util.IPUtils;
import com.peltara.androidcommons.util.PackageUtils;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.androidcrypt.secureprefs.SecureSharedPreferences;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.commonplatform.BuildConfigWrapper;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.metronclient.MetronSenderConfigProvider;
import com.peltara.persistentqueue.PersistentQueueComponent;
import com.peltara.persistentqueue.PersistentQueueRequestHandlerGroup;
import com.peltara.persistentqueue.internal.listener.PersistentQueueEventListenerMap;
import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.proxy.DiscoveryServiceConfigProvider;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;
import com.peltara.restclient.proxy.NetworkSettingsDatastoreFactory;
import com.peltara.sdkcoresecurity.internal.discovery.DiscoveryConfigProvider;
import com.peltara.devicecheckin.DeviceCheckInComponent;
import com.peltara.devicecheckin.DeviceCheckInSuccessCallback;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.deviceconfig.DeviceConfigStatusStore;
import com.peltara.deviceconfig.DeviceConfigUpdateSuccessCallback;
import com.peltara.deviceconfig.DeviceConfigUpdater;
import com.peltara.deviceconfig.internal.DeviceConfigUpdaterImpl;
import com.peltara.deviceconfig.model.AppSecurityDeviceConfig;
import com.peltara.deviceconfig.model.BaseDeviceConfig;
import com.peltara.deviceconfig.model.CustomThreatMessageDeviceConfig;
import com.peltara.deviceconfig.model.DiscoveryServiceDeviceConfig;
import com.peltara.deviceconfig.model.FeatureSettingsConfig;
import com.peltara.deviceconfig.model.PrivacyControlsConfig;
import com.peltara.deviceconfig.model.QuarantineDeviceConfig;
import com.peltara.deviceconfig.model.SafeBrowsingDeviceConfig;
import com.peltara.deviceconfig.persistence.DeviceConfigStatusStoreImpl;
import com.peltara.enrollment.Enrollment;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.enrollment.internal.EnrollmentImpl;
import com.peltara.workmanagercore.WorkManagerFactory;
import com.peltara.workmanagercore.internal.WorkManagerScheduler;
import com.peltara.workmanagercore.internal.WorkRequestConverter;
import com.peltara.workmanagercore.internal.persistence.SharedPreferenceTaskExecutionInfoStore;
import com.peltara.workmanagercore.internal.persistence.SharedPreferencesTaskInfoStore;
import com.peltara.threatcore.ThreatCoreComponent;
import com.peltara.threatcore.localdetection.LocalDetectionPreconditions;
import com.peltara.vpncore.DnsPacketHandlerProvider;
import com.peltara.vpncore.LookoutVpnConfigProvider;
import com.peltara.vpncore.PerAppVpnDeconflictionProvider;
import com.peltara.vpncore.VpnCoreComponent;
import com.peltara.vpncore.VpnPackagesConfigProvider;
import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;
import com.peltara.vpncore.internal.PrivateDnsEncryptionModeProviderImpl;
import com.peltara.vpncore.internal.UrlEventReactor;
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorHandler;

import com.peltara.appssecurity.providers.AppServicesProvider;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.providers.NotificationProvider;
import com.peltara.appssecurity.providers.SettingsProvider;
import com.peltara.appssecurity.security.events.SecurityEventData;
import com.peltara.sdkappsecurity.internal.providers.SdkAppServices;
import com.peltara.appssecurity.security.AppsSecurityComponent;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.commonsecurity.runtime.RuntimeConfig;
import com.peltara.commonsecurity.runtime.RuntimeConfigDataStore;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;

import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's component root: it implements every component interface with the SDK's own
 * implementations. modeDependencies holds the per-mode overrides that the provider hands out
 * first; manifestHashers the telemetry hasher of each manifest type.
 */
public class SdkCoreSecurityComponentImpl implements AndroidComponent, AndroidCommonsComponent,
        AcronComponent, TaskExecutorProviderComponent, ThreatCoreComponent, VpnCoreComponent,
        LookoutRestClientComponent, PersistentQueueComponent, MetronSenderComponent, PolicyManagerComponent,
        CommonSecurityComponent, EnrollmentComponent, DeviceConfigComponent, DeviceCheckInComponent,
        AppsSecurityComponent {
    public final Context context;
    public final HashMap<Class<?>, Object> modeDependencies;
    public final HashMap<Class<?>, Object> manifestHashers;

    private final BuildConfigWrapper buildConfigWrapper;
    private final BuildInfo buildInfo;
    private final BuildWrapper buildWrapper = new BuildWrapper();
    private final SystemWrapper systemWrapper = new SystemWrapper();
    private final AndroidVersionUtils androidVersionUtils = new AndroidVersionUtils();
    private volatile NetworkInfoProvider networkInfoProvider;
    private volatile AndroidDeviceInfoUtils androidDeviceInfoUtils;
    private final LocalDetectionPreconditions localDetectionPreconditions = new LocalDetectionPreconditions();

    public SdkCoreSecurityComponentImpl(Context context, HashMap<Class<?>, Object> modeDependencies,
            HashMap<Class<?>, Object> manifestHashers) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.modeDependencies = modeDependencies;
        this.manifestHashers = manifestHashers;
        this.buildConfigWrapper = new BuildConfigWrapper(this.context);
        this.buildInfo = new BuildInfo(buildConfigWrapper.isDebug(), buildConfigWrapper.getVersionCode());
    }

    @Override
    public Context context() {
        return context;
    }

    @Override
    public BuildInfo buildInfo() {
        return buildInfo;
    }

    @Override
    public BuildWrapper buildWrapper() {
        return buildWrapper;
    }

    @Override
    public SystemWrapper systemWrapper() {
        return systemWrapper;
    }

    /**
     * Built on first use: it registers a network callback when created.
     */
    @Override
    public NetworkInfoProvider networkInfoProvider() {
        if (networkInfoProvider == null) {
            synchronized (this) {
                if (networkInfoProvider == null) {
                    networkInfoProvider = new NetworkInfoProviderImpl(context, NetworkInfoProvider.PrivateDnsHandling.ON);
                }
            }
        }
        return networkInfoProvider;
    }

    @Override
    public AndroidVersionUtils androidVersionUtils() {
        return androidVersionUtils;
    }

    @Override
    public AndroidDeviceInfoUtils androidDeviceInfoUtils() {
        if (androidDeviceInfoUtils == null) {
            androidDeviceInfoUtils = new AndroidDeviceInfoUtils(context);
        }
        return androidDeviceInfoUtils;
    }

    @Override
    public BuildConfigWrapper buildConfigWrapper() {
        return buildConfigWrapper;
    }

    @Override
    public PackageUtils packageUtils() {
        return new PackageUtils(context);
    }

    @Override
    public PackageManager packageManager() {
        return context.getPackageManager();
    }

    @Override
    public PowerManager powerManager() {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    private TaskSchedulerAccessor taskSchedulerAccessor;

    /**
     * The WorkManager scheduler with its stores (prefs "workmanager_task_info", encrypted, and
     * "workmanager_execution_info"), built on first use.
     */
    @Override
    public synchronized TaskSchedulerAccessor taskSchedulerAccessor() {
        if (taskSchedulerAccessor == null) {
            SharedPreferences infoPrefs = context.getSharedPreferences("workmanager_task_info", Context.MODE_PRIVATE);
            TaskScheduler scheduler = new WorkManagerScheduler(new WorkRequestConverter(buildWrapper),
                    new WorkManagerFactory(context),
                    new SharedPreferencesTaskInfoStore(infoPrefs,
                            new GsonBuilder().registerTypeAdapterFactory(TaskInfoAdapterFactory.create()).create(),
                            new SecureSharedPreferences(infoPrefs, ObfuscationUtils.getInstance())),
                    new SharedPreferenceTaskExecutionInfoStore(
                            context.getSharedPreferences("workmanager_execution_info", Context.MODE_PRIVATE)),
                    systemWrapper);
            taskSchedulerAccessor = () -> scheduler;
        }
        return taskSchedulerAccessor;
    }

    @Override
    public AcronOptions acronOptions() {
        return new AcronOptions(context);
    }

    @Override
    public TaskExecutorProvider taskExecutorProvider() {
        return new TaskExecutorProvider(context);
    }

    private LookoutRestClientFactory lookoutRestClientFactory;
    private NetworkSettingsDatastore networkSettingsDatastore;
    private final PersistentQueueEventListenerMap persistentQueueEventListenerMap = new PersistentQueueEventListenerMap();
    private final MetronSenderConfigProvider metronSenderConfigProvider = new MetronSenderConfigProvider();
    private MetronEventSender metronEventSender;

    /**
     * The REST client factory; keymaster revocations go to the LookoutAuthorizationListener that
     * the mode's dependencies register (SdkAuthorizationListener).
     */
    @Override
    public synchronized LookoutRestClientFactory lookoutRestClientFactory() {
        if (lookoutRestClientFactory == null) {
            lookoutRestClientFactory = new SdkRestClientFactory(context, new KeyMasterAuthorizationGroup(),
                    (LookoutAuthorizationListener) modeDependencies.get(LookoutAuthorizationListener.class));
        }
        return lookoutRestClientFactory;
    }

    @Override
    public DiscoveryServiceConfigProvider discoveryServiceConfigProvider() {
        return new DiscoveryConfigProvider(buildConfigWrapper);
    }

    @Override
    public synchronized NetworkSettingsDatastore networkSettingsDatastore() {
        if (networkSettingsDatastore == null) {
            networkSettingsDatastore = new NetworkSettingsDatastoreFactory().createNetworkSettingsDatastore();
        }
        return networkSettingsDatastore;
    }

    /** Unreadable queued requests are dropped after the DAO's retry limit. */
    @Override
    public PersistentQueueRequestHandlerGroup providesRequestHandlerGroup() {
        return () -> true;
    }

    @Override
    public PersistentQueueEventListenerMap providesPersistentQueueEventListenerMap() {
        return persistentQueueEventListenerMap;
    }

    @Override
    public synchronized MetronEventSender metronEventSender() {
        if (metronEventSender == null) {
            metronEventSender = new MetronEventSender(context, Collections.emptyList());
        }
        return metronEventSender;
    }

    @Override
    public MetronSenderConfigProvider metronSenderConfigProvider() {
        return metronSenderConfigProvider;
    }

    @Override
    public LocalDetectionPreconditions localDetectionPreconditions() {
        return localDetectionPreconditions;
    }

    @Override
    public IPUtils ipUtils() {
        return new IPUtils();
    }

    /**
     * Until enrollment joins, no device GUID is known, and the SDK's provider
     * (SdkSafeBrowsingParamsProvider) answers "" then as well.
     */
    @Override
    public HashedDeviceGuidProvider hashedDeviceGuidProvider() {
        return () -> "";
    }

    // VPN core. The providers below that throw join with their parts: SdkVpnConfigProvider and
    // PerAppVpnDeconflictionSupport (device config), VpnPackagesConfigProviderImpl (policy), and
    // the URL-event reactor, DNS packet handler and error handler of safe browsing.

    @Override
    public PerAppVpnDeconflictionProvider perAppVpnDeconflictionProvider() {
        throw notJoined("PerAppVpnDeconflictionSupport");
    }

    @Override
    public LookoutVpnConfigProvider lookoutVpnConfigProvider() {
        throw notJoined("SdkVpnConfigProvider");
    }

    @Override
    public PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider() {
        return new PrivateDnsEncryptionModeProviderImpl(networkInfoProvider());
    }

    @Override
    public VpnPropertiesGenerationErrorHandler vpnPropertiesGenerationErrorHandler() {
        throw notJoined("VpnPropertiesGenerationErrorHandlerImpl");
    }

    @Override
    public UrlEventReactor urlEventReactor() {
        throw notJoined("UrlEventReactorImpl");
    }

    @Override
    public VpnPackagesConfigProvider vpnPackagesConfigProvider() {
        throw notJoined("VpnPackagesConfigProviderImpl");
    }

    @Override
    public DnsPacketHandlerProvider dnsPacketHandlerProvider() {
        throw notJoined("DoHPacketHandlerImpl");
    }

    private static UnsupportedOperationException notJoined(String part) {
        return new UnsupportedOperationException(part + " is not in the build yet");
    }

    private PolicyManager policyManager;
    private PolicyManagerProvider policyManagerProvider;

    @Override
    public synchronized PolicyManager policyManager() {
        if (policyManager == null) {
            policyManager = new PolicyManager(context);
        }
        return policyManager;
    }

    @Override
    public synchronized PolicyManagerProvider policyManagerProvider() {
        if (policyManagerProvider == null) {
            policyManagerProvider = new PolicyManagerProvider(context);
        }
        return policyManagerProvider;
    }

    /** The OTA service's name in discovery. */
    @Override
    public String policyDownloaderOtaServiceName() {
        return "ota";
    }

    /** The debug screen's settings count in debug builds only. */
    @Override
    public RuntimeConfig runtimeConfig() {
        return new RuntimeConfig(new RuntimeConfigDataStore(context), buildInfo.isDebug());
    }

    private EnrollmentDatastoreImpl enrollmentDatastore;
    private Set<BaseDeviceConfig<?>> deviceConfigs;

    @Override
    public synchronized EnrollmentDatastore enrollmentDatastore() {
        if (enrollmentDatastore == null) {
            enrollmentDatastore = new EnrollmentDatastoreImpl(context);
        }
        return enrollmentDatastore;
    }

    @Override
    public Enrollment enrollment() {
        return new EnrollmentImpl((EnrollmentDatastoreImpl) enrollmentDatastore());
    }

    /**
     * The configs of the keys that modules read; a fetched key outside this set is kept as it came.
     */
    @Override
    public synchronized Set<BaseDeviceConfig<?>> deviceConfigs() {
        if (deviceConfigs == null) {
            deviceConfigs = new HashSet<>(Arrays.asList(new AppSecurityDeviceConfig(), new FeatureSettingsConfig(),
                    new PrivacyControlsConfig(), new QuarantineDeviceConfig(), new CustomThreatMessageDeviceConfig(),
                    new DiscoveryServiceDeviceConfig(), new SafeBrowsingDeviceConfig()));
        }
        return deviceConfigs;
    }

    @Override
    public DeviceConfigUpdater deviceConfigUpdater() {
        return new DeviceConfigUpdaterImpl();
    }

    /**
     * DeviceConfigUpdateListener (sdkcoresecurity) is this callback once that package compiles;
     * until then a saved config is told to no one.
     */
    @Override
    public DeviceConfigUpdateSuccessCallback deviceConfigUpdateSuccessCallback() {
        return () -> { };
    }

    @Override
    public DeviceConfigStatusStore deviceConfigStatusStore() {
        return new DeviceConfigStatusStoreImpl(context);
    }

    /**
     * Nothing in the SDK acts on a sent check-in beyond the timer the scheduler keeps.
     */
    @Override
    public DeviceCheckInSuccessCallback deviceCheckInSuccessCallback() {
        return () -> { };
    }

    /** The app-security module's event provider (ScanEventProvider), set when the module initializes. */
    public final AtomicReference<EventProvider> appsSecurityEventsProviderHolder = new AtomicReference<EventProvider>();

    private SdkAppServices appServices;

    @Override
    public EventProvider eventProvider() {
        return appsSecurityEventsProviderHolder.get();
    }

    private synchronized SdkAppServices appServices() {
        if (appServices == null) {
            appServices = new SdkAppServices(context);
        }
        return appServices;
    }

    @Override
    public SettingsProvider settingsProvider() {
        return appServices();
    }

    @Override
    public AppServicesProvider appServicesProvider() {
        return appServices();
    }

    @Override
    public NotificationProvider notificationProvider() {
        return appServices();
    }

    @Override
    public SecurityEventData securityEventData() {
        return new SecurityEventData();
    }
}
