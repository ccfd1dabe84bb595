/*
 * Drives periodic collection and upload of DNS round-trip-time probe records.
 * enableRttDataCollection starts each RttTrigger and registers a persisted daily task, and
 * disableRttDataCollection stops the triggers and cancels that task. When the task fires,
 * onRunTask checks a timestamp kept in SharedPreferences. If roughly a day has passed, a
 * background thread reads every stored record from the DAO, sends them as one SecureDNSRTTProbes
 * event, saves the new timestamp, clears the table and launches a new probe. The enabled flag is
 * shared between caller threads and the cancellation thread.
 */
package com.peltara.safebrowsingcore.rtt

import android.content.Context
import android.content.SharedPreferences
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskScheduler
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.util.DateUtils
import com.peltara.androidcommons.util.Iso8601Date
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.safebrowsingcore.internal.doh.rtt.ProbeError
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeInitiator
import com.peltara.safebrowsingcore.internal.doh.rtt.trigger.NetworkChangeRTTTrigger
import com.peltara.safebrowsingcore.internal.doh.rtt.trigger.SecureDnsUrlChangeRTTTrigger
import com.peltara.safebrowsingcore.rtt.trigger.RttTrigger
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import kotlin.concurrent.thread
import kotlin.jvm.Volatile
import metrics.DomainResolutionTime
import metrics.SafeBrowsingErrorType
import metrics.SafeBrowsingRTT
import metrics.SecureDNSRTTProbes
import java.util.Date

/**
 * Initializer for Safe Browsing RTT collection process.
 * This class ensures that RTT probes are triggered by various {@link RttTrigger} instances.
 * In addition, this class is responsible for scheduling the daily assembling of RTT data points and sending
 * them as a SecureDNSRTTProbes Metron event.
 */
