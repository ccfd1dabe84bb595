/*
 * Runs the SDK's life cycle from one process-wide object. `setup` builds the component graph and
 * file logging. `initializeSdk` stores the config, reapplies the persisted mode and subscribes to
 * the core security observable; then `activate`, `initialize` or `launch` start enrollment or
 * background services on their own threads. A single success or failure reaches the host listener
 * per pending cycle, posted to the main thread. Observer notifications drive the later steps:
 * policy readiness reports success, device disassociation resets state, and config updates refresh
 * safe browsing groups and notify the device config listener.
 */
package com.peltara.sdkcoresecurity.internal

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltara.acron.scheduler.Acron
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.ComponentUtils
import com.peltara.androidcommons.util.DateUtils
import com.peltara.bluffdale.messages.types.ConfigurationManifest
import com.peltara.bluffdale.messages.types.FilesystemsManifest
import com.peltara.bluffdale.messages.types.Hardware
import com.peltara.bluffdale.messages.types.LoadedLibrariesManifest
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.deviceconfig.DeviceConfigComponent
import com.peltara.deviceconfig.model.FeatureSettingsConfig
import com.peltara.deviceconfig.model.MetaDataConfig
import com.peltara.deviceconfig.model.SafeBrowsingDeviceConfig
import com.peltara.devicedata.internal.hasher.HardwareManifestHasher
import com.peltara.enrollment.EnrollmentComponent
import com.peltara.enrollment.EnrollmentConfig
import com.peltara.enrollment.EnrollmentListener
import com.peltara.logmanagercore.LogManager
import com.peltara.manifestmanagercore.ManifestComponent
import com.peltara.metronclient.telemetryhasher.DevicePermissionsHasher
import com.peltara.metronclient.telemetryhasher.DeviceSettingsUpdateHasher
import com.peltara.micropushcommandcore.MicropushCommandComponent
import com.peltara.micropushcommandcore.MicropushCommandFetcherService
import com.peltara.newsroom.telemetry.TelemetryServiceDispatcher
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationManifestDedupRefiner
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationManifestHasher
import com.peltara.newsroom.telemetry.reporter.filesystem.FilesystemManifestDedupRefiner
import com.peltara.newsroom.telemetry.reporter.filesystem.FilesystemManifestHasher
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryManifestDedupRefiner
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryManifestHasher
import com.peltara.persistentqueue.PersistentRestRequestQueueHelper
import com.peltara.policymanager.PolicyManagerComponent
import com.peltara.restclient.LookoutRestClientComponent
import com.peltara.restclient.proxy.DiscoveryProxyMap
import com.peltara.restclient.proxy.ProxyCodeExtractorImpl
import com.peltara.safebrowsingcore.Initializable
import com.peltara.safebrowsingcore.SafeBrowsingFeatureEnabledListener
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SafeBrowsingFeatureEnabler
import com.peltara.safebrowsingcore.internal.SafeBrowsingListenerDispatcher
import com.peltara.safebrowsingcore.internal.UrlNotificationInitializer
import com.peltara.sdkcoresecurity.ActivityLifecycleControllerComponent
import com.peltara.sdkcoresecurity.CoreSecurityComponent
import com.peltara.sdkcoresecurity.SdkCoreException
import com.peltara.sdkcoresecurity.SdkCoreSecurity
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig
import com.peltara.sdkcoresecurity.SdkCoreSecurityDeviceConfig
import com.peltara.sdkcoresecurity.SdkCoreSecurityDeviceConfigListener
import com.peltara.sdkcoresecurity.SdkCoreSecurityListener
import com.peltara.sdkcoresecurity.SdkErrorType
import com.peltara.sdkcoresecurity.SdkRegistrationRetryConfigStore
import com.peltara.sdkcoresecurity.internal.deactivation.MainThreadDeactivationListener
import com.peltara.sdkcoresecurity.internal.deactivation.SdkCoreSecurityDeactivationListener
import com.peltara.sdkcoresecurity.internal.deviceconfig.SafeBrowsingSdkDeviceConfig
import com.peltara.sdkcoresecurity.internal.discovery.DiscoveryNetworkHolder
import com.peltara.sdkcoresecurity.internal.micropush.SharedPrefsTokenDatastore
import com.peltara.sdkcoresecurity.internal.micropush.MicropushTokenManagerHolder
import com.peltara.sdkcoresecurity.internal.micropush.RegisterTokenTask
import com.peltara.sdkcoresecurity.internal.micropush.SdkCoreSecurityPushTokenListener
import com.peltara.sdkcoresecurity.internal.receivers.DeviceUnlockedBroadcastReceiver
import com.peltara.sdkcoresecurity.internal.threat.SdkCoreSecurityThreatListener
import com.peltara.settings.events.DeviceSettingsUpdate
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatData
import com.peltara.threatcore.ThreatLoader
import com.peltara.threatcore.filter.ThreatFilter
import org.json.JSONArray
import org.json.JSONException
import permissions.DevicePermissions
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.EnumSet
import java.util.HashMap
import java.util.HashSet
import java.util.Observable
import java.util.Observer

/**
 * Starting point for the SDK core security.
 */
object SdkCoreSecurityStarter : Observer {

    @JvmField
    val logger: Logger = LoggerFactory.getLogger(SdkCoreSecurityStarter::class.java!!)

    /**
     * Receives initialization results; `activate`, `initialize`, `launch` and `deactivate` each
     * replace it, so only the most recent caller's listener hears the pending result.
     */
    @JvmField
    var sSdkCoreSecurityListener: SdkCoreSecurityListener? = null

    /**
     * Set only by `launch`.
     */
    @JvmField
    var sSdkCoreSecurityThreatListener: SdkCoreSecurityThreatListener? = null
    /**
     * Set by `activate` and `updatePushToken`.
     */
    @JvmField
    var sSdkCoreSecurityPushTokenListener: SdkCoreSecurityPushTokenListener? = null
    /**
     * Set by `updateEnrollmentParams` before its update thread starts.
     */
    @JvmField
    var sSdkCoreSecurityActivationCodeUpdateListener: SdkCoreSecurityActivationCodeUpdateListener? = null

    @JvmField
    var sPushTokenServiceIsInProgress = false

