package com.peltara.sdkcoresecurity.internal;

import android.app.Application;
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
import com.peltara.androidcommons.util.ApplicationUtils;
import com.peltara.androidcommons.util.HashedDeviceGuidProvider;
import com.peltara.androidcommons.util.IPUtils;
import com.peltara.androidcommons.util.LogUtils;
import com.peltara.androidcommons.util.WifiUtils;
import com.peltara.androidcommons.util.PackageUtils;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.androidcrypt.secureprefs.SecureSharedPreferences;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.commonplatform.BuildConfigWrapper;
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
import com.peltara.deviceconfig.model.MitmDeviceConfig;
import com.peltara.deviceconfig.model.PrivacyControlsConfig;
import com.peltara.deviceconfig.model.QuarantineDeviceConfig;
import com.peltara.deviceconfig.model.RogueWifiLesConfig;
import com.peltara.deviceconfig.model.SafeBrowsingDeviceConfig;
import com.peltara.deviceconfig.persistence.DeviceConfigStatusStoreImpl;
import com.peltara.enrollment.Enrollment;
import com.peltara.filesecurity.FileSecurityComponent;
import com.peltara.filesecurity.FilesystemScanManager;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.enrollment.internal.EnrollmentDatastoreImpl;
import com.peltara.enrollment.internal.EnrollmentImpl;
import com.peltara.networksecurity.NetworkSecurity;
import com.peltara.networksecurity.NetworkSecurityComponent;
import com.peltara.networksecurity.NetworkSecurityFactory;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.safewifi.SafeWifi;
import com.peltara.safewifi.SafeWifiComponent;
import com.peltara.safewifi.internal.SafeWifiController;
import com.peltara.riskyconfig.RiskyConfigComponent;
import com.peltara.riskyconfig.RiskyConfigSender;
import com.peltara.riskyconfig.internal.ListenerHolder;
import com.peltara.riskyconfig.internal.RiskyConfigObserver;
import com.peltara.riskyconfig.internal.RiskyConfigScheduler;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.SdkCoreSecurityTaskManager;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.metronclient.MetronSenderConfigProvider;
import com.peltara.metronclient.MetronRestEventListener;
import com.peltara.metronclient.MetronSenderConfig;
import com.peltara.bluffdale.messages.safe_browsing.URLDetectionEvent;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.bluffdale.messages.security.AnomalousTLSDetectionEvent;
import com.peltara.security.events.DetectionEvent;
import com.peltara.persistentqueue.PersistentQueueComponent;
import com.peltara.persistentqueue.PersistentQueueRequestHandlerGroup;
import com.peltara.persistentqueue.internal.listener.PersistentQueueEventListenerMap;
import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.proxy.DiscoveryServiceConfigProvider;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;
import com.peltara.restclient.proxy.NetworkSettingsDatastoreFactory;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.logmanagercore.LogManager;
import com.peltara.micropushmanagercore.MicropushManagerComponent;
import com.peltara.micropushmanagercore.MicropushTokenManager;
import com.peltara.sdkcoresecurity.internal.micropush.SharedPrefsTokenDatastore;
import com.peltara.sdkcoresecurity.ActivityLifecycleCallbacksListener;
import com.peltara.sdkcoresecurity.ActivityLifecycleControllerComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.SdkCoreSecurityTaskManager;
import com.peltara.restclient.proxy.EnterpriseDiscoveryServiceConfigProvider;
import com.peltara.sdkcoresecurity.internal.discovery.DiscoveryConfigProvider;
import com.peltara.workmanagercore.WorkManagerFactory;
import com.peltara.workmanagercore.internal.WorkManagerScheduler;
import com.peltara.workmanagercore.internal.WorkRequestConverter;
import com.peltara.workmanagercore.internal.persistence.SharedPreferenceTaskExecutionInfoStore;
import com.peltara.workmanagercore.internal.persistence.SharedPreferencesTaskInfoStore;
import com.peltara.threatcore.ThreatCoreComponent;
import com.peltara.threatcore.localdetection.LocalDetectionPreconditions;
import com.peltara.commonplatform.Components;
import com.peltara.micropushcommandcore.MicropushCommandComponent;
import com.peltara.micropushcommandcore.MicropushMessageHandler;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatsynccore.ThreatPollManager;
import com.peltara.threatsynccore.ThreatSyncCallback;
import com.peltara.threatsynccore.ThreatSyncComponent;
import com.peltara.appssecurity.security.events.SecurityEventComposer;
import com.peltara.threatcore.filter.ThreatFilter;
import com.peltara.threatsynccore.synchronizer.AppFileThreatSynchronizer;
import com.peltara.threatsynccore.synchronizer.BlacklistedAppThreatSynchronizer;
import com.peltara.threatsynccore.synchronizer.ConfigThreatSynchronizer;
import com.peltara.threatsynccore.synchronizer.OsThreatSynchronizer;
import com.peltara.vpncore.DnsPacketHandlerProvider;
import com.peltara.vpncore.LookoutVpnConfigProvider;
import com.peltara.vpncore.PerAppVpnDeconflictionProvider;
import com.peltara.vpncore.VpnCoreComponent;
import com.peltara.vpncore.VpnPackagesConfigProvider;
import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;
import com.peltara.vpncore.internal.PrivateDnsEncryptionModeProviderImpl;
import com.peltara.vpncore.internal.UrlEventReactor;
import com.peltara.vpncore.internal.VpnPackagesConfigProviderImpl;
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorHandler;