internal class SafeBrowsingRTTInitializer(
    private val rttTriggers: Set<RttTrigger>,
    private val taskSchedulerAccessor: TaskSchedulerAccessor,
    private val taskInfoBuildWrapper: TaskInfoBuildWrapper,
    private val sharedPreferences: SharedPreferences,
    private val systemWrapper: SystemWrapper,
    private val safeBrowsingRTTDataAdapter: SafeBrowsingRTTDataAdapter,
    private val metronEventSender: MetronEventSender,
    private val rttProbeInitiator: RTTProbeInitiator,
) : TaskExecutor {

    /**
     * Wires the defaults from the Components registry, including network-change and
     * secure-DNS-URL-change triggers; being private, it is reached through the companion holder.
     */
    private constructor() : this(
        hashSetOf<RttTrigger>(NetworkChangeRTTTrigger(), SecureDnsUrlChangeRTTTrigger()),
        Components.from(AcronComponent::class.java).taskSchedulerAccessor(),
        TaskInfoBuildWrapper(),
        PreferenceManager.getDefaultSharedPreferences(Components.from(AndroidComponent::class.java).context()),
        Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
        SafeBrowsingRTTDataAdapter(),
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        RTTProbeInitiator(),
    )

    /**
     * Enable and disable calls write this flag and the thread started by unSchedule reads it, so
     * it is volatile to make the latest value visible there.
     */
    @Volatile
    internal var enabled = false

    private val logger: Logger = LoggerFactory.getLogger(SafeBrowsingRTTInitializer::class.java)

    /**
     * Only a creation that finds no stored key seeds it, so later instances keep the stored time
     * and a restart does not push the next upload back.
     */
    init {
        // Set a start time to avoid same day execution
        if (!sharedPreferences.contains(LAST_EXECUTION_TIME)) {
            saveLastExecutionTime(systemWrapper.currentTimeMillis())
        }
    }

    /**
     * Triggers are stopped only on an enabled-to-disabled change, so repeated calls don't stop
     * them twice; cancellation is still requested on every call.
     */
    fun disableRttDataCollection() {
        if (enabled) {
            rttTriggers.forEach { i -> i.stop() }
        }

        enabled = false

        // unschedule for assembling rtt data points and sending them
        unSchedule()
    }

    /**
     * Triggers are started only on a disabled-to-enabled change; schedule() runs on every call and
     * itself skips registering a task that is already pending.
     */
    fun enableRttDataCollection() {
        if (!enabled) {
            rttTriggers.forEach { i -> i.start() }
        }

        enabled = true

        // schedule for assembling rtt data points and sending them
        schedule()
    }

    /**
     * The scheduler calls this roughly once per RECURRING_INTERVAL; it only decides whether to
     * send, and the send runs on its own thread.
     */
    override fun onRunTask(params: ExecutionParams): ExecutionResult {
        logger.debug("onRunTask.")
        val currentTimeMillis = systemWrapper.currentTimeMillis()
        // one day minus a 15 minute tolerance
        val oneDay = RECURRING_INTERVAL - 15 * 60 * 1000L
        // A missing key reads as 0, so the interval becomes the full epoch time and forces a send.
        // Example: oneDay is 86400000 - 900000 = 85500000 ms; a run 85800000 ms (23 h 50 min)
        // after the last send qualifies, and one at 84600000 ms (23 h 30 min) is skipped.
        val interval = currentTimeMillis - sharedPreferences.getLong(LAST_EXECUTION_TIME, 0)
        logger.debug("Time since last RTT execution: $interval ms")

        if (interval > oneDay) {
            sendSafeBrowsingRTTEvent()
        }

        // Success is returned whether or not a send was started, since the upload's outcome is
        // only known later on the background thread.
        return ExecutionResult.RESULT_SUCCESS
    }

    override fun onTaskConditionChanged(params: ExecutionParams): ExecutionResult {
        return ExecutionResult.RESULT_SUCCESS
    }

    internal fun schedule() {
        val scheduler : TaskScheduler = taskSchedulerAccessor.get()

        // The SCHEDULED_TASK tag is what unSchedule cancels by, and the factory class lets the
        // scheduler obtain this executor; the task persists and repeats every 24 hours.
        val builder: TaskInfo.Builder = TaskInfo.Builder(
            SCHEDULED_TASK,
            SafeBrowsingRTTSchedulerFactory::class.java
        )
            .setPersisted(true)
            .setPeriodic(RECURRING_INTERVAL)

        val info: TaskInfo = taskInfoBuildWrapper.build(builder)

        // Don't reschedule task if one exists
        if (!scheduler.isPendingTask(info)) {
            scheduler.schedule(info)
        }

        logger.debug("SafeBrowsingRTT data submission TaskInfo has been successfully scheduled: $info")
    }

    /**
     * Stores the time that onRunTask measures from; apply() updates the in-memory value at once
     * and writes to disk asynchronously.
     */
    private fun saveLastExecutionTime(time: Long) {
        logger.debug("Saving last RTT execution time. Last execution time: ${DateUtils.dateToServerIso8601(Date(time))}")
        sharedPreferences.edit().putLong(LAST_EXECUTION_TIME, time).apply()
    }

    // Collects the stored RTT data points on a background thread and sends them
    internal fun sendSafeBrowsingRTTEvent() {
        // Each call starts a new thread for the database reads, the send and the cleanup, keeping
        // that work off the calling thread.
        thread {
            val safeBrowsingRTTProbesBuilder: SecureDNSRTTProbes.Builder = SecureDNSRTTProbes.Builder()
            safeBrowsingRTTProbesBuilder.timestamp_begin(Iso8601Date(systemWrapper.currentTimeMillis()).toString())
            val rttProbes =
                safeBrowsingRTTDataAdapter.rttDao.getAll()
                    .map {
                        val safeBrowsingRTTBuilder: SafeBrowsingRTT.Builder = SafeBrowsingRTT.Builder()

                        // Each stored record becomes one SafeBrowsingRTT with its probe results
                        // nested as DomainResolutionTime entries. connected_to_vpn is true if the
                        // transport is VPN or the stored flag is 1, so a WIFI record with flag 1
                        // is reported as WiFi yet connected to VPN.
                        safeBrowsingRTTBuilder
                            .client_country(it.country)
                            .client_ip_description(it.clientIpDescription)
                            .dns_resolver_region(it.dnsResolverRegion)
                            .network_name(it.networkName)
                            .network_type(
                                when (it.networkType) {
                                    // Other transport values, such as Ethernet, fall through to
                                    // UNKNOWN.
                                    NetworkCapabilities.TRANSPORT_VPN -> {
                                        SafeBrowsingRTT.SafeBrowsingNetworkType.SB_RTT_NETWORK_TYPE_VPN
                                    }
                                    NetworkCapabilities.TRANSPORT_WIFI -> {
                                        SafeBrowsingRTT.SafeBrowsingNetworkType.SB_RTT_NETWORK_TYPE_WIFI
                                    }
                                    NetworkCapabilities.TRANSPORT_CELLULAR -> {
                                        SafeBrowsingRTT.SafeBrowsingNetworkType.SB_RTT_NETWORK_TYPE_CELLULAR
                                    }
                                    else -> {
                                        SafeBrowsingRTT.SafeBrowsingNetworkType.SB_RTT_NETWORK_TYPE_UNKNOWN
                                    }
                                }
                            )
                            .timestamp_begin(it.probeStartDateTime)
                            .timestamp_end(it.probeEndDateTime)
                            .domain_resolutions(
                                it.probeDataList
                                    .map {
                                        val domainResolutionTimeBuilder: DomainResolutionTime.Builder =
                                            DomainResolutionTime.Builder()
                                        domainResolutionTimeBuilder
                                            .connection_time(it.connectionTime)
                                            .dns_rtt(it.duration)
                                            .domain_name(it.domainName)
                                            .protocol_name(it.protocol)
                                            .tls_version(it.tlsVersion)
                                            .error_code(
                                                when (it.error) {
                                                    // Only the two DoH failure kinds are reported as
                                                    // errors; every other ProbeError value is sent as
                                                    // SB_ERROR_NONE.
                                                    ProbeError.DOH_UNREACHABLE -> {
                                                        SafeBrowsingErrorType.SB_ERROR_DOH_UNREACHABLE
                                                    }
                                                    ProbeError.DOH_TXN_ERROR -> {
                                                        SafeBrowsingErrorType.SB_ERROR_DOH_TXN_FAILURE
                                                    }
                                                    else -> {
                                                        SafeBrowsingErrorType.SB_ERROR_NONE
                                                    }
                                                })
                                        domainResolutionTimeBuilder.build()
                                    }
                            )
                            .connected_to_vpn(
                                it.networkType == NetworkCapabilities.TRANSPORT_VPN ||
                                        it.connectedToVpn == 1
                            )
                        safeBrowsingRTTBuilder.build()
                    }

            // The event's begin time was taken before the records were read, and its end time is
            // taken after all of them are converted.
            val safeBrowsingRTTProbes = safeBrowsingRTTProbesBuilder
                .rtt_probes(rttProbes)
                .timestamp_end(Iso8601Date(systemWrapper.currentTimeMillis()).toString())
                .build()

            logger.debug("Sending safeBrowsingRTTProbes to MetronEventSender. $safeBrowsingRTTProbes")
            // Sending comes before saving the timestamp and clearing the table, so an exception
            // thrown here leaves the records and the old timestamp for the next run.
            metronEventSender.send(safeBrowsingRTTProbes)

            saveLastExecutionTime(systemWrapper.currentTimeMillis())

            // Clearing keeps already sent records out of the next event.
            safeBrowsingRTTDataAdapter.rttDao.deleteAll()

            rttProbeInitiator.launchProbe()
        }
    }

    internal fun unSchedule() {
        // Cancellation runs on its own thread. A disable quickly followed by an enable can
        // therefore see schedule() skip the still-pending task and then have it cancelled here,
        // and the enabled check below restores it.
        thread {
            val scheduler : TaskScheduler = taskSchedulerAccessor.get()

            val unScheduledTaskResult: Boolean = scheduler.safelyCancelPending(SCHEDULED_TASK)

            if (unScheduledTaskResult) {
                logger.debug("SafeBrowsingRTT data submission TaskInfo has been successfully unscheduled.")
            }

            // Collection may have been enabled again while this thread was pending.
            if (enabled) {
                schedule()
            }
        }
    }

    /**
     * The holder receives the private no-arg constructor, and its getInstance() is what the task
     * factory returns.
     */
    companion object : SingletonHolderWithoutArgs<SafeBrowsingRTTInitializer>(::SafeBrowsingRTTInitializer) {
        /**
         * 24 * 60 * 60 * 1000 = 86400000 ms; this serves as the task period, and minus 15 minutes
         * as the send threshold.
         */
        const val RECURRING_INTERVAL: Long = 86400000L

        /**
         * The SharedPreferences key for the last send time, or for the first creation time before
         * any send.
         */
        internal const val LAST_EXECUTION_TIME: String = "SafeBrowsingRTTTaskExecutor.SCHEDULED_TASK.LAST_EXECUTION_TIME"

        /**
         * The TaskInfo built in schedule() and the cancel in unSchedule() share this tag, so both
         * address the same task.
         */
        const val SCHEDULED_TASK = "SafeBrowsingRTTTaskExecutor.SCHEDULED_TASK"

    }

    /**
     * The TaskInfo names this class; it returns getInstance() from the companion holder rather
     * than building a new executor.
     */
    class SafeBrowsingRTTSchedulerFactory : TaskExecutorFactory {
        override fun createTaskExecutor(applicationContext: Context): TaskExecutor? {
            return getInstance()
        }
    }
}
