/*
 * Builds a daily Safe Browsing usage event and sends it, then resets the data it reported. The
 * event holds URL counters, remote-check timings, stored errors, network stats, pause reasons and
 * the VPN and operating-mode state. Listener callbacks push feature, setting, VPN permission, VPN
 * state and operating-mode changes into Rx subjects. initialize() subscribes pipelines to those
 * subjects on the background scheduler; they schedule or cancel the periodic tasks, track VPN
 * uptime, publish pause reasons and follow Private DNS mode. The periodic task only fires a shared
 * trigger, and the trigger pipeline sends a report if enough time has passed since
 * LAST_EXECUTION_TIME. initialize() must subscribe before triggers matter, and every pipeline
 * stays idle until onSafeBrowsingFeatureEnabled supplies a first value.
 */
package com.peltara.safebrowsingcore.internal

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.util.AndroidVersionUtils
import com.peltara.androidcommons.util.DateUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.bluffdale.messages.safe_browsing.PCPOperatingMode
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonclient.concurrency.Background
import com.peltara.commonclient.preferences.Default
import com.peltara.commonplatform.BuildConfigWrapper
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.safebrowsingcore.ListenerManager
import com.peltara.safebrowsingcore.PcpWebContentGroupProvider
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SafeBrowsingPausedReason
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonFactory
import com.peltara.safebrowsingcore.SafeBrowsingSetting
import com.peltara.safebrowsingcore.SafeBrowsingSettingStore
import com.peltara.safebrowsingcore.Initializable
import com.peltara.safebrowsingcore.SafeBrowsingFeatureListener
import com.peltara.safebrowsingcore.PcpModeListener
import com.peltara.safebrowsingcore.SafeBrowsingSettingListener
import com.peltara.safebrowsingcore.NetworkStatistics
import com.peltara.safebrowsingcore.internal.db.PausedReasonTypeDao
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.PersistedUrlDetectionEventSender
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorBase
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorStore
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorTable
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonPublisher
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.LookoutVpnConfigProvider
import com.peltara.vpncore.VpnCoreComponent
import com.peltara.vpncore.VpnPermissionState
import com.peltara.vpncore.VpnPermissionStateDao
import com.peltara.vpncore.VpnPermissionStateDaoFactory
import com.peltara.vpncore.VpnPermissionStateListener
import com.peltara.vpncore.VpnPermissionStateListenerManager
import com.peltara.vpncore.VpnPermissionStateListenerManagerFactory
import com.peltara.vpncore.VpnState
import com.peltara.vpncore.VpnStateDao
import com.peltara.vpncore.VpnStateDaoFactory
import com.peltara.vpncore.VpnStateListener
import com.peltara.vpncore.VpnStateListenerManager
import com.peltara.vpncore.VpnStateListenerManagerFactory
import com.peltara.vpncore.VpnStats
import com.peltara.vpncore.VpnStatsFactory

import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

import metrics.SafeBrowsingError
import metrics.SafeBrowsingNetworkStats
import metrics.SafeBrowsingUsage

import org.apache.commons.lang3.tuple.Pair
import org.json.JSONObject

import rx.Observable
import rx.Scheduler
import rx.Single
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/**
 * A component that handles observing and sending usage information about Safe Browsing to Metron
 */