    /**
     * Set by `deactivate` just before the deactivation thread starts.
     */
    @JvmField
    var sIsLocalReset = false

    /**
     * Created and registered with the Application only once; the null check keeps later
     * `initializeSdk` calls from registering a second dispatcher.
     */
    var activityCallbacks: ActivityLifecycleCallbacksDispatcher? = null
    var mSdkCoreSecurityDeviceConfigListener: SdkCoreSecurityDeviceConfigListener? = null

    /**
     * Opened by `initializeSdk` and consumed by the first report, success or failure, so the
     * listener hears one result per cycle; `resetSdkState` also clears it.
     */
    var initCallbackPending = false
    /**
     * Set by `activate` after the deactivation check and cleared by either report; while true,
     * `deactivate` refuses with `ACTIVATION_IN_PROGRESS`.
     */
    var activating = false
    /**
     * Set by `deactivate` and cleared only when the `deviceDisassociated` notification arrives in
     * `update`; while true, `activate` fails.
     */
    var deactivating = false
    /**
     * Makes `setup` run its body once until `resetSdkState` clears it.
     */
    var setupComplete = false
    /**
     * Becomes true only at the end of `startBackgroundServices`; the query methods throw
     * `IllegalArgumentException` until then.
     */
    var launched = false
    /**
     * Created lazily by `resetSdkState` when still null, with an `EnrollmentCallback` as its
     * listener.
     */
    @JvmField
    var enrollmentController: EnrollmentController? = null
    var pushTokenRegistrar: MicropushTokenManagerHolder? = null
    /**
     * Replaced each time `initializeSdk` opens a new pending cycle.
     */
    @JvmField
    var lifecycleHelper: SdkLifecycleHelper? = null

    /**
     * Volatile so the unsynchronized first checks in `ensureComponents` and `isSecurityAvailable`
     * see the value written inside the synchronized block.
     */
    @Volatile
    var componentsInitialized = false

    /**
     * Replaced by `updateEnrollmentParams` and by `resetSdkState` when it builds a controller.
     */
    @JvmField
    var enrollmentListener: EnrollmentListener? = null
    /**
     * Both services are enabled together by `startBackgroundServices` through `ComponentUtils`.
     */
    val serviceClassSet = HashSet<Class<*>>(
            Arrays.asList(TelemetryServiceDispatcher::class.java, MicropushCommandFetcherService::class.java))

    /**
     * Rebuilds the in-memory configuration from shared preferences: config fields, SDK mode,
     * manifest hashers, mode dependencies and enrollment type. It needs the component provider
     * installed by `ensureComponents`, since every `Components.from` result is forced with `!!`.
     * It runs from `ensureComponents` and again from `initializeSdk`, so a mode persisted just
     * before either call is applied.
     */
    @JvmStatic
    fun loadConfigFromPrefs(context: Context) {
        // Double-checked creation of the config store singleton; `initializeSdk` uses the same
        // block, so both paths share one instance over the same preferences file.
        val configStore = SdkCoreSecurityConfigStore.instance ?: synchronized(SdkCoreSecurityConfigStore) {
            SdkCoreSecurityConfigStore.instance ?: SdkCoreSecurityConfigStore(
                    context.getSharedPreferences("lookout_sdk_core_config_prefs", Context.MODE_PRIVATE))
                    .also { SdkCoreSecurityConfigStore.instance = it }
        }

        // Missing keys give null and leave the builder's defaults; a stored name that matches no
        // enum constant makes `valueOf` throw `IllegalArgumentException`.
        val operationalModeName = configStore.sharedPreferences.getString("operational_mode_key", null)
        val sdkRegionName = configStore.sharedPreferences.getString("sdk_region_key", null)
        val externalIdentifier = configStore.sharedPreferences.getString("external_identifier_key", null)

        val configBuilder = SdkCoreSecurityConfig.builder()

        if (externalIdentifier != null) {
            configBuilder.externalIdentifier(externalIdentifier)
        }

        if (operationalModeName != null) {
            configBuilder.operationalMode(SdkCoreSecurityConfig.OperationalMode.valueOf(operationalModeName))
        }

        if (sdkRegionName != null) {
            configBuilder.sdkRegion(SdkCoreSecurity.SdkRegion.valueOf(sdkRegionName))
        }

        // The retry settings come from their own store rather than these preferences.
        configBuilder.sdkRegistrationRetryConfig(SdkRegistrationRetryConfigStore.INSTANCE.sdkRegistrationRetryConfig)

        val config = configBuilder.build()
        val overrideComponent = Components.from(SdkCoreSecurityComponentImpl::class.java)!!

        // Set external identifier from the persisted config
        overrideComponent.externalIdentifier = config.externalIdentifier

        // A persisted SDK mode wins over the operational mode. For example, once `activate` or
        // `launch` has stored `ENTERPRISE`, a `CONTINUOUS` operational mode no longer picks
        // `CONSUMER_SECURITY`.
        val sdkModeDatastore = SdkSecurityPrefs.getInstance(context)
        val sdkModeName = sdkModeDatastore.sharedPreferences.getString("sdk_mode", null)
        val sdkMode = if (sdkModeName != null) SdkMode.valueOf(sdkModeName) else null

        val modeToSet: SdkMode

        if (sdkMode != null) {
            modeToSet = sdkMode
        } else {
            // Fallback when no mode is stored: `CONTINUOUS` maps to `CONSUMER_SECURITY`, and every
            // other operational mode, including the builder default, maps to `APP_DEFENSE`.
            modeToSet = when (config.operationalMode) {
                SdkCoreSecurityConfig.OperationalMode.CONTINUOUS -> SdkMode.CONSUMER_SECURITY
                else -> SdkMode.APP_DEFENSE
            }
        }

        val ob = Components.from(SdkCoreSecurityComponentImpl::class.java)!!
        ob.sdkMode = modeToSet

        // Telemetry hashers per manifest type
        ob.manifestHashers.clear()
        // Cleared and refilled on each call, so repeated loads keep exactly these six manifest
        // types rather than accumulating entries.
        ob.manifestHashers[Hardware::class.java] = HardwareManifestHasher()
        ob.manifestHashers[DeviceSettingsUpdate::class.java] = DeviceSettingsUpdateHasher()
        ob.manifestHashers[DevicePermissions::class.java] = DevicePermissionsHasher()
        ob.manifestHashers[LoadedLibrariesManifest::class.java] =
                LoadedLibraryManifestHasher(LoadedLibraryManifestDedupRefiner())
        ob.manifestHashers[ConfigurationManifest::class.java] =
                ConfigurationManifestHasher(ConfigurationManifestDedupRefiner())
        ob.manifestHashers[FilesystemsManifest::class.java] =
                FilesystemManifestHasher(FilesystemManifestDedupRefiner())

        // `modeDependencies` is cleared first in every branch, so switching mode replaces the
        // registered set instead of merging with it. Both consumer modes register the same set;
        // enterprise adds enrollment, policy, device and telemetry groups; any other mode ends
        // with no dependencies and no hashers.
        when (modeToSet) {
            SdkMode.APP_DEFENSE, SdkMode.CONSUMER_SECURITY -> {
                ob.modeDependencies.clear()
                ob.registerConsumerDependencies()
                ob.registerConsumerServiceDependencies()
                ob.registerCommonDependencies()
                ob.registerCommonServiceDependencies()
                ob.registerConsumerScanDependencies()
                ob.registerConsumerTaskDependencies()
                ob.registerCommonTaskDependencies()
            }
            SdkMode.ENTERPRISE -> {
                ob.modeDependencies.clear()
                ob.registerEnterpriseDependencies()
                ob.registerEnterpriseServiceDependencies()
                ob.registerCommonDependencies()
                ob.registerCommonServiceDependencies()
                ob.registerEnterpriseScanDependencies()
                ob.registerEnterpriseEnrollmentDependencies()
                ob.registerEnterprisePolicyDependencies()
                ob.registerEnterpriseDeviceDependencies()
                ob.registerCommonTaskDependencies()
                ob.registerEnterpriseTelemetryDependencies()
                ob.registerEnterpriseTaskDependencies()
            }
            else ->  {
                ob.modeDependencies.clear()
                ob.manifestHashers.clear()
            }
        }

        // With nothing stored, the enrollment type defaults to `APP_DEFENSE_REGISTRAR`.
        val enrollmentTypeName = sdkModeDatastore.sharedPreferences.getString("enrollment_type", null)
        val enrollmentType =
                if (enrollmentTypeName != null) EnrollmentConfig.EnrollmentType.valueOf(enrollmentTypeName) else null

        val enrollmentTypeToSet: EnrollmentConfig.EnrollmentType
        if (enrollmentType != null) {
            enrollmentTypeToSet = enrollmentType
        } else {
            enrollmentTypeToSet = EnrollmentConfig.EnrollmentType.APP_DEFENSE_REGISTRAR
        }

        // load this from persisted value
        Components.from(SdkCoreSecurityComponentImpl::class.java)!!.enrollmentType = enrollmentTypeToSet
    }

