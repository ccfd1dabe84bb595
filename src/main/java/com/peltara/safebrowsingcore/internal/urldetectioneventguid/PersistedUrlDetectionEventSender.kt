/*
 * Runs as a scheduled task that looks at every stored URL detection event, publishes the ones with
 * repeated detections whose guid has expired, and deletes the expired ones from the store.
 * onRunTask reads the last execution time from shared preferences and compares it with a
 * threshold. When a run is due, it launches sendPendingEvents on a coroutine scope built from the
 * injected dispatcher, and that coroutine then records the new execution time. The nested factory
 * gives the scheduler the shared singleton, so every run uses the same scope and preferences.
 */
package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.util.DateUtils
import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.BuildConfigWrapper
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.DetectionEventStore
import com.peltara.safebrowsingcore.NetworkStatistics
import com.peltara.safebrowsingcore.internal.SafeBrowsingMetronEventPublisher
import com.peltara.safebrowsingcore.internal.UrlCategorizerImpl
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PersistedUrlDetectionEventSender constructor(
    private val safeBrowsingMetronEventPublisher: SafeBrowsingMetronEventPublisher = SafeBrowsingMetronEventPublisher(),
    private val urlDetectionEventManager: DetectionEventStore = NetworkStatistics.getInstance(),
    private val safeBrowsingManager: UrlCategorizerImpl = UrlCategorizerImpl.getInstance(),
    val systemWrapper: SystemWrapper = Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
    val taskSchedulerAccessor: TaskSchedulerAccessor = Components.from(AcronComponent::class.java).taskSchedulerAccessor(),
    val taskInfoBuildWrapper: TaskInfoBuildWrapper = TaskInfoBuildWrapper(),
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
        Components.from(
            AndroidComponent::class.java
        ).context()
    ),
    val threadUtils: ThreadUtils = ThreadUtils(),
    buildConfigWrapper: BuildConfigWrapper = Components.from(
        AndroidCommonsComponent::class.java
    ).buildConfigWrapper(),
) : TaskExecutor {
    /**
     * Singleton holder for [PersistedUrlDetectionEventSender]
     */
    companion object : SingletonHolderWithoutArgs<PersistedUrlDetectionEventSender>({ PersistedUrlDetectionEventSender() }) {
        // Preference key for the time of the last completed send; while it is absent it reads as
        // 0.
        private const val SENDER_TASK_LAST_EXECUTION_TIME_KEY =
            "PersistedUrlDetectionEventSender.SCHEDULED_TASK.LAST_EXECUTION_TIME"
        // Minimum gap in milliseconds between two sends; it is compared with currentTimeMillis
        // minus the stored time.
        private const val TASK_EXECUTION_THRESHOLD_TIME = 42300000L
    }

    /**
     * [TaskExecutorFactory] that is responsible for providing the [PersistedUrlDetectionEventSender]
     */
    class PendingUrlDetectionEventSchedulerFactory : TaskExecutorFactory {
        /**
         * Returns the singleton rather than a new object, so the coroutine scope created by an
         * earlier run is reused.
         */
        override fun createTaskExecutor(applicationContext: Context): TaskExecutor {
            return PersistedUrlDetectionEventSender.getInstance()
        }
    }

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Publishes events with repeated detections whose EventGuid has expired, or all of them when [isBlocked] is set,
     * and then updates the expired events in the store
     */
    internal fun sendPendingEvents(isBlocked: Boolean) {
        // Every stored event is examined on each call; publishing and deleting are decided
        // separately for each event.
        val events = urlDetectionEventManager.getAll()
        val eventsToBeCleared = ArrayList<UrlDetectionEvent>()
        events.forEach { event ->
            // Send event if URL has repeated detections and EventGuid has expired or isBlocked is set
            val hasRepeatedUrlDetections = event.categorizedUrl != null && event.detectionCount > 1
            val eventGuidExpired = urlDetectionEventManager.isExpired(event)

            if (hasRepeatedUrlDetections && (eventGuidExpired || isBlocked)) {
                logger.debug("Time to send event $event")
                safeBrowsingMetronEventPublisher.publishEvent(
                    event.categorizedUrl,
                    event.categorizedUrl?.userAgent,
                    event.detectionCount
                )
            }

            // Expired events are collected to be updated in the store
            if (eventGuidExpired) {
                eventsToBeCleared.add(event)
            }
        }
        // Update the expired events in the store
        if (eventsToBeCleared.size > 0) {
            // Deletion happens once, after the loop, so publishing never runs against a store that
            // is being changed part way through.
            urlDetectionEventManager.deleteEvents(eventsToBeCleared)
        }
        logger.debug("Exit from PERSISTED_URL_DETECTION_EVENT_SENDER")
    }

    override fun onRunTask(params: ExecutionParams): ExecutionResult {
        logger.debug("URL_DETECTION_EVENT_GUID_SCHEDULER_TASK execution")
        // With no stored value the default 0 makes the first run due.
        val lastExecutionTime = preferences.getLong(
            SENDER_TASK_LAST_EXECUTION_TIME_KEY,
            0
        )
        // Example: stored 1,000,000 and now 43,400,000 give a gap of 42,400,000, which is above
        // 42,300,000, so the run is due. A gap of exactly 42,300,000 is not.
        val isSufficientTimePassed =
            systemWrapper.currentTimeMillis() - lastExecutionTime > TASK_EXECUTION_THRESHOLD_TIME

        logger.debug("isSufficientTimePassed: $isSufficientTimePassed")

        if (isSufficientTimePassed) {
            // The scope is created on the first due run. Setting isScopeCancelled forces a fresh one.
            if (!::coroutineScope.isInitialized || isScopeCancelled) {
                // Checking isInitialized avoids reading the lateinit property before it is
                // assigned, which would throw.
                coroutineScope = CoroutineScope(coroutineDispatcher)
            }

            // launch returns at once, so onRunTask reports success before sending finishes and
            // regardless of its outcome.
            coroutineScope.launch {
                sendPendingEvents(false)
                // The time is read again after sending, so the next threshold counts from when
                // this send completed, not from when the task started.
                saveLastExecutionTime(systemWrapper.currentTimeMillis())
            }
        }

        return ExecutionResult.RESULT_SUCCESS
    }

    /**
     * Only onRunTask reads this flag, and it is not reset here. While it stays true, every due run
     * builds a new scope.
     */
    @VisibleForTesting
    var isScopeCancelled: Boolean = false

    @VisibleForTesting
    lateinit var coroutineScope: CoroutineScope

    @VisibleForTesting
    fun saveLastExecutionTime(currentTime: Long) {
        logger.debug("Last Execution Time = ${DateUtils.dateToServerIso8601(Date(currentTime))}")
        // apply commits the value to memory at once and writes it to disk in the background.
        preferences.edit()
            .putLong(
                SENDER_TASK_LAST_EXECUTION_TIME_KEY,
                currentTime
            ).apply()
    }

    /**
     * Changes in task conditions are ignored and always reported as success.
     */
    override fun onTaskConditionChanged(params: ExecutionParams): ExecutionResult {
        // no-op
        return ExecutionResult.RESULT_SUCCESS
    }
}