import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.restclient.UserAgentConfig;
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonTypeAggregator;
import com.peltara.safebrowsingcore.internal.SafeBrowsingUsageInitializer;
import com.peltara.safebrowsingcore.BlockingProvider;
import com.peltara.safebrowsingcore.MaliciousUrlHandler;
import com.peltara.safebrowsingcore.PcpWebContentGroupProvider;
import com.peltara.safebrowsingcore.SafeBrowsingApplicationNameProvider;
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider;
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent;
import com.peltara.safebrowsingcore.SafeBrowsingSettingStore;
import com.peltara.safebrowsingcore.SafeBrowsingWhitelistProvider;
import com.peltara.safebrowsingcore.SkiplistDomainsProvider;
import com.peltara.safebrowsingcore.URLCategoriesResolver;
import com.peltara.safebrowsingcore.UnsafeUrlListener;
import com.peltara.safebrowsingcore.internal.SafeBrowsingMaliciousUrlHandler;
import com.peltara.safebrowsingcore.internal.SafeBrowsingSettingStoreImpl;
import com.peltara.safebrowsingcore.internal.UrlEventReactorImpl;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.NetworkClient;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.PcpDnsOverTlsClient;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.SslSocketFactoryMaker;
import com.peltara.sdkcoresecurity.SdkSafeBrowsingParamsProvider;
import com.peltara.securednssessioncore.SecureDnsSession;
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent;
import com.peltara.securednssessioncore.SessionInfoRequestFactory;
import com.peltara.securednssessioncore.internal.SecureDnsRefreshSessionTaskExecutor;
import com.peltara.securednssessioncore.internal.SecureDnsSessionImpl;
import com.peltara.androidcommons.util.BackgroundActivityChecker;
import com.peltara.androidcommons.util.ProcessUtils;
import com.peltara.os.OsComponent;
import com.peltara.os.OsFeatureGroupProvider;
import com.peltara.rootdetectioncore.RootDetection;
import com.peltara.rootdetectioncore.RootDetectionComponent;
import com.peltara.rootdetectioncore.RootDetectionConfigProvider;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentProvider;
import com.peltara.networksecurity.metron.NetworkConnectionStateMetronPublisher;
import com.peltara.safebrowsingcore.internal.doh.DoHPacketHandlerImpl;
import com.peltara.threatcore.ThreatLoader;
import com.peltara.threatsynccore.synchronizer.NetworkThreatSynchronizer;
import com.peltara.safebrowsingcore.SafeBrowsingInitializer;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonFactory;
import com.peltara.safebrowsingcore.SafeBrowsingPreferencesInitializer;
import com.peltara.safebrowsingcore.internal.VpnPropertiesGenerationErrorHandlerImpl;
import java.util.Arrays;
import com.peltara.appssecurity.providers.AppServicesProvider;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.providers.NotificationProvider;
import com.peltara.appssecurity.providers.SettingsProvider;
import com.peltara.appssecurity.security.AppsSecurityComponent;
import com.peltara.appssecurity.security.events.SecurityEventData;
import com.peltara.sdkappsecurity.internal.providers.SdkAppServices;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.commonsecurity.runtime.RuntimeConfig;
import com.peltara.commonsecurity.runtime.RuntimeConfigDataStore;
import com.peltara.manifestmanagercore.ManifestComponent;
import com.peltara.manifestmanagercore.NewsroomManager;
import com.peltara.manifestsender.ManifestSender;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.newsroom.NewsroomCleaner;
import com.peltara.newsroom.NewsroomComponent;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's component root: it implements every component interface with the SDK's own
 * implementations. modeDependencies holds the per-mode overrides that the provider hands out
 * first; manifestHashers the telemetry hasher of each manifest type.
 */