    /**
     * Posts a failure only while a result is pending, so a second report in the same cycle is a
     * no-op; `activating` is cleared either way.
     */
    @Synchronized
    fun reportInitializationFailure(exception: SdkCoreException) {
        // An activation ends with its result, so deactivate is accepted again.
        activating = false
        if (initCallbackPending) {
            initCallbackPending = false
            // The wrapper delivers the callback through a main-looper `Handler`, so the listener
            // runs on the main thread whatever thread reports.
            MainThreadSdkCoreSecurityListener(sSdkCoreSecurityListener, Handler(Looper.getMainLooper()))
                    .onInitializationFailure(exception)
        }
    }

    /**
     * Enterprise activation: it persists the enterprise mode, initializes, then checks in order
     * for a deactivation in flight, an existing enrollment and the hourly attempt limit. Only
     * after all three checks pass does it start discovery and the enrollment thread. It throws
     * `JSONException` if the stored timestamps are not a JSON array of numbers.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun activate(
            application: Application,
            sdkCoreSecurityListener: SdkCoreSecurityListener?,
            sdkCoreSecurityPushTokenListener: SdkCoreSecurityPushTokenListener?,
            userId: String?,
            pushToken: String?,
            licenseScope: String?,
            sdkConfig: SdkCoreSecurityConfig,
            deviceConflictPolicy: EnrollmentConfig.DeviceConflictPolicy,
            isMigration: Boolean,
            isMigrationAutoDist: Boolean) {

        // These writes must precede `initializeSdk`, whose `loadConfigFromPrefs` reads them to
        // register the enterprise dependency set.
        SdkSecurityPrefs.getInstance(application).setSdkMode(SdkMode.ENTERPRISE)
        SdkSecurityPrefs.getInstance(application).setEnrollmentType(EnrollmentConfig.EnrollmentType.ENTERPRISE)

        SharedPrefsTokenDatastore(
                application.getSharedPreferences("sdk_micropush_sharedprefs",
                        Context.MODE_PRIVATE)).setLicenseScope(licenseScope)

        this.sSdkCoreSecurityListener = sdkCoreSecurityListener
        this.sSdkCoreSecurityPushTokenListener = sdkCoreSecurityPushTokenListener

        // `initializeSdk` opens the pending cycle that the reports below consume.
        initializeSdk(application, sdkConfig)

        // A deactivation in flight blocks activation; `activating` stays false because the failure
        // report clears it.
        if (deactivating) {
            reportInitializationFailure(
                    SdkCoreException(SdkErrorType.ACTIVATION_IN_PROGRESS, null))
            return
        }
        activating = true

        // Already enrolled: success is reported at once with the stored device GUID, and no
        // enrollment thread starts.
        if (isEnrollmentComplete()) {
            reportInitializationSuccess(
                    Components.from(EnrollmentComponent::class.java)!!.enrollmentDatastore()!!.deviceGuid)
            return
        }

        var isLimitReached = false

        // The timestamps are kept as a JSON array string in the throttler's preferences. Example:
        // 12 entries from 5 to 55 minutes ago reach the limit, while an entry 61 minutes old is
        // older than 3600000 ms and is not counted.
        val preferences = ActivationThrottler.context.getSharedPreferences("activation_throttler_prefs", Context.MODE_PRIVATE)
        val timestampStr = preferences.getString("activation_timestamps", null)
        if (timestampStr != null) {
            // Only count activation attempts from the last hour
            val validTimestamps = ArrayList<Long>()
            val timestampsArray = JSONArray(timestampStr)
            for (i in 0 until timestampsArray.length()) {
                val timestamp = timestampsArray.getLong(i)
                if (System.currentTimeMillis() - timestamp < 3600000L) {
                    validTimestamps.add(timestampsArray.getLong(i))
                }
            }
            // Twelve or more recent attempts block this one.
            if (validTimestamps.size >= 12) {
                isLimitReached = true
            }
        }

        if (isLimitReached) {
            reportInitializationFailure(
                    SdkCoreException(SdkErrorType.ACTIVATION_UNAVAILABLE, null))
            return
        }

        // Records this attempt so that it counts toward later checks.
        ActivationThrottler.recordActivationAttempt()

        // The `token` entry of the additional identifiers selects the discovery service config
        // through its proxy code.
        val tokenString: String? = sdkConfig.getAdditionalIdentifiers()["token"] as String?
        val tokenProxyCode = ProxyCodeExtractorImpl().getProxyCodeFromToken(tokenString)
        DiscoveryNetworkHolder().networkSettings.setDiscoveryServiceConfigByCode(tokenProxyCode)
        val lookoutRestClientFactory = Components.from(LookoutRestClientComponent::class.java)!!.lookoutRestClientFactory()
        val restClientFactory = lookoutRestClientFactory as SdkRestClientFactory
        // Service discovery is queued on the REST client factory's executor; nothing here waits
        // for it before the enrollment thread starts.
        restClientFactory.executor.execute(ServiceDiscoveryTask(restClientFactory))
        // The sixth argument is false here and true in `initialize`.
        val startActivationThread = Thread(
                EnrollmentRunnable(this, application, userId, pushToken, sdkConfig, false,
                        deviceConflictPolicy, isMigration, isMigrationAutoDist))
        // `NORM_PRIORITY` is 5, so this asks for 10, which equals `Thread.MAX_PRIORITY`.
        startActivationThread.priority = Thread.NORM_PRIORITY + 5
        startActivationThread.name = "acme_sdk_core_init_thread"
        startActivationThread.start()
    }

    /**
     * Installs the component provider once per cycle with double-checked locking. Unlike the
     * provider, `loadConfigFromPrefs` runs on every call, so each caller sees the currently
     * persisted modes.
     */
    fun ensureComponents(context:Context) {
        if (!componentsInitialized) {
            synchronized(this) {
                if (!componentsInitialized) {
                    val coreSecurityComponent = SdkCoreSecurityComponentImpl(context, HashMap(), HashMap())

                    Components.setComponentProvider(SdkComponentProvider(coreSecurityComponent))
                    // The flag is set only after the provider is installed, so an unsynchronized
                    // reader never sees true before `Components` can resolve.
                    componentsInitialized = true
                }
            }
        }

        // load any persisted configuration required outside of an active activation
        // this includes operation mode and sdk mode
        loadConfigFromPrefs(context)
    }