@ApplicationScope
open class SafeBrowsingUsageInitializer(
    private val settingStore: SafeBrowsingSettingStore,
    @param:Background private val ioScheduler: Scheduler,
    @param:Default private val preferences: SharedPreferences,
    private val systemWrapper: SystemWrapper,
    private val taskSchedulerAccessor: TaskSchedulerAccessor,
    private val taskInfoBuildWrapper: TaskInfoBuildWrapper,
    private val metronEventSender: MetronEventSender,
    private val counterStore: SafeBrowsingStatistics,
    private val vpnStats: VpnStats,
    private val remoteCheckStats: SafeBrowsingStatsStore,
    private val usageTrigger: SafeBrowsingUsageTrigger,
    private val vpnStateListenerManager: VpnStateListenerManager,
    private val pcpWebContentGroupProvider: PcpWebContentGroupProvider,
    private val networkStatsCollector: NetworkStatistics,
    private val privateDnsModeProvider: PrivateDnsModeMonitor,
    private val privateDnsListener: PrivateDnsSessionStoreImpl,
    private val errorDetectionStore: SafeBrowsingErrorStore,
    private val pausedReasonPublisher: SafeBrowsingPausedReasonPublisher,
    private val pausedReasonModel: PausedReasonTypeDao,
    private val configurationProvider: SafeBrowsingConfigurationProvider,
    @field:Volatile protected var mCachedPCPOperatingMode: PCPOperatingMode?,
    private val vpnConfigProvider: LookoutVpnConfigProvider,
    private val vpnPermissionListenerManager: VpnPermissionStateListenerManager,
    private val vpnPermissionDao: VpnPermissionStateDao,
    private val vpnStateDao: VpnStateDao,
    private val settingListenerManager: ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>>,
    private val androidVersionUtils: AndroidVersionUtils,
    private val buildConfigWrapper: BuildConfigWrapper,
    private val urlDetectionEventSender: PersistedUrlDetectionEventSender
) : Initializable,
    SafeBrowsingFeatureListener, VpnPermissionStateListener, VpnStateListener, PcpModeListener,
    SafeBrowsingSettingListener<SafeBrowsingSetting> {

    // Holds the latest feature enablement from onSafeBrowsingFeatureEnabled. Every pipeline in
    // initialize() starts from this subject. Because it is a BehaviorSubject, a later subscriber
    // such as a trigger's first() gets the current value at once.
    private val featureEnabledSubject = BehaviorSubject.create<Boolean>()
    // Carries only a signal. Each null pushed by onPcpOperatingModeChanged makes
    // monitorPcpOperatingMode re-read the mode from the configuration provider.
    private val pcpOperatingModeSubject = BehaviorSubject.create<Void>()
    // Seeded lazily from the permission DAO through the hasValue() checks, then kept current by
    // onVpnPermissionUpdated.
    private val vpnPermissionSubject = BehaviorSubject.create<VpnPermissionState>()
    // Seeded lazily by ensureVpnStateStream, then updated by onVpnStateUpdated.
    private val vpnStateSubject = BehaviorSubject.create<VpnState>()
    // Seeded lazily from the setting store by the hasValue() checks and ensureSettingStream, then
    // updated by onUpdate.
    private val settingSubject = BehaviorSubject.create<SafeBrowsingSetting>()

    // Wires the real dependencies from component registries and singletons. VpnStats gets its own
    // private "SafeBrowsing" preferences file (mode 0). The initializer itself and the permission
    // DAO both use the default shared preferences.
    constructor() : this(
        SafeBrowsingSettingStoreImpl.getInstance(), Schedulers.io(),
        PreferenceManager.getDefaultSharedPreferences(Components.from(AndroidCommonsComponent::class.java).context()),
        Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
        Components.from(AcronComponent::class.java).taskSchedulerAccessor(), TaskInfoBuildWrapper(),
        Components.from(MetronSenderComponent::class.java).metronEventSender(), SafeBrowsingStatistics.getInstance(),
        VpnStatsFactory.getInstance(
            Components.from(AndroidCommonsComponent::class.java).context()
                .getSharedPreferences("SafeBrowsing", 0)
        ), SafeBrowsingStatsStore.getInstance(), SafeBrowsingUsageTrigger.getInstance(),
        VpnStateListenerManagerFactory.getInstance(),
        Components.from(SafeBrowsingCoreComponent::class.java).pcpWebContentGroupProvider(),
        NetworkStatistics(), PrivateDnsModeMonitor(), PrivateDnsSessionStoreImpl(),
        SafeBrowsingErrorStore.getInstance(),
        SafeBrowsingPausedReasonFactory.getPublisherInstance(),
        PausedReasonTypeDao(),
        Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingConfigurationProvider(),
        Components.from(VpnCoreComponent::class.java).lookoutVpnConfigProvider(),
        VpnPermissionStateListenerManagerFactory.getInstance(),
        VpnPermissionStateDaoFactory.getInstance(
            PreferenceManager.getDefaultSharedPreferences(
                Components.from(AndroidCommonsComponent::class.java).context()
            )
        ), VpnStateDaoFactory.getInstance(),
        @Suppress("UNCHECKED_CAST")
        (SafeBrowsingSettingNotifier.getInstance() as ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>>),
        Components.from(AndroidCommonsComponent::class.java).androidVersionUtils(),
        Components.from(AndroidCommonsComponent::class.java).buildConfigWrapper(),
        PersistedUrlDetectionEventSender.getInstance()
    )

    // Seeds the cached operating mode by reading it once from the configuration provider at
    // construction. The cache is only replaced later in monitorPcpOperatingMode.
    constructor(
        store: SafeBrowsingSettingStore,
        @Background scheduler: Scheduler,
        @Default preferences: SharedPreferences,
        wrapper: SystemWrapper,
        accessor: TaskSchedulerAccessor,
        buildWrapper: TaskInfoBuildWrapper,
        sender: MetronEventSender,
        counterStore: SafeBrowsingStatistics,
        stats: VpnStats,
        remoteCheckStats: SafeBrowsingStatsStore,
        trigger: SafeBrowsingUsageTrigger,
        manager: VpnStateListenerManager,
        provider: PcpWebContentGroupProvider,
        networkStatistics: NetworkStatistics,
        modeMonitor: PrivateDnsModeMonitor,
        modeTracker: PrivateDnsSessionStoreImpl,
        errorStore: SafeBrowsingErrorStore,
        publisher: SafeBrowsingPausedReasonPublisher,
        pausedReasonDao: PausedReasonTypeDao,
        configurationProvider: SafeBrowsingConfigurationProvider,
        vpnConfigProvider: LookoutVpnConfigProvider,
        permissionManager: VpnPermissionStateListenerManager,
        permissionDao: VpnPermissionStateDao,
        stateDao: VpnStateDao,
        listenerManager: ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>>,
        utils: AndroidVersionUtils,
        configWrapper: BuildConfigWrapper,
        eventSender: PersistedUrlDetectionEventSender
    ) : this(
        store, scheduler, preferences, wrapper, accessor, buildWrapper, sender, counterStore, stats,
        remoteCheckStats, trigger, manager, provider, networkStatistics, modeMonitor, modeTracker, errorStore,
        publisher, pausedReasonDao, configurationProvider, configurationProvider.getPCPOperatingMode(),
        vpnConfigProvider, permissionManager, permissionDao, stateDao, listenerManager, utils, configWrapper,
        eventSender
    )

    /**
     * Allows triggering SafeBrowsingUsage to be sent.
     */
    @ApplicationScope
    class SafeBrowsingUsageTrigger {
        // A PublishSubject does not replay. Triggers emitted before initialize() subscribes are
        // dropped rather than queued.
        val triggerSubject = PublishSubject.create<Void>()

        companion object {
            @JvmField
            var instance: SafeBrowsingUsageTrigger? = null

            // Synchronized lazy creation, so the scheduled task and the initializer share one
            // trigger and every push reaches the initializer's subscription.
            @JvmStatic
            @Synchronized
            fun getInstance(): SafeBrowsingUsageTrigger {
                if (instance == null) {
                    instance = SafeBrowsingUsageTrigger()
                }
                return instance!!
            }
        }
    }

    // Runs inside the task scheduler for the daily periodic task and only signals the trigger.
    // Whether a report is really sent is decided later on the background scheduler.
    class SafeBrowsingUsageTaskExecutor :
        TaskExecutor {
        /**
         * Takes the shared trigger singleton, not a new subject, so its emissions reach the
         * pipeline built in initialize().
         */
        val usageTrigger: SafeBrowsingUsageTrigger = SafeBrowsingUsageTrigger.getInstance()

        override fun onRunTask(params: ExecutionParams): ExecutionResult {
            LOG.info("Trigger sending safe browsing usage")
            // Emits null as the Void signal. The task reports success right away, even when
            // sendIfDue later finds the report is not yet due.
            usageTrigger.triggerSubject.onNext(null)
            return ExecutionResult.RESULT_SUCCESS
        }

        override fun onTaskConditionChanged(params: ExecutionParams): ExecutionResult? {
            return null
        }
    }

    class SafeBrowsingUsageSchedulerFactory : TaskExecutorFactory {
        /**
         * Each call returns a new executor. All of them still share the trigger through
         * getInstance().
         */
        override fun createTaskExecutor(context: Context): TaskExecutor {
            return SafeBrowsingUsageTaskExecutor()
        }
    }

    /**
     * Emits the first setting enablement and VPN permission state as a pair while the feature is enabled.
     */
    private fun observeSettingAndPermission(setting: Boolean): Observable<Pair<Boolean, Boolean>> {
        // Inside the trigger's switchMap, returning never() means a trigger that arrives while the
        // feature is off sends nothing and never completes.
        if (!setting) {
            // send nothing if the feature setting is false
            return Observable.never()
        }
        if (!settingSubject.hasValue()) {
            settingSubject.onNext(settingStore.get())
        }
        // first() takes only the current setting. The combined stream therefore emits exactly one
        // pair per trigger instead of following later setting changes.
        val settingStream = settingSubject.map(SafeBrowsingSetting::isEnabled).first()
        if (!vpnPermissionSubject.hasValue()) {
            vpnPermissionSubject.onNext(vpnPermissionDao.getPermissionState())
        }
        // A permission maps to true only for PermissionGranted; every other state maps to false.
        val permissionStream = vpnPermissionSubject.map { it === VpnPermissionState.PermissionGranted }.first()
        // Both inputs are single-value streams, so combineLatest yields one pair, for example
        // (true, false) when the setting is on but the VPN permission is missing.
        return Observable.combineLatest(settingStream, permissionStream) { a, b -> Pair.of(a, b)
        }
    }

    /**
     * Observes the latest emission for enabled and VPN permission state and returns false if either
     * is false and true if both are true for every emission
     */
    private fun observeEnabledWithPermission(enabled: Boolean): Observable<Boolean> {
        // Emitting false, not never(), lets the distinctUntilChanged subscriber in initialize()
        // see the disable and cancel the scheduled tasks.
        if (!enabled) {
            return Observable.just(false)
        }
        if (!settingSubject.hasValue()) {
            settingSubject.onNext(settingStore.get())
        }
        val settingStream = settingSubject.map(SafeBrowsingSetting::isEnabled)
        if (!vpnPermissionSubject.hasValue()) {
            vpnPermissionSubject.onNext(vpnPermissionDao.getPermissionState())
        }
        val permissionStream = vpnPermissionSubject.map { it === VpnPermissionState.PermissionGranted }
        // Emits again on every setting or permission change. For example, setting true with
        // permission false gives false, and a later grant gives true.
        return Observable.combineLatest(settingStream, permissionStream) { a, b -> a && b }
    }

    // Used on Android Pie and above only. The feature being off gives never(), so switchMap drops
    // any earlier Private DNS subscription.
    private fun observePrivateDnsMode(enabled: Boolean): Observable<NetworkInfoProvider.PrivateDnsMode> {
        if (!enabled) {
            return Observable.never()
        }
        if (!settingSubject.hasValue()) {
            settingSubject.onNext(settingStore.get())
        }
        val settingStream = settingSubject.map(SafeBrowsingSetting::isEnabled)
        // switchMap unsubscribes from the previous stream on each setting change. Turning the
        // setting off switches to stopUpdates(), and turning it on resubscribes to mode updates.
        return settingStream.switchMap { isEnabled: Boolean ->
            if (!isEnabled) {
                privateDnsModeProvider.stopUpdates()
            } else {
                privateDnsModeProvider.privateDnsModeUpdates()
            }
        }
    }

    /**
     * Centralized place for updating the scheduled safe browsing task
     */
    private fun updateScheduledTasks(setting: Boolean) {
        // Receives deduplicated values from initialize(), so it runs once per change between
        // scheduled and cancelled.
        if (setting) {
            // Builds a persisted daily periodic task whose executor factory is
            // SafeBrowsingUsageSchedulerFactory. SCHEDULED_TASK is also the name used to cancel it
            // below.
            val acronTaskScheduler = taskSchedulerAccessor.get()
            val taskBuilder = TaskInfo.Builder(
                SCHEDULED_TASK,
                SafeBrowsingUsageSchedulerFactory::class.java
            ).setPersisted(true).setPeriodic(DAY_MILLIS)
            val taskInfo = taskInfoBuildWrapper.build(taskBuilder)
            // Leaves a task that is already pending in place instead of scheduling a second copy.
            if (acronTaskScheduler.isPendingTask(taskInfo)) {
                LOG.info("Scheduled safe browsing usage task already pending")
            } else {
                acronTaskScheduler.schedule(taskInfo)
                LOG.info("Scheduled safe browsing usage task every {} ms", taskInfo.intervalMillis)
            }

            // The pending URL detection event task is only scheduled when secure DNS is not used
            if (!configurationProvider.usesSecureDns()) {
                val eventSender = urlDetectionEventSender
                val eventTaskScheduler = eventSender.taskSchedulerAccessor.get()
                // every 12 hours
                val eventTaskBuilder = TaskInfo.Builder(
                    "PersistedUrlDetectionEventSender.SCHEDULED_TASK",
                    PersistedUrlDetectionEventSender.PendingUrlDetectionEventSchedulerFactory::class.java
                ).setPersisted(true).setPeriodic(43200000L)
                val eventTaskInfo = eventSender.taskInfoBuildWrapper.build(eventTaskBuilder)
                // The URL detection event task is scheduled only when it is not already pending.
                if (!eventTaskScheduler.isPendingTask(eventTaskInfo)) {
                    eventTaskScheduler.schedule(eventTaskInfo)
                    // Seeds the event sender's last execution time with now only when none is
                    // stored. A default of 0 marks a missing value, so an existing time is kept.
                    if (eventSender.preferences.getLong(
                            "PersistedUrlDetectionEventSender.SCHEDULED_TASK.LAST_EXECUTION_TIME",
                            0L
                        ) == 0L
                    ) {
                        eventSender.saveLastExecutionTime(eventSender.systemWrapper.currentTimeMillis())
                    }
                }
            }
        } else {
            // Disabling cancels the usage task. It always cancels the URL detection event task
            // too, whether or not secure DNS is in use.
            if (taskSchedulerAccessor.get().safelyCancelPending(SCHEDULED_TASK)) {
                LOG.info("Canceled safe browsing usage periodic task")
            }
            val eventSender = urlDetectionEventSender
            // This branch calls sendPendingEvents on the calling thread, so it must come from the
            // background scheduler. The subscription in initialize() does run there.
            eventSender.threadUtils.throwExceptionIfOnMainThread()
            eventSender.taskSchedulerAccessor.get()
                .safelyCancelPending("PersistedUrlDetectionEventSender.SCHEDULED_TASK")
            // Sends the pending URL detection events before the sender's coroutine scope is
            // cancelled below.
            eventSender.sendPendingEvents(true)
            // the coroutine scope is only cancelled once it has been initialized
            val coroutineScope: CoroutineScope? = try {
                eventSender.coroutineScope
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (coroutineScope != null) {
                coroutineScope.cancel()
                // Records on the sender that its scope has been cancelled.
                eventSender.isScopeCancelled = true
            }
        }
    }

    /**
     * Builds the usage report and sends it, returning whether the send succeeded.
     */
    fun sendUsageReport(allowFlush: Boolean): Boolean {
        // Reads the setting straight from the store rather than from settingSubject, so the report
        // uses the stored value at send time.
        val isSafeBrowsingEnabled = settingStore.get().isEnabled
        // Seeding the BehaviorSubject first makes toBlocking().first() return its held value at
        // once instead of blocking until a permission update arrives.
        if (!vpnPermissionSubject.hasValue()) {
            vpnPermissionSubject.onNext(vpnPermissionDao.getPermissionState())
        }
        // The report's timestamp_begin is the stored LAST_EXECUTION_TIME, which is the epoch if
        // the key is absent. total_urls_checked adds bad and safe counters, for example 3 + 47 =
        // 50. Stored longs are narrowed with toInt(). VPN uptime converts milliseconds to seconds,
        // for example 90,500 becomes 90.5. encrypted_dns_enabled is true only when the cached mode
        // is HYBRID.
        val isVpnConfigured =
            vpnPermissionSubject.toBlocking().first() === VpnPermissionState.PermissionGranted
        // Build the metric here.
        val usageBuilder = SafeBrowsingUsage.Builder()
            .safe_browsing_enabled(isSafeBrowsingEnabled)
            .vpn_config_installed(isVpnConfigured)
            .all_time_detections(counterStore.prefs.getLong("TotalBadUrls", 0).toInt())
            .total_urls_checked(
                counterStore.prefs.getLong("ReportingBadUrlsCounter", 0).toInt() +
                    counterStore.prefs.getLong("ReportingSafeScannedUrlsCounter", 0).toInt()
            )
            .urls_safe(counterStore.prefs.getLong("ReportingSafeScannedUrlsCounter", 0).toInt())
            .timestamp_begin(
                DateUtils.dateToServerIso8601(
                    Date(
                        preferences.getLong(
                            LAST_EXECUTION_TIME,
                            0
                        )
                    )
                )
            )
            .operating_mode(mCachedPCPOperatingMode)
            .timeout_count(remoteCheckStats.getTimeoutCount())
            .avg_remote_check_msec(remoteCheckStats.getAvgNetworkRequestMillis())
            .avg_remote_check_query_msec(remoteCheckStats.getAvgDnsQueryMillis())
            .avg_remote_check_calls_msec(remoteCheckStats.getAvgOverallNetworkRequestMillis())
            .top_percentile_msec(remoteCheckStats.getTimeoutMillis())
            .total_check_seconds(remoteCheckStats.getRemoteCheckTimeTotal())
            .remote_check_count(remoteCheckStats.getNetworkRequestCount())
            .urls_blocked(counterStore.prefs.getLong("ReportingBadUrlsBlockedCounter", 0).toInt())
            .urls_warned(counterStore.prefs.getLong("ReportingBadUrlsWarnedCounter", 0).toInt())
            .urls_warning_ignored(counterStore.prefs.getLong("ReportingBadUrlsIgnoredCounter", 0).toInt())
            .urls_cached(counterStore.prefs.getLong("ReportingUrlsCategorizedFromCacheCount", 0).toInt())
            .total_vpn_uptime((vpnStats.totalVpnUpTime / 1000.0).toFloat())
            .errors(getErrorsList())
            .stats(getNetworkStats())
            .private_ip_enabled(vpnConfigProvider.shouldUsePrivateIP())
            .encrypted_dns_enabled(mCachedPCPOperatingMode == PCPOperatingMode.HYBRID)
        // The do-not-alert count is added only while the web content group is enabled. Otherwise
        // the field stays unset.
        if (pcpWebContentGroupProvider.isGroupEnabled) {
            usageBuilder.urls_do_not_alert(
                counterStore.prefs.getLong("ReportingDoNotAlertUrlsCounter", 0).toInt()
            )
        }
        // Stores the durations of pauses still in progress before reading all records, so an
        // ongoing pause is counted in this report.
        pausedReasonModel.storeCurrentPauseDurations()
        usageBuilder.paused_reasons(pausedReasonModel.all)
        // One timestamp serves both as this report's timestamp_end and as the new stored execution
        // time. The next report's timestamp_begin therefore matches this report's end.
        val currentTime = systemWrapper.currentTimeMillis()
        usageBuilder.timestamp_end(DateUtils.dateToServerIso8601(Date(currentTime)))
        return sendUsage(usageBuilder.build(), allowFlush, currentTime)
    }

    // Reads all stored error rows under the store's lock, the same lock sendUsage holds when it
    // deletes them. A missing table is logged and yields an empty list.
    private fun getErrorsList(): List<SafeBrowsingError> {
        val errorsList: MutableList<SafeBrowsingError> = ArrayList()
        val errors: List<SafeBrowsingErrorBase>? = synchronized(errorDetectionStore.lock) {
            val errorTable = errorDetectionStore.errorTable
            if (errorTable == null) {
                SafeBrowsingErrorStore.logger.error(
                    "{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                    "[SafeBrowsingErrorStore]"
                )
                null
            } else {
                errorTable.getAllErrors()
            }
        }
        if (errors != null) {
            // Copies each stored row into one error message, keeping its count, so the list has
            // one entry per row.
            for (error in errors) {
                errorsList.add(
                    SafeBrowsingError.Builder()
                        .type(error.type)
                        .details(error.detail)
                        .serving_tier_hostname(error.hostname)
                        .serving_tier_ip(error.ip)
                        .count(error.count)
                        .encrypted_dns_url(error.encryptedDnsUrl).build()
                )
            }
        }
        return errorsList
    }

    // Returns null when the stats JSON cannot be parsed. The report is then still sent, just
    // without network stats.
    private fun getNetworkStats(): SafeBrowsingNetworkStats? {
        return try {
            val snapshot = statsJson
            val builder = SafeBrowsingNetworkStats.Builder()
                .start_time(snapshot.startTime.toString())
                .end_time(snapshot.endTime.toString())
                .tcp_stats(snapshot.buildTcpStats())
                .udp_stats(snapshot.buildUdpStats())
                .flow_stats(snapshot.buildFlowStats())

            // The HTTP, TLS and dispatcher builders are always attached. A section missing from
            // the snapshot becomes an empty message rather than null.
            val httpStatsBuilder = SafeBrowsingNetworkStats.HTTPStats.Builder()
            val httpStats = snapshot.httpStats
            if (httpStats != null) {
                httpStatsBuilder.connections_inspected(httpStats.connectionsInspected)
                    .urls_extracted(httpStats.urlsExtracted)
            }
            builder.http_stats(httpStatsBuilder.build())

            val tlsStatsBuilder = SafeBrowsingNetworkStats.TLSStats.Builder()
            val tlsStats = snapshot.tlsStats
            if (tlsStats != null) {
                tlsStatsBuilder.http_tls_connections_blocked(tlsStats.httpTlsConnectionsBlocked)
                    .tls_connections_inspected(tlsStats.tlsConnectionsInspected)
                    .tls_hostnames_extracted(tlsStats.tlsHostnamesExtracted)
            }
            builder.tls_stats(tlsStatsBuilder.build())
            // DNS stats are passed through the collector's enrichDnsStats before being attached.
            builder.dns_stats(networkStatsCollector.enrichDnsStats(snapshot.buildDnsStats()))
            val dispatcherStatsBuilder = SafeBrowsingNetworkStats.DispatcherStats.Builder()
            val dispatcherStats = snapshot.dispatcherStats
            if (dispatcherStats != null) {
                dispatcherStatsBuilder
                    .write_events(dispatcherStats.writeEvents)
                    .read_events(dispatcherStats.readEvents)
                    .error_events(dispatcherStats.errorEvents)
            }
            builder.dispatcher_stats(dispatcherStatsBuilder.build())
            builder.build()
        } catch (ex: JsonSyntaxException) {
            NetworkStatistics.LOG.error("Malformed network stats")
            null
        }
    }

    // Each access parses a fresh snapshot with a new Gson instance that has the custom type
    // adapter factory. A null statistics JSON is replaced by an empty object, so an empty JSON
    // object is parsed in that case.
    private val statsJson: NetworkStatsSnapshot
        get() {
            val statsJson = networkStatsCollector.statisticsProvider.statisticsJson ?: JSONObject()
            val gsonBuilder = GsonBuilder().registerTypeAdapterFactory(NetworkStatsTypeAdapterFactory())
            return gsonBuilder.create().fromJson(statsJson.toString(), NetworkStatsSnapshot::class.java)
        }

    /**
     * Sends the usage and, on success, resets the collected statistics and stores the execution time.
     */
    fun sendUsage(
        usage: SafeBrowsingUsage,
        allowFlush: Boolean,
        lastExecutionTime: Long
    ): Boolean {
        // allowFlush selects sendImmediateUnsafe, which the debug-only sendImmediately path uses.
        // Otherwise send is used.
        LOG.info("sending usage")
        val success =
            if (allowFlush) metronEventSender.sendImmediateUnsafe(usage) else metronEventSender.send(usage)
        // Everything is reset only when the send succeeds. After a failure the counters keep
        // growing and LAST_EXECUTION_TIME stays old, so the next trigger finds the report still
        // due and retries.
        if (success) {
            // reset the collected statistics since we sent the data
            remoteCheckStats.resetStats()
            // Only the Reporting* period counters return to zero. TotalBadUrls, read for
            // all_time_detections, is never reset here.
            counterStore.saveCounter("ReportingBadUrlsCounter", 0)
            counterStore.saveCounter("ReportingSafeScannedUrlsCounter", 0)
            counterStore.saveCounter("ReportingBadUrlsBlockedCounter", 0)
            counterStore.saveCounter("ReportingBadUrlsWarnedCounter", 0)
            counterStore.saveCounter("ReportingBadUrlsIgnoredCounter", 0)
            counterStore.saveCounter("ReportingUrlsCategorizedFromCacheCount", 0)
            counterStore.saveCounter("ReportingDoNotAlertUrlsCounter", 0)
            vpnStats.resetSafeBrowsingVpnStats()
            networkStatsCollector.statisticsProvider.resetStatistics()
            (networkStatsCollector.privateDnsModeTracker as PrivateDnsSessionStoreImpl).clearSessions()
            // Deletes the error rows under the same lock used by getErrorsList. A delete failure
            // is logged and does not stop the rest of the reset.
            synchronized(errorDetectionStore.lock) {
                val errorTable = errorDetectionStore.errorTable
                if (errorTable == null) {
                    SafeBrowsingErrorStore.logger.error(
                        "{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                        "[SafeBrowsingErrorStore]"
                    )
                } else {
                    try {
                        // A null where clause deletes every row in the table.
                        errorTable.database.delete("safe_browsing_error", null, null)
                    } catch (e: Exception) {
                        SafeBrowsingErrorTable.logger.error(
                            "{} Couldn't delete records",
                            "[SafeBrowsingErrorDetectionTable]", e
                        )
                        e.printStackTrace()
                    }
                }
            }
            // Clears the stored pause reasons so the next report counts only pauses after this
            // send.
            pausedReasonModel.clear()
            LOG.info("Setting last execution time of {} ({})", DateUtils.dateToServerIso8601(Date(lastExecutionTime)), lastExecutionTime)
            // apply() writes asynchronously. This new time is what sendIfDue measures the next day
            // from.
            preferences
                .edit()
                .putLong(LAST_EXECUTION_TIME, lastExecutionTime)
                .apply()
        }
        return success
    }

    /**
     * Sets up the observers for the usage report.
     */
    override fun initialize() {
        // This must run before any trigger. Pipelines built here are never disposed, so calling it
        // twice doubles every subscription.
        LOG.info("Initializing Safe Browsing Usage Initializer")
        // Seeding the time with now on first run means the first trigger finds under a day elapsed
        // and sends nothing. The first report then goes out roughly a day after install.
        if (!preferences.contains(LAST_EXECUTION_TIME)) {
            // for determining the execution schedule between intervals, set initial execution
            // time to now if there's no current value
            val currentTime = systemWrapper.currentTimeMillis()
            LOG.info("Initial execution time set to {} ({})", DateUtils.dateToServerIso8601(Date(currentTime)), currentTime)
            preferences.edit().putLong(LAST_EXECUTION_TIME, currentTime).apply()
        }
        // distinctUntilChanged passes only real transitions between enabled-with-permission and
        // not, so tasks are scheduled or cancelled once per transition.
        featureEnabledSubject.switchMap { isEnabled: Boolean -> observeEnabledWithPermission(isEnabled)
            }
            .distinctUntilChanged().subscribeOn(ioScheduler).observeOn(ioScheduler).subscribe(
                { enabled: Boolean -> updateScheduledTasks(enabled) }) { throwable: Throwable? ->
                LOG.error(
                    "{} initialize, Error: {}",
                    TAG,
                    throwable
                )
            }

        // Observe for VPN disconnections / reconnections
        Observable.combineLatest(featureEnabledSubject, ensureVpnStateStream().map { it == VpnState.Running }
        ) { a, b -> a && b }
            .distinctUntilChanged().observeOn(ioScheduler).subscribeOn(ioScheduler).subscribe(
                { vpnConnected: Boolean ->
                    if (vpnConnected) {
                        // The combined value is true only while the feature is enabled and the VPN
                        // state is Running. Each transition starts or stops the VPN uptime
                        // tracking once, and a reconnect also clears the published pause reason.
                        vpnStats.onVpnStarted()

                        // Clear the paused reason
                        pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.NONE)
                    } else {
                        vpnStats.onVpnStopped()
                    }
                }) { throwable: Throwable? ->
                LOG.error(
                    "{} initialize, Error: {}",
                    TAG,
                    throwable
                )
            }

        // Observe for conflicting VPN state
        Observable.combineLatest(featureEnabledSubject,
            ensureVpnStateStream().map { it == VpnState.ConflictingAndDisconnected },
            ensureSettingStream().map(SafeBrowsingSetting::isEnabled)) { a, b, c -> a && b && c }
            .distinctUntilChanged().observeOn(ioScheduler).subscribeOn(ioScheduler).subscribe(
                { isConflicting: Boolean ->
                    if (isConflicting) {
                        // A conflict is published only while the feature is enabled, the VPN is
                        // ConflictingAndDisconnected and the setting is on. Any of the three
                        // turning false resolves it.
                        pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.CONFLICT)
                    } else {
                        pausedReasonPublisher.notifyResolve(SafeBrowsingPausedReason.CONFLICT)
                    }
                }
            ) { throwable ->
                LOG.error("{} Error observing for vpn conflict state: {}", TAG, throwable)
            }

        // Clear the paused reason when Safe Browsing is disabled
        ensureSettingStream().map(SafeBrowsingSetting::isEnabled)
            .distinctUntilChanged()
            .filter { setting -> !setting }
            .observeOn(ioScheduler).subscribeOn(ioScheduler).subscribe(
                { pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.NONE) },
                { throwable: Throwable? ->
                    LOG.error(
                        "{} initialize, Error: {}",
                        TAG,
                        throwable
                    )
                })
        // Each trigger subscribes to featureEnabledSubject and receives only its current value. If
        // onSafeBrowsingFeatureEnabled has never been called, a trigger waits for the first value.
        usageTrigger.triggerSubject
            .flatMap<Boolean> {
                // The following switchMap replaces a still-waiting combination when a new trigger
                // arrives. Whether a report goes out is decided in sendIfDue by elapsed time.
                featureEnabledSubject.first()
            }
            .switchMap { setting: Boolean -> observeSettingAndPermission(setting) }
            .observeOn(ioScheduler)
            .subscribeOn(ioScheduler)
            .subscribe(
                { latest: Pair<Boolean, Boolean> -> sendIfDue(latest) }
            ) { throwable: Throwable ->
                LOG.error(
                    "{} Error while Send SafeBrowsingUsage. {}",
                    TAG, throwable
                )
            }
        // listen for change in PCP operating mode
        monitorPcpOperatingMode()
        // Private DNS mode is watched only on Android Pie and above, where the platform offers
        // Private DNS.
        if (androidVersionUtils.isPieAndAbove) {
            featureEnabledSubject.switchMap { setting: Boolean ->
                observePrivateDnsMode(
                    setting
                )
            }
                .subscribeOn(ioScheduler)
                .observeOn(ioScheduler)
                .subscribe(
                    { mode: NetworkInfoProvider.PrivateDnsMode ->
                        LOG.info("Private DNS Mode updated: {}", mode)
                        // Strict mode publishes a STRICT_MODE pause. Any other mode resolves it,
                        // so moving away from strict clears the pause.
                        if (mode === NetworkInfoProvider.PrivateDnsMode.STRICT) {
                            // Mark Safe Browsing paused while strict private DNS is active.
                            pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.STRICT_MODE)
                        } else {
                            pausedReasonPublisher.notifyResolve(SafeBrowsingPausedReason.STRICT_MODE)
                        }
                        // Every reported mode, strict or not, is added as a session in the Private
                        // DNS session store.
                        privateDnsListener.addSession(mode)
                    }
                ) { throwable: Throwable? ->
                    LOG.error(
                        "{} Error while noting Private DNS change: ",
                        TAG,
                        throwable
                    )
                }
        }
    }

    /**
     * Send usage if the required time has elapsed
     *
     * @param latest the latest pair from observing SafeBrowsingSettings and VPN configuration
     */
    private fun sendIfDue(latest: Pair<Boolean, Boolean>) {
        // Despite its name, this value is the elapsed time in milliseconds since the stored
        // execution time, not the time itself.
        val lastExecutionTime = (systemWrapper.currentTimeMillis() -
            preferences.getLong(LAST_EXECUTION_TIME, 0))
        // 86,400,000 − 900,000 = 85,500,000 ms. The margin lets a trigger that arrives a little
        // under a full day after the last send still report.
        val ageThreshold = DAY_MILLIS - FIFTEEN_MINUTES_MILLIS
        // For example, 23h50m elapsed is 85,800,000 ms, so the report is sent. 23h40m is
        // 85,200,000 ms, so nothing is sent.
        val sendOnStartup = lastExecutionTime > ageThreshold
        // Integer division logs whole days, so anything under 24 hours shows as 0.
        LOG.info("Last execution days before: {} send: {}", lastExecutionTime / DAY_MILLIS, sendOnStartup)
        if (sendOnStartup) {
            // send the report without flush
            sendUsageReport(false)
        }
    }

    /**
     * Monitor PCP operating mode for change with each enable/disable
     */
    fun monitorPcpOperatingMode() {
        // While the feature is off, switchMap switches to never() and mode signals are ignored.
        // Each call to this method adds another subscription.
        featureEnabledSubject
            .switchMap { enabled: Boolean ->
                if (!enabled) Observable.never<Void>() else pcpOperatingModeSubject
            }
            .observeOn(ioScheduler)
            .subscribeOn(ioScheduler)
            .subscribe(
                {
                    // The signal carries no value, so the current mode is fetched from the
                    // configuration provider.
                    val newPCPOperatingMode = configurationProvider.getPCPOperatingMode()
                    // The report is sent before the cache is updated. It therefore carries the
                    // previous mode in operating_mode and encrypted_dns_enabled, describing the
                    // period that just ended.
                    if (mCachedPCPOperatingMode != newPCPOperatingMode) {
                        LOG.info("PCP operating mode changed. Report with current mode.")
                        sendUsageReport(false)
                        mCachedPCPOperatingMode = newPCPOperatingMode
                    } else {
                        LOG.info("PCP operating mode didn't change.")
                    }
                }, { throwable: Throwable ->
                    LOG.error(
                        "{} Error while Send SafeBrowsingUsage. {}",
                        TAG,
                        throwable
                    )
                }
            )
    }

    // Only signals a change. The new mode is read later on the background scheduler in
    // monitorPcpOperatingMode.
    override fun onPcpOperatingModeChanged() {
        LOG.info("PCP's operating mode updated")
        pcpOperatingModeSubject.onNext(null)
    }

    // Listeners are registered before the value is emitted, so state updates reach the subjects
    // while the feature is on. After unregistering, the subjects keep their last values.
    override fun onSafeBrowsingFeatureEnabled(enabled: Boolean) {
        // registering SafeBrowsingUsage for related changes from other sources
        if (enabled) {
            vpnPermissionListenerManager.register(this)
            vpnStateListenerManager.register(this)
            settingListenerManager.register(this)
        } else {
            vpnPermissionListenerManager.unregister(this)
            vpnStateListenerManager.unregister(this)
            settingListenerManager.unregister(this)
        }
        // This first value starts every pipeline in initialize(). Until it arrives, triggers wait
        // in featureEnabledSubject.first().
        featureEnabledSubject.onNext(enabled)
    }

    /**
     * Set the initial value of the setting
     */
    private fun ensureSettingStream(): BehaviorSubject<SafeBrowsingSetting> {
        // Seeds from the store only once. Later values come only from onUpdate.
        if (!settingSubject.hasValue()) {
            settingSubject.onNext(settingStore.get())
        }
        return settingSubject
    }

    /**
     * Lazily set the initial VPN state from [VpnStateDao]
     */
    private fun ensureVpnStateStream(): BehaviorSubject<VpnState> {
        // Seeds from the DAO only once. Later values come only from onVpnStateUpdated.
        if (!vpnStateSubject.hasValue()) {
            vpnStateSubject.onNext(vpnStateDao.getVpnState())
        }
        return vpnStateSubject
    }

    override fun onUpdate(setting: SafeBrowsingSetting) {
        LOG.info("On setting update, notify state change")
        // Feeds the setting to every pipeline that uses settingSubject, including the task
        // scheduling and conflict streams.
        settingSubject.onNext(setting)
    }

    override fun onVpnPermissionUpdated(vpnPermissionState: VpnPermissionState) {
        LOG.debug("Process VPN permission update")
        // A change here can flip the scheduling pipeline and cancel or schedule the periodic
        // tasks.
        vpnPermissionSubject.onNext(vpnPermissionState)
    }

    override fun onVpnStateUpdated(vpnState: VpnState) {
        LOG.debug("Process VPN state update")
        // Drives both the VPN uptime pipeline and the conflict pipeline in initialize().
        vpnStateSubject.onNext(vpnState)
    }

    /**
     * Debug-only API for sending the usage immediately. The send is performed asynchronously.
     */
    open fun sendImmediately() {
        // In non-debug builds this does nothing.
        if (buildConfigWrapper.isDebug) {
            // Passing true sends through the immediate path. Counters are reset and the execution
            // time is stored on success, exactly as for a scheduled send.
            Single.fromCallable { sendUsageReport(true) }
                .subscribeOn(ioScheduler)
                .observeOn(ioScheduler)
                .subscribe(
                    { success: Boolean -> if (!success) LOG.error("Failed to send SafeBrowsingUsage immediately") }
                ) { throwable: Throwable? ->
                    LOG.error(
                        "{} Error while sending SafeBrowsingUsage event : {}",
                        TAG, throwable
                    )
                }
        }
    }

    companion object {

        private const val TAG = "[SafeBrowsingUsageInitializer]"
        /**
         * The same name is used both to schedule the periodic task and to cancel it.
         */
        const val SCHEDULED_TASK = "SafeBrowsingUsageTaskExecutor.SCHEDULED_TASK"

        // The key stored in Android's default shared preferences for tracking the last time this job executed
        const val LAST_EXECUTION_TIME = "SafeBrowsingUsageTaskExecutor.SCHEDULED_TASK.LAST_EXECUTION_TIME"

        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(SafeBrowsingUsageInitializer::class.java)
        /**
         * 86,400,000 ms. It is the period of the usage task and the divisor in the elapsed-days
         * log.
         */
        const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        /**
         * 900,000 ms, subtracted from a day to form the due threshold in sendIfDue.
         */
        const val FIFTEEN_MINUTES_MILLIS = 15 * 60 * 1000L

        @JvmField
        var sInstance: SafeBrowsingUsageInitializer? = null

        /**
         * Synchronized lazy creation with the no-argument constructor, which pulls every
         * dependency from the component registries.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): SafeBrowsingUsageInitializer {
            if (sInstance == null) {
                sInstance = SafeBrowsingUsageInitializer()
            }
            return sInstance!!
        }
    }
}
