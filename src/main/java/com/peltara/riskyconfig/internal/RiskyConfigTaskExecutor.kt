/*
 * Collects the device's security settings and VPN state, reports them as one RiskyConfig event,
 * and can run that work as a background task. scheduleImmediateTask queues a task that carries the
 * local-detection flag in its extras. When the scheduler later calls onRunTask, the flag is read
 * back and passed to sendRiskyConfig. sendRiskyConfig may update five local config threats through
 * LocalConfigThreatDetector. It records any VPN state change in VpnStatePrefs before reading the
 * pause data, then sends the event and notifies the listener only when the send succeeds.
 */
package com.peltara.riskyconfig.internal

import android.content.Context
import android.net.NetworkCapabilities
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper
import com.peltara.acron.scheduler.task.TaskExtra
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.androidcommons.util.Iso8601Date
import com.peltara.androidcommons.util.NetworkCapabilitiesUtils
import com.peltara.bluffdale.enums.SettingState
import com.peltara.bluffdale.messages.types.AndroidPackage
import com.peltara.bluffdale.messages.types.RiskyConfig
import com.peltara.bluffdale.messages.types.RiskyConfigAndroid
import com.peltara.bluffdale.messages.types.RiskyNetworkConfig
import com.peltara.change.events.threat.Classification
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.riskyconfig.RiskyConfigParams
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatData
import com.peltara.threatcore.ThreatCoreComponent
import com.peltara.threatcore.ThreatDataStoreFactory
import com.peltara.threatcore.ThreatLoader
import com.peltara.threatcore.localdetection.LocalDetectionPreconditions
import metrics.SafeBrowsingPausedReason
import java.util.concurrent.TimeUnit

/**
 * Extras key shared by scheduleImmediateTask, which writes the flag, and onRunTask, which reads
 * it. Both must use this same string.
 */
private const val FIELD_EXTRA_ENABLE_LOCAL_DETECTION = "enable_local_detection"