    /**
     * Refused while an activation is running; otherwise it marks deactivation, subscribes to the
     * observable and starts the deactivation thread.
     */
    @Synchronized
    fun deactivate(
            sdkCoreSecurityListener: SdkCoreSecurityListener?) {
        sSdkCoreSecurityListener = sdkCoreSecurityListener

        if (activating) {
            MainThreadDeactivationListener(
                    sdkCoreSecurityListener as SdkCoreSecurityDeactivationListener,
                    Handler(Looper.getMainLooper())).onDeactivationFailure(SdkErrorType.ACTIVATION_IN_PROGRESS)
            return
        }

        // Blocks `activate` until `update` receives `deviceDisassociated`.
        deactivating = true
        sIsLocalReset = true

        // The subscription lets the `deviceDisassociated` notification reach `update`.
        // `Observable.addObserver` ignores an observer that is already registered.
        Components.from(CoreSecurityComponent::class.java)!!.coreSecurityObservable()!!.addObserver(this)
        val startDeactivationThread = Thread(DeactivationTask())
        startDeactivationThread.priority = Thread.NORM_PRIORITY + 5
        startDeactivationThread.start()
    }

    /**
     * Returns true for any message whose `source` equals the expected sender string, even when it
     * is skipped. A message is dispatched only when its `jti` exceeds the stored last value, which
     * starts at 0. Example: with 41 stored, jti 41 is skipped, while 42 is saved and handled. The
     * jti is saved before handling, so a repeat of the same jti is skipped even if handling
     * throws.
     */
    fun handlePushNotification(jsonMap: Map<String, String>): Boolean {
        if (!launched) {
            throw IllegalArgumentException("You must call \"launch\" before accessing any SDK functionality.")
        }

        val messageHandler = Components.from(MicropushCommandComponent::class.java)!!.messageHandler()

        // The datastore is built over the component context.
        val micropushDatastore = SharedPrefsTokenDatastore(Components.from(SdkCoreSecurityComponentImpl::class.java)!!.context())
        val source = jsonMap.get("source")
        var success = false

        if ("Lookout" == source) {
            val jtiStr = jsonMap.get("jti")
            val jti = jtiStr?.toLong() ?: null
            if (jti != null) {
                // Only handle messages newer than the last processed one
                if (jti > micropushDatastore.prefs.getLong("last_processed_jti", 0L)) {
                    micropushDatastore.saveLastProcessedJti(jti)
                    messageHandler.handleMessage(source, jsonMap)
                }
            }
            success = true
        }
        return success
    }

