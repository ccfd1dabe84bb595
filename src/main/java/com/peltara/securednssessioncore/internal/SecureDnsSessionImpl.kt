/*
 * Serves secure DNS session data from an in-memory cache shared with SessionManager, falling back
 * to the persisted store and then to a network request when the cached entry is missing or
 * expired. Cache reads and invalidation lock on the SessionManager instance, while listener
 * registration and notification lock on the companion object. A refresh runs on a single-thread
 * executor and tells every registered listener about the new session or the failure reason. It
 * then schedules the next background refresh through SessionManager.scheduleRefresh, picking the
 * delay from the session's expiry time.
 */
package com.peltara.securednssessioncore.internal

import android.content.Context
import androidx.annotation.WorkerThread

import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.securednssessioncore.NormalizedSessionInfo
import com.peltara.securednssessioncore.SecureDnsSession
import com.peltara.securednssessioncore.SecureDnsSessionRefreshListener
import com.peltara.securednssessioncore.SessionException
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.concurrent.thread

/**
 * The Secure Dns Session interface provides a way to get data that is used to make Secure Dns requests.
 */
@WorkerThread
internal class SecureDnsSessionImpl(private val sessionManager: SessionManager) : SecureDnsSession {
    /**
     * Default constructor
     */
    constructor() : this(
        SessionManager(
            Components.from(AndroidComponent::class.java).context()
                .getSharedPreferences("SafeBrowsing", Context.MODE_PRIVATE)
        )
    )

    /**
     * Listeners live in the companion, so they are shared by every instance of this class rather
     * than held per session.
     */
    companion object {
        @JvmStatic
        private val LOG: Logger = LoggerFactory.getLogger(SecureDnsSession::class.java)

        // A LinkedHashSet notifies in registration order and ignores a listener that is registered
        // twice.
        @JvmStatic
        @Volatile
        private var refreshListeners = LinkedHashSet<SecureDnsSessionRefreshListener>()

        // Runs on the executor thread submitted by refreshSession. On success, listeners get
        // onRefreshComplete and the next refresh is scheduled from the new expiry. On
        // SessionException, listeners get onRefreshError and a retry is scheduled with a 10 to 15
        // second window.
        private fun performRefresh(secureDnsSession: SecureDnsSessionImpl) {
            try {
                // requestNewSession also writes the session to the store and the cache, so
                // scheduleSessionRefresh below reads the new expiry.
                val sessionInfo = secureDnsSession.sessionManager.requestNewSession()
                val normalizedSessionInfo = NormalizedSessionInfo(
                    sessionInfo.dohAddress ?: "",
                    sessionInfo.safeBrowsingAddress ?: "",
                    sessionInfo.sessionId ?: ""
                )
                // Listeners are called while holding the shared companion lock. Register and unregister
                // calls from other threads wait until notification ends.
                synchronized(Companion) {
                    if (refreshListeners.isEmpty()) {
                        LOG.warn("[SecureDnsSession] Session refresh was successful but no callbacks are registered")
                    } else {
                        for (refreshListener in refreshListeners) {
                            refreshListener.onRefreshComplete(normalizedSessionInfo)
                        }
                    }
                }
                // A listener that throws anything other than SessionException stops the remaining
                // notifications and skips this reschedule.
                secureDnsSession.scheduleSessionRefresh()
            } catch (localSessionException: SessionException) {
                LOG.error("[SecureDnsSession] Session refresh failed", localSessionException)
                synchronized(Companion) {
                    if (refreshListeners.isEmpty()) {
                        LOG.warn("[SecureDnsSession] Session refresh failed but no callbacks are registered")
                    } else {
                        for (refreshListener in refreshListeners) {
                            refreshListener.onRefreshError(localSessionException.sessionFailureReason)
                        }
                    }
                }
                // minRefreshLatency is 10,000 ms and shortRefreshMaxLatency is 15,000 ms; the max
                // only takes effect where SessionManager applies it.
                secureDnsSession.sessionManager.scheduleRefresh(
                    SessionManager.minRefreshLatency, SessionManager.shortRefreshMaxLatency
                )
            }
        }
    }

    /**
     * Replaced in refreshSession once the previous executor has terminated; each refreshSession
     * call shuts it down right after submitting.
     */
    private var executorService: ExecutorService? = null

    /**
     * To invalidate a session
     */
    override fun invalidate() {
        // Clears the REST client's stored token, the in-memory session and the persisted entry
        // under the same monitor the getters and requestNewSession use, so none of them runs
        // halfway through this.
        synchronized(sessionManager) {
            sessionManager.lookoutRestClientFactory.restClient.clearTokenStoreUsingServiceName("pcp_dns_session")
            sessionManager.cachedSessionInfo = SessionInfo()
            sessionManager.sessionInfoStore.secureSharedPreferences.remove("sessionInfoKey")
        }
    }

    /**
     * Best effort function that returns the current cached
     * S@S session info object. Null is returned if the cached
     * session has expired or no session is cached.
     *
     * @return the @NormalizedSessionInfo if an unexpired session is
     * found Null if no session is found or the session has expired.
     */
    override fun getCachedSecureDnsSessionInfo(): NormalizedSessionInfo? {
        // Assigned only inside the lock; the normalized copy is built after the lock is released.
        var cachedSession: SessionInfo? = null
        synchronized(sessionManager) {
            // An empty or missing sessionId means the cache was never loaded or was invalidated,
            // so the persisted copy is read first.
            if (sessionManager.cachedSessionInfo.sessionId.isNullOrEmpty()) {
                sessionManager.cachedSessionInfo = sessionManager.sessionInfoStore.getSessionInfo()
            }

            // needsRefresh is true when expiresAt is missing, unparseable or in the past, so an
            // expired session yields null here instead of triggering a request.
            if (!sessionManager.needsRefresh(sessionManager.cachedSessionInfo)) {
                cachedSession = sessionManager.cachedSessionInfo
            }
        }

        return cachedSession?.let { session ->
            NormalizedSessionInfo(
                session.dohAddress ?: "",
                session.safeBrowsingAddress ?: "",
                session.sessionId ?: ""
            )
        }
    }

