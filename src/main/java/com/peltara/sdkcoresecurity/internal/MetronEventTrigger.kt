/*
 * Schedules a threat poll after the server accepts a detection event. A 200, 201 or 202 response
 * whose event name matches a detection-event sender config is handed to the Debouncer with this
 * object as its callback. The callback entry point, execute, submits a ThreadPollRunnable to a
 * single-thread executor, so polls run one at a time off the caller's thread.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.androidcommons.util.DebounceCallback
import com.peltara.androidcommons.util.Debouncer
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronRestEvent
import com.peltara.metronclient.MetronRestEventListener
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.metronclient.MetronSenderConfigProvider
import com.peltara.shaded.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class MetronEventTrigger(
    private val senderConfigProvider: MetronSenderConfigProvider,
    private val executor: ExecutorService,
    private val eventDebouncer: Debouncer
) : MetronRestEventListener, DebounceCallback {

    constructor() : this(
        senderConfigProvider = Components.from(MetronSenderComponent::class.java).metronSenderConfigProvider(),
        executor = Executors.newSingleThreadExecutor(NamedThreadFactory(threadName)),
        eventDebouncer = Debouncer(debounceIntervalMs)
    )

    override fun setMetronEventSender(metronEventSender: MetronEventSender) {}

    override fun onRequestAttempt(eventName: String) {}

    override fun onRestEvent(event: MetronRestEvent) {
        // Other status codes, including 204 and every error code, are ignored.
        when (event.response.httpStatusCode) {
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_CREATED,
            HttpURLConnection.HTTP_ACCEPTED -> {
                // A successfully sent detection event triggers a debounced threat poll
                senderConfigProvider.map.entries.forEach {
                    // The test is whether the config key's simple class name contains the event
                    // name, ignoring case, so the name "threat" matches a key class "ThreatEvent".
                    // Each matching entry calls debounce again.
                    if (it.key.simpleName.contains(other = event.request.eventName, ignoreCase = true)
                        && it.value.get().isDetectionEvent
                    ) {
                        logger.debug("Event published successfully. Scheduling immediate polling in 2 minutes.")
                        eventDebouncer.debounce(this)
                    }
                }
            }
        }
    }

    override fun execute() {
        executor.submit(ThreadPollRunnable())
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MetronEventTrigger::class.java)
        private val threadName = MetronEventTrigger::class.simpleName
        /**
         * Two minutes, the same as ThreadPollRunnable's minimum gap between polls.
         */
        private val debounceIntervalMs = TimeUnit.MINUTES.toMillis(2)
    }
}