    /**
     * Consumer-path initialization: it derives and persists the SDK mode, initializes, maps the
     * region onto the discovery config and starts enrollment. Unlike `activate`, it neither checks
     * throttling or existing enrollment nor sets `activating`.
     */
    @Synchronized
    fun initialize(
            application: Application,
            sdkCoreSecurityListener: SdkCoreSecurityListener?,
            userId: String?,
            sdkConfig: SdkCoreSecurityConfig) {

        // determine sdk mode based on operational mode
        val sdkMode: SdkMode

        // Example: `CONTINUOUS` gives `CONSUMER_SECURITY`; any other operational mode gives
        // `APP_DEFENSE`.
        sdkMode = when (sdkConfig.operationalMode){
            SdkCoreSecurityConfig.OperationalMode.CONTINUOUS -> SdkMode.CONSUMER_SECURITY
            else -> SdkMode.APP_DEFENSE
        }

        val enrollmentType = EnrollmentConfig.EnrollmentType.APP_DEFENSE_REGISTRAR

        // Persisted before `initializeSdk` so that `loadConfigFromPrefs` applies this mode's
        // dependencies.
        SdkSecurityPrefs.getInstance(application).setSdkMode(sdkMode)
        SdkSecurityPrefs.getInstance(application).setEnrollmentType(enrollmentType)
        this.sSdkCoreSecurityListener = sdkCoreSecurityListener

        initializeSdk(application, sdkConfig)

        // The region's name must match a `ProxyCode` constant, or `valueOf` throws
        // `IllegalArgumentException`.
        val selectedRegion = sdkConfig.getSdkRegion()
        Components.from(LookoutRestClientComponent::class.java)!!
                .networkSettingsDatastore()
                .setDiscoveryServiceConfigByCode(DiscoveryProxyMap.ProxyCode.valueOf(selectedRegion.toString()))

        val initializeSdkThread = Thread(
                EnrollmentRunnable(this, application, userId, null, sdkConfig, true,
                        EnrollmentConfig.DeviceConflictPolicy.DEFAULT_DEVICE_CONFLICT_POLICY, false, false))
        initializeSdkThread.priority = Thread.NORM_PRIORITY + 5
        initializeSdkThread.name = "acme_sdk_core_init_thread"
        initializeSdkThread.start()

        // Only `APP_DEFENSE` enables the unlock receiver; `CONSUMER_SECURITY` leaves its enabled
        // state untouched.
        when (sdkMode) {
            SdkMode.APP_DEFENSE -> {
                // Enable the DeviceUnlockedBroadcastReceiver at runtime.
                val componentUtils = ComponentUtils(application.baseContext)
                componentUtils.setEnableComponent(DeviceUnlockedBroadcastReceiver::class.java , true)
            }
            else ->  {}
        }

    }

    /**
     * Enterprise startup after activation. Without an enrollment it reports `NOT_ACTIVATED`
     * directly; otherwise it starts background services and reports success at once.
     */
    @Synchronized fun launch(
            application: Application,
            sdkCoreSecurityListener: SdkCoreSecurityListener?,
            sdkConfig: SdkCoreSecurityConfig,
            threatListener: SdkCoreSecurityThreatListener?,
            deviceConfigListener: SdkCoreSecurityDeviceConfigListener?) {

        SdkSecurityPrefs.getInstance(application).setSdkMode(SdkMode.ENTERPRISE)
        SdkSecurityPrefs.getInstance(application).setEnrollmentType(EnrollmentConfig.EnrollmentType.ENTERPRISE)
        this.sSdkCoreSecurityListener = sdkCoreSecurityListener
        this.sSdkCoreSecurityThreatListener = threatListener
        this.mSdkCoreSecurityDeviceConfigListener = deviceConfigListener

        initializeSdk(application, sdkConfig)

        // This failure bypasses `reportInitializationFailure`, so `initCallbackPending` remains
        // set and a later report in this cycle can still reach the listener.
        if (!isEnrollmentComplete()) {
            val exception = SdkCoreException(SdkErrorType.NOT_ACTIVATED, null)
            MainThreadSdkCoreSecurityListener(sSdkCoreSecurityListener,Handler(
                    Looper.getMainLooper())).onInitializationFailure(exception)
            return
        }

        // `reportInitializationSuccess` runs right after the services start, before the policy
        // thread finishes, so any later report from that thread finds no pending result.
        startBackgroundServices(application)
        reportInitializationSuccess(Components.from(EnrollmentComponent::class.java)!!
                .enrollmentDatastore()!!.deviceGuid)
    }

    /**
     * Returns the loader's active threats that pass `isWarnableThreat`, in loader order; the
     * method requires `launch` to have completed.
     */
    fun loadActiveThreats() : List<IThreatData> {
        if (!launched) {
            throw IllegalArgumentException("You must call \"launch\" before accessing any SDK functionality.")
        }
        val context = Components.from(AndroidComponent::class.java).context()!!
        val threatLoader = ThreatLoader(context)
        val threatFilter = ThreatFilter()
        val threatList = threatLoader.getAllThreats()
        val resolvedThreats = threatList!!.getResolvedThreats()!!
        // add Resolved Threats from Safe Browsing Private Tables as well
        resolvedThreats.addAll(threatLoader.getResolvedThreatsFromSafeBrowsingDb()!!)
        val warnableThreats = ArrayList<IThreatData>()
        for (threat in threatList.getActiveThreats()!!.asSequence()) {
            if (threatFilter.isWarnableThreat(threat)) {
                warnableThreats.add(threat)
            }
        }
        return warnableThreats
    }

    fun loadResolvedThreats() : List<IThreatData> {
        if (!launched) {
            throw IllegalArgumentException("You must call \"launch\" before accessing any SDK functionality.")
        }
        // The context is resolved through the component graph rather than passed in.
        val context = Components.from(AndroidComponent::class.java).context()!!
        val threatLoader = ThreatLoader(context)
        val threatList = threatLoader.getAllThreats()
        val resolvedThreats = threatList!!.getResolvedThreats()!!
        // add Resolved Threats from Safe Browsing Private Tables as well
        resolvedThreats.addAll(threatLoader.getResolvedThreatsFromSafeBrowsingDb()!!)
        return threatList.getResolvedThreats()
    }

    fun updatePushToken(pushToken: String?,
                        sdkCoreSecurityPushTokenListener: SdkCoreSecurityPushTokenListener?) {

        // Replaces the listener before registration, so only the latest listener is reachable.
        sSdkCoreSecurityPushTokenListener = sdkCoreSecurityPushTokenListener
        registerPushToken(pushToken)
    }

    /**
     * A null token only ensures the registrar exists; each non-null token starts its own
     * registration thread, sharing one registrar.
     */
    fun registerPushToken(pushToken: String?) {
        if (pushTokenRegistrar == null) {
            pushTokenRegistrar = MicropushTokenManagerHolder()
        }

        val registrar = pushTokenRegistrar!!
        if (pushToken != null) {
            val registerPushTokenThread = Thread(RegisterTokenTask(registrar, pushToken))
            registerPushTokenThread.priority = Thread.NORM_PRIORITY + 5
            registerPushTokenThread.name = "acme_sdk_core_init_thread"
            registerPushTokenThread.start()
        }
    }