    /**
     * Returns the required session info and throws a SessionException with the failure reason if a failure occurs
     *
     * @return required session information
     */
    @WorkerThread
    @Throws(SessionException::class)
    override fun getSecureDnsSessionInfo(): NormalizedSessionInfo {

        val sessionInfo =
            synchronized(sessionManager) {
                // Checked under the lock because the refresh branch below makes a blocking network
                // call.
                sessionManager.threadUtils.throwExceptionIfOnMainThread()
                if (sessionManager.cachedSessionInfo.sessionId.isNullOrEmpty()) {
                    sessionManager.cachedSessionInfo = sessionManager.sessionInfoStore.getSessionInfo()
                }

                // requestNewSession is synchronized on this same SessionManager, so concurrent
                // callers wait here and then find the newly cached session.
                if (sessionManager.needsRefresh(sessionManager.cachedSessionInfo)
                ) {
                    sessionManager.logger.warn("{} session need refresh or no session cached", "[SessionManager]")
                    // No session is present, lets call create session synchronously
                    sessionManager.requestNewSession()
                } else sessionManager.cachedSessionInfo
            }
        return NormalizedSessionInfo(
            sessionInfo.dohAddress ?: "",
            sessionInfo.safeBrowsingAddress ?: "",
            sessionInfo.sessionId ?: ""
        )
    }

    /**
     * Derives the next refresh window from expiresAt, taken from the cache or else from the store
     * and parsed as a UTC timestamp with milliseconds. No expiry gives 5 h to 5 h 20 min, and a
     * past expiry gives 10 to 15 s. Otherwise the window opens at expiry and stays open 20 more
     * minutes; for example, an expiry 2 h away gives 2 h to 2 h 20 min.
     */
    override fun scheduleSessionRefresh() {
        var expiresAt = sessionManager.cachedSessionInfo.expiresAt
        if (expiresAt == null) {
            expiresAt = sessionManager.sessionInfoStore.getSessionInfo().expiresAt
        }
        // 0 stands for "no usable expiry" in the when below.
        var expiresAtDate: Long = 0
        if (expiresAt != null) {
            val formatter =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.getDefault()
                )
            formatter.timeZone = TimeZone.getTimeZone(
                "UTC"
            )
            val date = formatter.parse(expiresAt)
            expiresAtDate = date?.time ?: 0
        }
        val now =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
        //find the refresh date
        val minLatency: Long = when {
            expiresAtDate == 0L -> SessionManager.defaultRefreshDelay
            (expiresAtDate - now) < 0 -> {
                sessionManager.logger.error("[SessionManager] New Session needs refresh!, setting min latency :" + SessionManager.minRefreshLatency
                        + " ms")
                SessionManager.minRefreshLatency
            }

            else -> (expiresAtDate - now)
        }

        // The max is chosen by matching minLatency against the constants, so an expiry that falls
        // exactly 5 h or exactly 10 s away gets that case's max.
        sessionManager.scheduleRefresh(
            minLatency,
            when (minLatency) {
                SessionManager.defaultRefreshDelay -> SessionManager.maxRefreshLatency
                SessionManager.minRefreshLatency -> SessionManager.shortRefreshMaxLatency
                else -> (SessionManager.latencyWindow + minLatency)
            }
        )
    }

    /**
     * To refresh the session and notifies all registered listeners for session refresh update. This can be spawned off from main thread.
     */
    override fun refreshSession() {
        // A new single-thread executor is created when there is none or the previous one has
        // finished. An executor still running a refresh is shut down but not terminated, so
        // isShutdown is true and this call submits nothing.
        if (executorService != null) {
            if (executorService!!.isTerminated) {
                executorService = Executors.newSingleThreadExecutor()
            }
        } else {
            executorService = Executors.newSingleThreadExecutor()
        }
        if (!executorService!!.isShutdown) {
            executorService!!.submit { performRefresh(this) }
        }
        // Shutting down right after submit lets the queued refresh still run and lets the thread
        // end, which later calls detect through isTerminated.
        executorService!!.shutdown()
    }

    /**
     * To cancel the scheduled session refresh
     */
    override fun cancelSessionRefresh() {
        // Cancels the task ID that SessionManager.scheduleRefresh uses, on a new thread so the
        // caller does not wait for the scheduler.
        thread {
            sessionManager.taskSchedulerAccessor.get().cancel("SessionManager.TASK_ID")
        }
    }

    /**
     * Register for session refresh
     */
    override fun registerSecureDnsSessionRefreshListener(secureDnsSessionRefreshListener: SecureDnsSessionRefreshListener) {
        // Shares the companion lock with performRefresh, so registration waits while listeners are
        // being notified.
        synchronized(Companion) {

            refreshListeners.add(secureDnsSessionRefreshListener)
        }
    }

    /**
     * Removes the session refresh listener
     */
    override fun unRegisterSecureDnsSessionRefreshListener(secureDnsSessionRefreshListener: SecureDnsSessionRefreshListener) {
        synchronized(Companion) { refreshListeners.remove(secureDnsSessionRefreshListener) }
    }
}