internal class RiskyConfigTaskExecutor(
    private val metronEventSender: MetronEventSender,
    private val statusProvider: DeviceSecurityChecker,
    private val listenerProvider: ListenerHolder,
    @JvmField val schedulerProvider: TaskSchedulerAccessor,
    @JvmField val taskInfoFactory: TaskInfoBuildWrapper,
    private val threatDetector: LocalConfigThreatDetector,
    private val localDetectionPreconditions: LocalDetectionPreconditions,
    @JvmField val vpnStateTracker: VpnStateTracker,
    private val networkCapabilitiesUtils: NetworkCapabilitiesUtils,
    private val pauseTracker: VpnStatePrefs
) : TaskExecutor {

    /**
     * Wires each dependency from the component registry or a new instance. The detector gets the
     * listener of its own new ListenerHolder, a different instance from the ListenerHolder kept as
     * listenerProvider.
     */
    constructor(context: Context) : this(
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        DeviceSecurityChecker(context),
        ListenerHolder(),
        Components.from(AcronComponent::class.java).taskSchedulerAccessor(),
        TaskInfoBuildWrapper(),
        LocalConfigThreatDetector(
            ThreatLoader(context),
            ThreatDataStoreFactory(context).threatDataStore,
            ListenerHolder().listener
        ),
        Components.from(ThreatCoreComponent::class.java).localDetectionPreconditions(),
        VpnStateTracker(),
        NetworkCapabilitiesUtils(context),
        VpnStatePrefs()
    )

    /**
     * Public logger, used for the precondition debug line in sendRiskyConfig.
     */
    @JvmField val logger = LoggerFactory.getLogger(RiskyConfigTaskExecutor::class.java)

    /**
     * A null capabilities result compares as not equal to true, so having no active network yields
     * STATE_DISABLED just like a non-VPN network.
     */
    fun currentVpnState(): SettingState = when {
        // getActiveNetworkCapabilities may return null
        networkCapabilitiesUtils.getActiveNetworkCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> SettingState.STATE_ENABLED
        else -> SettingState.STATE_DISABLED
    }

    /** build a RiskyConfig object and send it out in METRON event */
    fun sendRiskyConfig(enableLocalDetection: Boolean) {
        // The status is built once, and every later check calls methods on this one object.
        val status = statusProvider.buildStatus()

        // convert package strings to AndroidPackage objects
        val list = status.adminPackages().map {
            AndroidPackage
                .Builder()
                .name(it)
                .build()
        }.toMutableList()

        // sort packages by name
        list.sortWith(Comparator { p1, p2 -> p1.name.compareTo(p2.name) })

        // arePreconditionsMet is evaluated here for the log and again in the check below, so it
        // runs twice per call.
        logger.debug("enableLocalDetection: $enableLocalDetection, preconditions met: ${localDetectionPreconditions.arePreconditionsMet()}")

        // Local threat tracking runs only when the task flag is set and the preconditions pass.
        // The event below is built and sent in either case.
        if (enableLocalDetection && localDetectionPreconditions.arePreconditionsMet()) {
            // Active config threats are loaded once and the same list goes to all five updates. A
            // record added by one call is therefore not in the list the next call sees, but each
            // call uses a different classification, so none depends on another.
            val activeThreats = threatDetector.threatLoader.getActiveThreatsOfType(IThreatData.DBThreatCategory.CONFIG)
            // For encryption and screen lock the threat is ACTIVE when the setting is off; for the
            // other three it is ACTIVE when the setting is on. For example, a disabled screen lock
            // makes NO_DEVICE_LOCK ACTIVE, and an enabled one resolves it.
            threatDetector.updateThreatState(Classification.UNENCRYPTED,
                if (!status.isDeviceEncryptionEnabled()) LocalConfigThreatDetector.ThreatState.ACTIVE else LocalConfigThreatDetector.ThreatState.RESOLVED,
                activeThreats)
            threatDetector.updateThreatState(Classification.UNKNOWN_SOURCES_ENABLED,
                if (status.canInstallNonMarketApps()) LocalConfigThreatDetector.ThreatState.ACTIVE else LocalConfigThreatDetector.ThreatState.RESOLVED,
                activeThreats)
            threatDetector.updateThreatState(Classification.DEVELOPER_MODE_ENABLED,
                if (status.areDeveloperSettingsEnabled()) LocalConfigThreatDetector.ThreatState.ACTIVE else LocalConfigThreatDetector.ThreatState.RESOLVED,
                activeThreats)
            threatDetector.updateThreatState(Classification.USB_DEBUGGING_ENABLED,
                if (status.isUsbDebuggingEnabled()) LocalConfigThreatDetector.ThreatState.ACTIVE else LocalConfigThreatDetector.ThreatState.RESOLVED,
                activeThreats)
            threatDetector.updateThreatState(Classification.NO_DEVICE_LOCK,
                if (!status.isScreenLockEnabled()) LocalConfigThreatDetector.ThreatState.ACTIVE else LocalConfigThreatDetector.ThreatState.RESOLVED,
                activeThreats)
        }

        // Each field reports the raw setting: true maps to STATE_ENABLED and false to
        // STATE_DISABLED, whatever the risk direction. Encryption on is therefore STATE_ENABLED
        // even though it is the safe state.
        val riskyConfigAndroid = RiskyConfigAndroid.Builder().apply {
            packages_with_admin(list)
            lock_screen(if (status.isScreenLockEnabled()) SettingState.STATE_ENABLED else SettingState.STATE_DISABLED)
            usb_debugging(if (status.isUsbDebuggingEnabled()) SettingState.STATE_ENABLED else SettingState.STATE_DISABLED)
            install_non_market_apps(if (status.canInstallNonMarketApps()) SettingState.STATE_ENABLED else SettingState.STATE_DISABLED)
            encryption(if (status.isDeviceEncryptionEnabled()) SettingState.STATE_ENABLED else SettingState.STATE_DISABLED)
            developer_mode(if (status.areDeveloperSettingsEnabled()) SettingState.STATE_ENABLED else SettingState.STATE_DISABLED)
        }

        // report VPN state and accumulated time since being in a paused state
        val riskyNetworkConfig = RiskyNetworkConfig.Builder()
        val currentVpnState = currentVpnState()
        // The current state is saved before the pause duration and the change time are read below.
        // A state that differs from the stored one (STATE_DISABLED when none is stored) is a change,
        // whose time is recorded first, as RiskyConfigObserver.onResolve does.
        if (pauseTracker.preferences.getString("current_external_vpn_state", SettingState.STATE_DISABLED.toString()) != currentVpnState.toString()) {
            pauseTracker.markVpnStateChanged()
        }
        pauseTracker.saveVpnState(currentVpnState)
        val pauseDurationSeconds = vpnStateTracker.pauseDurationProvider
            .getPauseDuration(SafeBrowsingPausedReason.SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_VPN_RUNNING)
            .toInt()
        // Falls back to 0 when no change time is stored, and that 0 is passed to Iso8601Date
        // unchanged.
        val lastVpnStateChangeTimestamp = pauseTracker.preferences.getLong("external_vpn_state_changed_time", 0L)
        riskyNetworkConfig.external_vpn_state(currentVpnState)
        riskyNetworkConfig.external_vpn_state_changed_time(Iso8601Date(lastVpnStateChangeTimestamp).toString())
        // The pause duration sent is the value for the another-VPN-running reason, narrowed to Int
        // by toInt above.
        riskyNetworkConfig.pcp_pause_duration_seconds(pauseDurationSeconds)


        val config = RiskyConfig.Builder()
            .risky_config_android(riskyConfigAndroid.build())
            .risky_network_config(riskyNetworkConfig.build())
            .build()


        // The listener receives the status only when send returns true. A failed send skips the
        // notification, but any threat updates above have already been made.
        if (metronEventSender.send(config)) {
           listenerProvider.listener.onNotify(status)
        }
    }

    /** schedule a short-latency task to be run ASAP */
    fun scheduleImmediateTask(config: RiskyConfigParams) {
        // The 10 to 15 second latency window asks the scheduler to run the task soon. The extras
        // carry the flag that onRunTask later reads.
        val taskInfo = taskInfoFactory.build(
            TaskInfo.Builder("RiskyConfig.IMMEDIATE_TASK", RiskyConfigStarterFactory::class.java)
                .setMinLatency(minLatencyMillis)
                .setMaxLatency(maxLatencyMillis)
                .setExtras(TaskExtra().apply {
                    putBoolean(FIELD_EXTRA_ENABLE_LOCAL_DETECTION, config.enableLocalDetection)
                })
        )

        schedulerProvider.get().schedule(taskInfo)
    }

    /** called by ACRON task infra when our task runs in the background */
    override fun onRunTask(executionParams: ExecutionParams): ExecutionResult {
        // A task whose extras lack the key runs with local detection off, because the default is
        // false.
        sendRiskyConfig(
            executionParams.extras.getBoolean(FIELD_EXTRA_ENABLE_LOCAL_DETECTION, false)
        )
        // RESULT_SUCCESS is returned whatever sendRiskyConfig did, including when the send
        // returned false.
        return ExecutionResult.RESULT_SUCCESS
    }

    override fun onTaskConditionChanged(executionParams: ExecutionParams): ExecutionResult? =
        null

    /**
     * Latency bounds in milliseconds: 10 seconds gives 10000 and 15 seconds gives 15000.
     */
    companion object {
        /** our job is run with a short latency */
        val minLatencyMillis = TimeUnit.SECONDS.toMillis(10)
        val maxLatencyMillis = TimeUnit.SECONDS.toMillis(15)
    }
}