    /**
     * Runs once until `resetSdkState` clears `setupComplete`. Components come first because
     * `Acron.init` and the log manager below are reached through them.
     */
    @Synchronized
    fun setup(context : Context) {
        if (setupComplete) {
            return
        }

        ensureComponents(context)

        Components.from(SdkCoreSecurityComponentImpl::class.java)

        Acron.init()

        val logManager = Components.from(SdkCoreSecurityComponentImpl::class.java)!!
                .logManager()
        // File logging starts at `INFO`; `setLogLevel` changes only logcat output.
        logManager.startLogging(EnumSet.of(LogManager.DestinationType.FILE))
        logManager.setLogLevel(LogManager.DestinationType.FILE, Log.INFO)
        setupComplete = true
    }

    /**
     * Handles the core security observable's notifications, ignoring any other argument types. It
     * is synchronized with the other state changes, and it runs on whichever thread notifies. For
     * `configUpdated`, safe browsing groups are refreshed before the device config listener hears
     * of the new config.
     */
    @Synchronized
    override fun update(o: Observable?, arg: Any?) {
        if (arg is CoreSecurityObservable.NotificationType) {
            val notificationType = arg
            if (notificationType == CoreSecurityObservable.NotificationType.configUpdated) {
                enableSafeBrowsingGroups()
            }

            when (notificationType) {
                // Success is reported only when enrollment is complete; the pending flag makes a
                // repeat report a no-op.
                CoreSecurityObservable.NotificationType.policyReady -> if (isEnrollmentComplete()) {
                    reportInitializationSuccess(
                            Components.from(EnrollmentComponent::class.java)!!
                                    .enrollmentDatastore()!!.deviceGuid)
                }
                // Ends the deactivation begun by `deactivate` and resets state for a new cycle.
                CoreSecurityObservable.NotificationType.deviceDisassociated -> {
                    deactivating = false
                    resetSdkState()
                }
                CoreSecurityObservable.NotificationType.configUpdated -> if (mSdkCoreSecurityDeviceConfigListener != null) {
                    val deviceConfig = getDeviceConfig()
                    mSdkCoreSecurityDeviceConfigListener!!.onDeviceConfigUpdate(deviceConfig)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Replaces the enrollment token: it reconfigures discovery from the new token's proxy code,
     * then runs a parameter update on a thread with its own controller and listener.
     */
    @Synchronized
    fun updateEnrollmentParams(
            newAuthToken: String?,
            activationCodeUpdateListener: SdkCoreSecurityActivationCodeUpdateListener?) {
        sSdkCoreSecurityActivationCodeUpdateListener = activationCodeUpdateListener

        enrollmentListener = ActivationCodeUpdateEnrollmentListener()

        val additionalParams = HashMap<String, String?>()
        additionalParams["token"] = newAuthToken

        val config = SdkCoreSecurityConfig.builder()
                .additionalIdentifiers(additionalParams)
                .build()

        val tokenProxyCode = ProxyCodeExtractorImpl().getProxyCodeFromToken(newAuthToken)
        DiscoveryNetworkHolder().networkSettings.setDiscoveryServiceConfigByCode(tokenProxyCode)
        val lookoutRestClientFactory = Components.from(LookoutRestClientComponent::class.java)!!.lookoutRestClientFactory()
        val restClientFactory = lookoutRestClientFactory as SdkRestClientFactory
        restClientFactory.executor.execute(ServiceDiscoveryTask(restClientFactory))

        //Initialize an enrollment controller
        val enrollmentController = EnrollmentController(enrollmentListener)

        val updatedAdditionalIdentifiers = config.additionalIdentifiers

        // Discovery has already been reconfigured when this early return skips the update thread.
        if (updatedAdditionalIdentifiers == null || updatedAdditionalIdentifiers.size < 1) {
            EnrollmentController.logger.warn("{} No params to update.", "[EnrollmentController]")
            return
        }

        val component = Components.from(SdkCoreSecurityComponentImpl::class.java)!!
        component.additionalIdentifiers = updatedAdditionalIdentifiers

        // The retry count is capped at 100: a configured 250 becomes 100, while 3 stays 3.
        enrollmentController.maxEnrollmentRetryCount = Math.min(config.sdkRegistrationRetryConfig.maximumRetryCount, 100)

        val updateParametersThread = Thread(UpdateEnrollmentParamsTask(enrollmentController))
        updateParametersThread.priority = Thread.NORM_PRIORITY + 5
        updateParametersThread.name = "acme_sdk_update_params_thread"
        updateParametersThread.start()
    }

    /**
     * Mirrors `reportInitializationFailure`: it clears `activating` and posts success only while a
     * result is pending.
     */
    @Synchronized
    fun reportInitializationSuccess(deviceGuid: String?) {
        activating = false
        if (initCallbackPending) {
            initCallbackPending = false
            MainThreadSdkCoreSecurityListener(sSdkCoreSecurityListener, Handler(
                    Looper.getMainLooper())).onInitializationSuccess(deviceGuid)
        }
    }

    /**
     * Starts the launched state once per cycle: it loads policy on a thread, then starts queues,
     * services, the newsroom manager, startup tasks and safe browsing. `launched` becomes true
     * only after all of these start, so query methods keep throwing until then.
     */
    fun startBackgroundServices(context: Context) {
        if (launched) {
            return
        }

        val loadPolicyThread = Thread(Runnable {
            val policyManager = Components.from(PolicyManagerComponent::class.java)!!.policyManager()
            // Without a loaded policy, force a policy check-in (except on device) and confirm it is loaded.
            if (policyManager.ensurePolicyIsLoaded()) {
                // Policy is already loaded, so readiness is announced without a check-in.
                Components.from(CoreSecurityComponent::class.java).coreSecurityObservable()!!
                        .notifyPolicyReady()
            } else if (Components.from(CoreSecurityComponent::class.java).sdkMode() != SdkMode.ON_DEVICE
                    && policyManager.updatePolicyIfAvailable("sdk_core_check").isSuccessful
                    && policyManager.ensurePolicyIsLoaded()) {
                Components.from(CoreSecurityComponent::class.java).coreSecurityObservable()!!
                        .notifyPolicyReady()
                // Success may also arrive through `update` on `policyReady`; the pending flag lets
                // only the first report through.
                if (isEnrollmentComplete()) {
                    reportInitializationSuccess(Components.from(EnrollmentComponent::class.java)!!
                            .enrollmentDatastore()!!.deviceGuid)
                }
            } else {
                logger.error("failed to load policy")
                // Neither a loaded policy nor a successful check-in is available, and in
                // `ON_DEVICE` mode no check-in is tried.
                reportInitializationFailure(SdkCoreException(SdkErrorType.POLICY_LOAD_ERROR, null))
            }
        })

        loadPolicyThread.priority = Thread.NORM_PRIORITY + 5
        loadPolicyThread.name = "acme_sdk_core_policy_loading_thread"
        loadPolicyThread.start()

        // Start up persistent queue processing
        val persistentRestRequestQueueHelper = PersistentRestRequestQueueHelper(context)
        persistentRestRequestQueueHelper.startAllQueueProcessingInBackground()

        val componentUtils = ComponentUtils(context)
        componentUtils.setEnableComponent(
                serviceClassSet , true)


        //Initialize the Newsroom Manager
        Components.from(ManifestComponent::class.java)!!.newsroomManager()!!
                .initialize()

        val startupTaskList = Components
                .from(CoreSecurityComponent::class.java)!!
                .sdkCoreSecurityStartupTaskRegistry()

        val securityEnablementGroup = Components
                .from(CoreSecurityComponent::class.java)!!
                .sdkSecurityEnablementGroup()

        // Example: with ping check-in and threat sync enabled but device config fetch disabled,
        // the set is `{TELEMETRY_PING_CHECK_IN, THREAT_SYNC}`. Membership is registered before
        // `initializeAllTasks` runs.
        val securityTaskList = HashSet<SdkCoreSecurityStartupTaskRegistry.TaskType>()
        if (securityEnablementGroup.shouldPerformPingCheckin()) {
            securityTaskList.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_PING_CHECK_IN)
        }

        if (securityEnablementGroup.shouldFetchDeviceConfig()) {
            securityTaskList.add(SdkCoreSecurityStartupTaskRegistry.TaskType.DEVICE_CONFIG_FETCH)
        }

        if (securityEnablementGroup.shouldPerformThreatSync()) {
            securityTaskList.add(SdkCoreSecurityStartupTaskRegistry.TaskType.THREAT_SYNC)
        }
        startupTaskList.addMembership(securityTaskList, SdkCoreSecurityStartupTaskRegistry.MemberType.SDK_CORE_SECURITY)

        Components.from(CoreSecurityComponent::class.java)!!.sdkCoreSecurityTaskManager()!!
                .initializeAllTasks()

        // Safe browsing: its initializers subscribe, then its groups follow the device config.
        UrlNotificationInitializer.getInstance().initialize()
        // Each listener must also implement `Initializable`, or the cast throws
        // `ClassCastException`.
        safeBrowsingFeatureListeners().forEach { (it as Initializable).initialize() }
        // Applies the current device config now; `update` repeats this on every `configUpdated`
        // notification.
        enableSafeBrowsingGroups()

        // Observers learn of core init before `launched` becomes true.
        Components.from(CoreSecurityComponent::class.java)!!.coreSecurityObservable()!!
                .notifyCoreInitSuccess()

        launched = true
    }

    private fun safeBrowsingFeatureListeners(): List<SafeBrowsingFeatureEnabledListener> {
        val safeBrowsing = Components.from(SafeBrowsingCoreComponent::class.java)
        // These are the four listeners initialized by `startBackgroundServices`, in this order.
        return listOf(safeBrowsing.safeBrowsingUsageInitializer(), safeBrowsing.safeBrowsingPreferencesInitializer(),
                safeBrowsing.safeBrowsingPausedReasonTypeAggregator(), safeBrowsing.safeBrowsingInitializer())
    }

    /**
     * Safe browsing is entitled by the device config's feature settings and enforced by its own
     * config; the SDK checks URLs through its VPN.
     */
    private fun enableSafeBrowsingGroups() {
        // Reads fresh config objects on each call. The VPN group is always enabled, while
        // enforcement and the feature group follow the device config and entitlement.
        val enabler: SafeBrowsingFeatureEnabler = SafeBrowsingListenerDispatcher()
        enabler.pcpEnforcementGroupEnabled(SafeBrowsingDeviceConfig().isEnforced)
        enabler.sbVpnGroupEnabled(true)
        enabler.sbFeatureGroupEnabled(FeatureSettingsConfig().safeBrowsingEntitlement)
    }

    /**
     * Common initialization for `activate`, `initialize` and `launch`. It stores the config, sets
     * up components, reloads persisted modes, subscribes to the observable and opens a pending
     * result cycle. If a cycle is already pending, it returns before `lifecycleHelper` is
     * replaced. That earlier cycle's result then goes to whatever listener the caller just stored.
     */
    fun initializeSdk(application: Application, sdkConfig: SdkCoreSecurityConfig) {

        // The same lazy singleton as in `loadConfigFromPrefs`; whichever runs first creates it.
        val sdkCoreSecurityConfigStore = SdkCoreSecurityConfigStore.instance ?: synchronized(SdkCoreSecurityConfigStore) {
            SdkCoreSecurityConfigStore.instance ?: SdkCoreSecurityConfigStore(
                    application.getSharedPreferences("lookout_sdk_core_config_prefs", Context.MODE_PRIVATE))
                    .also { SdkCoreSecurityConfigStore.instance = it }
        }
        sdkCoreSecurityConfigStore.setConfig(sdkConfig)

        //ensure components first to override anything necessary
        setup(application.applicationContext)

        //retrieve configuration from persisted storage
        loadConfigFromPrefs(application)

        Components.from(CoreSecurityComponent::class.java)!!.coreSecurityObservable()!!.addObserver(this)

        val activityLifecycleCallbacksListeners = Components
                .from(ActivityLifecycleControllerComponent::class.java)!!
                .getActivityLifecycleCallbacksListeners()

        // Registered once per process; `resetSdkState` leaves it in place, so later cycles reuse
        // the dispatcher.
        if (activityCallbacks == null) {
            activityCallbacks = ActivityLifecycleCallbacksDispatcher(activityLifecycleCallbacksListeners)
            application.registerActivityLifecycleCallbacks(activityCallbacks)
        }

        if (initCallbackPending) {
            return
        }

        initCallbackPending = true

        lifecycleHelper = SdkLifecycleHelper()
    }

    /**
     * Called on device disassociation. It builds a controller if none exists, drops the device
     * config listener and starts disassociation on its own thread. The flags are cleared after
     * that thread starts, so the next `setup` rebuilds components and the next `initializeSdk`
     * opens a fresh cycle.
     */
    @Synchronized fun resetSdkState() {

        if (enrollmentController == null) {
            val enrollmentIdentifier = Components.from(SdkCoreSecurityComponentImpl::class.java)!!.enrollmentIdentifier
            // The `true` argument and the enrollment identifier are passed to `EnrollmentCallback`
            // as they stand.
            enrollmentListener = EnrollmentCallback(this, true, enrollmentIdentifier)
            enrollmentController = EnrollmentController(enrollmentListener)
        }

        mSdkCoreSecurityDeviceConfigListener = null;

        val deviceDisassociateThread = Thread(DisassociateDeviceTask(enrollmentController!!))
        deviceDisassociateThread.apply {
            priority = Thread.NORM_PRIORITY + 5
            start()
        }

        setupComplete = false

        componentsInitialized = false
        initCallbackPending = false
        launched = false
    }

    /**
     * Calls `ensureComponents` first so logs can be collected before `setup` or `launch`.
     */
    fun getZippedLogsFile(context: Context): File {
        ensureComponents(context)

        val logManager = Components.from(SdkCoreSecurityComponentImpl::class.java)!!.logManager()
        return logManager.getZippedLogsFile()
    }

    /**
     * Changes only logcat output; file logging started by `setup` is untouched. `OFF` stops logcat
     * and returns. Each named level starts logcat and sets that priority; for example, `WARN` sets
     * `Log.WARN`, which is 5. Any other value starts logcat without changing its level.
     */
    fun setLogLevel(context: Context,
                    sdkLogLevel: SdkCoreSecurity.SdkLogLevel) {

        ensureComponents(context)
        val logManager = Components.from(SdkCoreSecurityComponentImpl::class.java)!!.logManager()
        var logDest = LogManager.DestinationType.FILE
        var logLevel: Int

        when (sdkLogLevel) {
            SdkCoreSecurity.SdkLogLevel.OFF -> {
                logDest = LogManager.DestinationType.LOGCAT
                logManager.stopLogging(EnumSet.of(logDest))
                return
            }
            SdkCoreSecurity.SdkLogLevel.DEBUG -> {
                logDest = LogManager.DestinationType.LOGCAT
                logManager.startLogging(EnumSet.of(logDest))
                logLevel = Log.DEBUG
            }
            SdkCoreSecurity.SdkLogLevel.INFO -> {
                logDest = LogManager.DestinationType.LOGCAT
                logManager.startLogging(EnumSet.of(logDest))
                logLevel = Log.INFO
            }
            SdkCoreSecurity.SdkLogLevel.WARN -> {
                logDest = LogManager.DestinationType.LOGCAT
                logManager.startLogging(EnumSet.of(logDest))
                logLevel = Log.WARN
            }
            SdkCoreSecurity.SdkLogLevel.ERROR -> {
                logDest = LogManager.DestinationType.LOGCAT
                logManager.startLogging(EnumSet.of(logDest))
                logLevel = Log.ERROR
            }
            else -> {
                logManager.startLogging(EnumSet.of(LogManager.DestinationType.LOGCAT))
                return
            }
        }

        logManager.setLogLevel(logDest, logLevel)
    }

    /**
     * Builds a new wrapper on each call and needs no `launch`, so `update` can call it while
     * notifying the listener.
     */
    fun getDeviceConfig(): SdkCoreSecurityDeviceConfig {
        val safeBrowsingConfigurationProvider = Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingConfigurationProvider()
        return SafeBrowsingSdkDeviceConfig(SafeBrowsingDeviceConfig(), safeBrowsingConfigurationProvider)
    }

    /**
     * Returns the config version with its fetch time in local time, such as `7 (…)` for version 7;
     * it returns null while the last fetch timestamp is 0 or less.
     */
    fun getDeviceConfigVersion(): String? {
        if (!launched) {
            throw IllegalArgumentException("You must call \"launch\" before accessing any SDK functionality.")
        }
        val deviceConfigStatusStore = Components.from(DeviceConfigComponent::class.java)!!.deviceConfigStatusStore()
        return if (deviceConfigStatusStore!!.getLastFetchTimestamp() > 0) {
            val configDate = Date(deviceConfigStatusStore.getLastFetchTimestamp())
            val version = MetaDataConfig().config.version

            // Display the version of the config alongside the date it was retrieved
            String.format("%1\$s (%2\$s)", version, DateUtils.dateToLocalTimeZone(configDate))
        } else {
            null
        }
    }

    /**
     * `Build.VERSION_CODES.N` is API 24, so security is available on API 24 and above, read
     * through the build wrapper.
     */
    fun isSecurityAvailable(context: Context): Boolean {
        if (!componentsInitialized) {
            ensureComponents(context)
        }
        val androidCommonsComponent = Components.from(AndroidCommonsComponent::class.java)
        return androidCommonsComponent!!.buildWrapper()!!.getSdkInt() >= Build.VERSION_CODES.N
    }

    /**
     * Requires `launch`; the Security V3 policy version is returned as a decimal string.
     */
    val policyVersion: String
        get() {
            if (!launched) {
                throw IllegalArgumentException("You must call \"launch\" before accessing any SDK functionality.")
            }
            val policyVersion = Components.from(PolicyManagerComponent::class.java)!!.policyManagerProvider()!!.getSecurityV3PolicyVersion()
            return java.lang.Long.toString(policyVersion)
        }

    /**
     * Needs no `launch`; `activate`, `launch`, `update` and the policy thread all consult it.
     */
    fun isEnrollmentComplete(): Boolean {
        return Components.from(EnrollmentComponent::class.java)!!.enrollmentDatastore()!!
                .isEnrolled()
    }
}