public class SdkCoreSecurityComponentImpl implements AndroidComponent, AndroidCommonsComponent,
        AcronComponent, TaskExecutorProviderComponent, ThreatCoreComponent, VpnCoreComponent,
        LookoutRestClientComponent, PersistentQueueComponent, MetronSenderComponent, CoreSecurityComponent,
        ActivityLifecycleControllerComponent, EnrollmentComponent, DeviceConfigComponent, DeviceCheckInComponent,
        PolicyManagerComponent, CommonSecurityComponent, NewsroomComponent, ManifestComponent,
        ManifestSenderComponent, ThreatSyncComponent, MicropushCommandComponent, MicropushManagerComponent,
        NetworkSecurityComponent, SafeWifiComponent, RiskyConfigComponent,
        SecureDnsSessionCoreComponent, SafeBrowsingCoreComponent, AppsSecurityComponent, RootDetectionComponent,
        OsComponent, FileSecurityComponent {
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
    public LogUtils logUtils() {
        return new LogUtils(buildInfo.isDebug());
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
                    new DiscoveryServiceDeviceConfig(), new SafeBrowsingDeviceConfig(), new MitmDeviceConfig(),
                    new RogueWifiLesConfig()));
        }
        return deviceConfigs;
    }

    @Override
    public DeviceConfigUpdater deviceConfigUpdater() {
        return new DeviceConfigUpdaterImpl();
    }

    @Override
    public DeviceConfigUpdateSuccessCallback deviceConfigUpdateSuccessCallback() {
        return new DeviceConfigUpdateListener();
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

    @Override
    public LocalDetectionPreconditions localDetectionPreconditions() {
        return localDetectionPreconditions;
    }

    @Override
    public IPUtils ipUtils() {
        return new IPUtils();
    }

    @Override
    public WifiUtils wifiUtils() {
        return new WifiUtils(context);
    }

    /**
     * Until enrollment joins, no device GUID is known, and the SDK's provider
     * (SdkSafeBrowsingParamsProvider) answers "" then as well.
     */
    @Override
    public HashedDeviceGuidProvider hashedDeviceGuidProvider() {
        return () -> "";
    }

    // VPN core: SdkVpnConfigProvider and PerAppVpnDeconflictionSupport read the device config,
    // VpnPackagesConfigProviderImpl the policy; the URL-event reactor, DNS packet handler and
    // error handler come from safe browsing.

    @Override
    public PerAppVpnDeconflictionProvider perAppVpnDeconflictionProvider() {
        return new PerAppVpnDeconflictionSupport(new SafeBrowsingDeviceConfig(), new ApplicationUtils(context));
    }

    @Override
    public LookoutVpnConfigProvider lookoutVpnConfigProvider() {
        return new SdkVpnConfigProvider(new FeatureSettingsConfig(), new ApplicationUtils(context));
    }

    @Override
    public PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider() {
        return new PrivateDnsEncryptionModeProviderImpl(networkInfoProvider());
    }

    @Override
    public VpnPropertiesGenerationErrorHandler vpnPropertiesGenerationErrorHandler() {
        return new VpnPropertiesGenerationErrorHandlerImpl(SafeBrowsingPausedReasonFactory.getPublisherInstance());
    }

    @Override
    public UrlEventReactor urlEventReactor() {
        return UrlEventReactorImpl.getInstance();
    }

    @Override
    public VpnPackagesConfigProvider vpnPackagesConfigProvider() {
        return new VpnPackagesConfigProviderImpl();
    }

    @Override
    public DnsPacketHandlerProvider dnsPacketHandlerProvider() {
        return DoHPacketHandlerImpl::getInstance;
    }

    private LookoutRestClientFactory lookoutRestClientFactory;
    private NetworkSettingsDatastore networkSettingsDatastore;
    private final PersistentQueueEventListenerMap persistentQueueEventListenerMap = new PersistentQueueEventListenerMap();
    private final MetronSenderConfigProvider metronSenderConfigProvider = new MetronSenderConfigProvider();
    private MetronEventSender metronEventSender;

    /**
     * The REST client factory; keymaster revocations go to the LookoutAuthorizationListener that
     * the mode's dependencies register, else to the SDK's SdkAuthorizationListener.
     */
    @Override
    public synchronized LookoutRestClientFactory lookoutRestClientFactory() {
        if (lookoutRestClientFactory == null) {
            Object listener = modeDependencies.get(LookoutAuthorizationListener.class);
            lookoutRestClientFactory = new SdkRestClientFactory(context, new KeyMasterAuthorizationGroup(),
                    listener != null ? (LookoutAuthorizationListener) listener
                            : new SdkAuthorizationListener(context, coreSecurityObservable()));
        }
        return lookoutRestClientFactory;
    }

    @Override
    public DiscoveryServiceConfigProvider discoveryServiceConfigProvider() {
        // enterprise activation tokens name proxies (CG, HSM) that only the enterprise table holds
        return sdkMode() == SdkMode.ENTERPRISE ? new EnterpriseDiscoveryServiceConfigProvider(buildConfigWrapper)
                : new DiscoveryConfigProvider(buildConfigWrapper);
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
            metronEventSender = new MetronEventSender(context,
                    Collections.<MetronRestEventListener>singletonList(new MetronEventTrigger()));
        }
        return metronEventSender;
    }

    @Override
    public MetronSenderConfigProvider metronSenderConfigProvider() {
        return metronSenderConfigProvider;
    }

    // The core's own parts and the values that the start and enrollment set on the root.
    public final CoreSecurityObservable coreSecurityObservable = new CoreSecurityObservable();
    public volatile SdkMode sdkMode;
    public volatile String externalIdentifier;
    public volatile String enrollmentIdentifier;
    public volatile Map<String, String> additionalIdentifiers;
    public volatile Map<String, String> extraMetadata;
    public volatile String enterpriseEnrollmentGuid;
    public volatile String enterpriseGuid;
    public volatile String sdkVersionName;
    public volatile String pushToken;
    public volatile boolean enterprisePolicyEnabled;
    public volatile boolean debugEnabled;
    public volatile EnrollmentConfig.EnrollmentType enrollmentType;
    public volatile EnrollmentConfig.DeviceConflictPolicy deviceInfoConflictPolicy;
    public volatile EnrollmentConfig.DeviceConflictPolicy conflictPolicy;
    private MicropushTokenManager micropushTokenManager;
    private final SdkCoreSecurityStartupTaskRegistry startupTaskRegistry = new SdkCoreSecurityStartupTaskRegistry();
    private final SdkCoreSecurityTaskManager taskManager = new SdkCoreSecurityTaskManager(startupTaskRegistry);
    private final List<ActivityLifecycleCallbacksListener> activityLifecycleCallbacksListeners =
            new CopyOnWriteArrayList<>();
    private LogManager logManager;
    private SafeWifi safeWifi;

    @Override
    public CoreSecurityObservable coreSecurityObservable() {
        return coreSecurityObservable;
    }

    @Override
    public SdkCoreSecurityStartupTaskRegistry sdkCoreSecurityStartupTaskRegistry() {
        return startupTaskRegistry;
    }

    @Override
    public SdkCoreSecurityTaskManager sdkCoreSecurityTaskManager() {
        return taskManager;
    }


    /** The mode the start set, else the one a per-mode registration put in modeDependencies, else app defense. */
    @Override
    public SdkMode sdkMode() {
        Object mode = modeDependencies.get(SdkMode.class);
        return sdkMode != null ? sdkMode : mode != null ? (SdkMode) mode : SdkMode.APP_DEFENSE;
    }

    @Override
    public SdkSecurityEnablementGroup sdkSecurityEnablementGroup() {
        return new SdkSecurityEnablementGroup(sdkMode());
    }

    @Override
    public List<ActivityLifecycleCallbacksListener> getActivityLifecycleCallbacksListeners() {
        return activityLifecycleCallbacksListeners;
    }

    @Override
    public void unregisterActivityLifecycleCallbacksListener(ActivityLifecycleCallbacksListener listener) {
        activityLifecycleCallbacksListeners.remove(listener);
    }

    @Override
    public synchronized MicropushTokenManager micropushTokenManager() {
        if (micropushTokenManager == null) {
            micropushTokenManager = new MicropushTokenManager(new SharedPrefsTokenDatastore(context),
                    lookoutRestClientFactory());
        }
        return micropushTokenManager;
    }

    /*
     * The per-mode registrations that loadConfigFromPrefs runs after clearing modeDependencies.
     * Every mode's parts are the root's own but the app's unsafe-URL listener.
     */
    public void registerConsumerDependencies() {
    }

    public void registerConsumerServiceDependencies() {
    }

    public void registerConsumerScanDependencies() {
    }

    public void registerConsumerTaskDependencies() {
    }

    /** The app's listener that the start was given hears the unsafe URLs, when it is an UnsafeUrlListener. */
    public void registerCommonDependencies() {
        if (SdkCoreSecurityStarter.sSdkCoreSecurityListener instanceof UnsafeUrlListener) {
            modeDependencies.put(UnsafeUrlListener.class, SdkCoreSecurityStarter.sSdkCoreSecurityListener);
        }
    }

    public void registerCommonServiceDependencies() {
    }

    public void registerCommonTaskDependencies() {
    }

    public void registerEnterpriseDependencies() {
    }

    public void registerEnterpriseServiceDependencies() {
    }

    public void registerEnterpriseScanDependencies() {
    }

    public void registerEnterpriseEnrollmentDependencies() {
    }

    public void registerEnterprisePolicyDependencies() {
    }

    public void registerEnterpriseDeviceDependencies() {
    }

    public void registerEnterpriseTaskDependencies() {
    }

    public void registerEnterpriseTelemetryDependencies() {
    }

    public synchronized LogManager logManager() {
        if (logManager == null) {
            logManager = new LogManager(context);
        }
        return logManager;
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

    private NewsroomManager newsroomManager;
    private ManifestSender manifestSender;

    /** A database gone back to an older version loses what newsroom reported of it: start afresh. */
    @Override
    public NewsroomComponent.DowngradeHandler databaseDowngradeHandler() {
        return (database, oldVersion, newVersion) -> new NewsroomCleaner(context).clean();
    }

    @Override
    public NewsroomComponent.UnwriteableHandler databaseUnwriteableHandler() {
        return e -> com.peltara.shaded.slf4j.LoggerFactory.getLogger(NewsroomComponent.class).error("[Newsroom] store not writable", e);
    }

    @Override
    public synchronized NewsroomManager newsroomManager() {
        if (newsroomManager == null) {
            newsroomManager = new NewsroomManager(context);
        }
        return newsroomManager;
    }

    @Override
    public synchronized ManifestSender manifestSender() {
        if (manifestSender == null) {
            manifestSender = new ManifestSender(metronEventSender());
        }
        return manifestSender;
    }

    private ThreatPollManager threatPollManager;

    /**
     * The poll manager with the synchronizers of OS, configuration, blacklisted-app, app/file and
     * network threats, built on first use.
     */
    @Override
    public synchronized ThreatPollManager providesThreatPollManager() {
        if (threatPollManager == null) {
            ThreatDataStoreFactory storeFactory = new ThreatDataStoreFactory(context);
            Set<ThreatSyncCallback> callbacks = new HashSet<>();
            threatPollManager = new ThreatPollManager(
                    Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
                    new ThreatLoader(context),
                    Arrays.asList(new OsThreatSynchronizer(storeFactory, callbacks),
                            new ConfigThreatSynchronizer(storeFactory, callbacks),
                            new BlacklistedAppThreatSynchronizer(context, storeFactory, callbacks),
                            new AppFileThreatSynchronizer(callbacks, new SecurityEventComposer(),
                                    storeFactory.getThreatDataStore(), new ThreatFilter()),
                            new NetworkThreatSynchronizer(callbacks, new NetworkConnectionStateMetronPublisher(),
                                    new NetworkSecurityFactory(context), new NetworkThreatAssessmentProvider(),
                                    storeFactory.getThreatDataStore())));
        }
        return threatPollManager;
    }

    @Override
    public MicropushMessageHandler messageHandler() {
        return new MicropushMessageHandler(context);
    }

    {
        // detection events: once one is sent, MetronEventTrigger starts a threat poll
        for (Class<? extends com.squareup.wire.Message> event : Arrays.asList(DetectionEvent.class,
                AnomalousFirmwareEvent.class, AnomalousTLSDetectionEvent.class, URLDetectionEvent.class)) {
            metronSenderConfigProvider.map.put(event, () -> new MetronSenderConfig(true));
        }
    }

    @Override
    public NetworkSecurity networkSecurity() {
        return new NetworkSecurityFactory(context).create();
    }

    private MitmConfigProvider mitmConfigProvider;

    /** The enterprise path's provider reads the device config; one instance keeps its listeners. */
    @Override
    public synchronized MitmConfigProvider mitmConfigProvider() {
        if (mitmConfigProvider == null) {
            mitmConfigProvider = new SdkMitmConfigProvider(new MitmDeviceConfig(), buildInfo);
        }
        return mitmConfigProvider;
    }

    @Override
    public synchronized SafeWifi safeWifi() {
        if (safeWifi == null) {
            safeWifi = new SafeWifiController(context);
        }
        return safeWifi;
    }

    private RiskyConfigSender riskyConfigSender;

    /** The risky-config scheduler with its settings observer, built on first use. */
    @Override
    public synchronized RiskyConfigSender riskyConfigSender() {
        if (riskyConfigSender == null) {
            RiskyConfigObserver observer = new RiskyConfigObserver((Application) context.getApplicationContext());
            riskyConfigSender = new RiskyConfigScheduler(observer.tasks, observer, new ListenerHolder());
        }
        return riskyConfigSender;
    }
    private SecureDnsSession secureDnsSession;
    private final SafeBrowsingConfigurationProvider safeBrowsingConfigurationProvider =
            new SdkSafeBrowsingConfigurationProvider(false);

    @Override
    public synchronized SecureDnsSession secureDnsSession() {
        if (secureDnsSession == null) {
            secureDnsSession = new SecureDnsSessionImpl();
        }
        return secureDnsSession;
    }
    @Override
    public SessionInfoRequestFactory sessionInfoRequestFactory() {
        return new SessionInfoRequestFactory(hashedDeviceGuidProvider());
    }
    @Override
    public TaskExecutor secureDnsRefreshSessionTaskExecutor() {
        return new SecureDnsRefreshSessionTaskExecutor(secureDnsSession());
    }
    @Override
    public UuidUtils uuidUtils() {
        return new UuidUtils();
    }
    @Override
    public SafeBrowsingSettingStore safeBrowsingSettingStore() {
        return SafeBrowsingSettingStoreImpl.getInstance();
    }
    @Override
    public SafeBrowsingConfigurationProvider safeBrowsingConfigurationProvider() {
        return safeBrowsingConfigurationProvider;
    }
    /** Every categorised URL belongs to the web content group the SDK enforces. */
    @Override
    public PcpWebContentGroupProvider pcpWebContentGroupProvider() {
        return () -> true;
    }
    @Override
    public MaliciousUrlHandler maliciousUrlHandler() {
        return SafeBrowsingMaliciousUrlHandler.getInstance();
    }
    @Override
    public BlockingProvider blockingProvider() {
        return new QuarantineBlockingProvider(new QuarantineDeviceConfig());
    }
    /** No URL is let through unchecked; a URL the user chose to ignore is let through by the handler. */
    @Override
    public SafeBrowsingWhitelistProvider safeBrowsingWhitelistProvider() {
        return urlEvent -> false;
    }
    @Override
    public NetworkClient pcpDnsOverTlsClient() {
        return PcpDnsOverTlsClient.getInstance(new SslSocketFactoryMaker(context));
    }
    @Override
    public SafeBrowsingApplicationNameProvider safeBrowsingApplicationNameProvider() {
        return new SdkSafeBrowsingParamsProvider(
                new UserAgentConfig("SdkCoreSecurity", String.valueOf(buildConfigWrapper.getVersionCode())),
                androidDeviceInfoUtils(), enrollmentDatastore());
    }
    /** No domain is left to the device's own DNS. */
    @Override
    public SkiplistDomainsProvider skipListDomainProvider() {
        return Collections::emptyList;
    }
    /** No file-system scan processor runs in this build (FSM root detection is left out): none to stop. */
    @Override
    public FilesystemScanManager filesystemScanManager() {
        return () -> { };
    }
    @Override
    public UnsafeUrlListener unsafeUrlListener() {
        return (UnsafeUrlListener) modeDependencies.get(UnsafeUrlListener.class);
    }
    @Override
    public URLCategoriesResolver urlCategoryResolver() {
        return new DefaultUrlCategoriesResolver();
    }

    /** The app-security module's event provider (ScanEventProvider), set when the module initializes. */
    public final AtomicReference<EventProvider> appsSecurityEventsProviderHolder = new AtomicReference<EventProvider>();

    @Override
    public AtomicReference<EventProvider> appsSecurityEventsProviderHolder() {
        return appsSecurityEventsProviderHolder;
    }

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

    private RootDetection rootDetection;
    private BackgroundActivityChecker backgroundActivityChecker;

    @Override
    public synchronized RootDetection rootDetection() {
        if (rootDetection == null) {
            rootDetection = new com.peltara.rootdetectioncore.internal.RootDetectionImpl(context, taskSchedulerAccessor());
        }
        return rootDetection;
    }
    /** MONITOR responses stay unreported; detections also become local OS threats. */
    @Override
    public RootDetectionConfigProvider rootDetectionConfigProvider() {
        return new RootDetectionConfigProvider(false, true, RootDetectionConfigProvider.ClientDetectionType.SNAPSHOT);
    }
    /** The extended root detection scan follows the device config's ext_root_detect flag. */
    @Override
    public OsFeatureGroupProvider providesOsFeatureGroupProvider() {
        return new FeatureSettingsConfig()::getExtRootDetect;
    }
    @Override
    public synchronized BackgroundActivityChecker backgroundActivityChecker() {
        if (backgroundActivityChecker == null) {
            backgroundActivityChecker = new SdkBackgroundActivityChecker(context, packageUtils(), buildConfigWrapper,
                    androidVersionUtils, (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE),
                    new ProcessUtils());
        }
        return backgroundActivityChecker;
    }

    @Override
    public SafeBrowsingInitializer safeBrowsingInitializer() {
        return SafeBrowsingInitializer.getInstance();
    }
    @Override
    public SafeBrowsingPreferencesInitializer safeBrowsingPreferencesInitializer() {
        return SafeBrowsingPreferencesInitializer.getInstance();
    }
    @Override
    public SafeBrowsingPausedReasonTypeAggregator safeBrowsingPausedReasonTypeAggregator() {
        return SafeBrowsingPausedReasonTypeAggregator.getInstance();
    }
    @Override
    public SafeBrowsingUsageInitializer safeBrowsingUsageInitializer() {
        return SafeBrowsingUsageInitializer.getInstance();
    }
}
