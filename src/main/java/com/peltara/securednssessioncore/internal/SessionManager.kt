/*
 * Creates secure DNS sessions by POSTing a request body through the REST client, then validates
 * and persists the returned session and judges from its expiresAt whether it has expired.
 * fetchSessionInfo makes the network call and retries after rate-limit or REST errors.
 * requestNewSession wraps it with main-thread and network checks, writes the result to the store,
 * and then reloads cachedSessionInfo, which SecureDnsSessionImpl reads and replaces under this
 * instance's lock. scheduleRefresh registers a persisted background task whose executor factory
 * supplies the refresh executor, and the companion constants give the delay windows both classes
 * use.
 */
package com.peltara.securednssessioncore.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.WorkerThread

import com.google.gson.Gson
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.AndroidVersionUtils
import com.peltara.androidcommons.util.NetworkChecker
import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.androidcrypt.utils.ObfuscationUtils
import com.peltara.commonclient.utils.SecureSharedPreferences
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.restclient.ContentType
import com.peltara.restclient.HttpMethod
import com.peltara.restclient.LookoutRestClientComponent
import com.peltara.restclient.LookoutRestClientFactory
import com.peltara.restclient.LookoutRestException
import com.peltara.restclient.LookoutRestRequest
import com.peltara.restclient.LookoutRestResponse
import com.peltara.restclient.rate.RateLimitException
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent
import com.peltara.securednssessioncore.SecureDnsSessionFailureReason
import com.peltara.securednssessioncore.SessionException
import com.peltara.securednssessioncore.SessionInfoRequest
import com.peltara.securednssessioncore.SessionInfoRequestFactory
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Session Manager is responsible for creating a session or reading the existing session
 */
class SessionManager internal constructor(
    internal val lookoutRestClientFactory: LookoutRestClientFactory,
    private val gson: Gson,
    internal val threadUtils: ThreadUtils,
    private val sessionInfoRequestFactory: SessionInfoRequestFactory,
    internal val sessionInfoStore: SessionInfoStore,
    private val networkChecker: NetworkChecker,
    internal val taskSchedulerAccessor: TaskSchedulerAccessor,
    private val taskInfoBuildWrapper: TaskInfoBuildWrapper,
    private val androidVersionUtils: AndroidVersionUtils
) {

    /**
     * Builds every dependency from the component registry, for callers that only have
     * SharedPreferences.
     */
    constructor(prefs: SharedPreferences) : this(
        Components.from(LookoutRestClientComponent::class.java).lookoutRestClientFactory(),
        Gson(),
        ThreadUtils(),
        Components.from(SecureDnsSessionCoreComponent::class.java).sessionInfoRequestFactory(),
        prefs,
        NetworkChecker(Components.from(AndroidComponent::class.java).context()),
        Components.from(AcronComponent::class.java).taskSchedulerAccessor(),
        TaskInfoBuildWrapper(),
        Components.from(AndroidCommonsComponent::class.java).androidVersionUtils()
    )

    /**
     * Wraps the raw preferences in SecureSharedPreferences and a SessionInfoStore that shares this
     * Gson instance.
     */
    constructor(
        lookoutRestClientFactory: LookoutRestClientFactory,
        gson: Gson,
        threadUtils: ThreadUtils,
        sessionInfoRequestFactory: SessionInfoRequestFactory,
        preferences: SharedPreferences,
        networkChecker: NetworkChecker,
        taskSchedulerAccessor: TaskSchedulerAccessor,
        taskInfoBuildWrapper: TaskInfoBuildWrapper,
        androidVersionUtils: AndroidVersionUtils
    ) : this(
        lookoutRestClientFactory,
        gson, threadUtils,
        sessionInfoRequestFactory,
        SessionInfoStore(gson, SecureSharedPreferences(preferences, ObfuscationUtils())),
        networkChecker,
        taskSchedulerAccessor,
        taskInfoBuildWrapper,
        androidVersionUtils
    )

    companion object {
        // Values in ms: default 18,000,000 (5 h), min 10,000, window 1,200,000, max 18,000,000 +
        // 1,200,000 = 19,200,000, short max 10,000 + 5,000 = 15,000.
        internal val defaultRefreshDelay = TimeUnit.HOURS.toMillis(5)
        internal val minRefreshLatency = TimeUnit.SECONDS.toMillis(10)
        internal val latencyWindow = TimeUnit.MINUTES.toMillis(20)
        internal val maxRefreshLatency = defaultRefreshDelay + latencyWindow
        internal val shortRefreshMaxLatency = minRefreshLatency + TimeUnit.SECONDS.toMillis(5)
    }

    internal val logger: Logger = LoggerFactory.getLogger(SessionManager::class.java)

    /**
     * Volatile because SecureDnsSessionImpl.scheduleSessionRefresh reads it without a lock while
     * other threads may replace it.
     */
    @Volatile
    internal var cachedSessionInfo = SessionInfo()

    @WorkerThread
    internal fun fetchSessionInfo(): SessionInfo {
        // Each retry re-enters this method, so the request is rebuilt from the factory on every
        // attempt.
        val sessionInfoRequest: SessionInfoRequest = sessionInfoRequestFactory.getSessionInfoRequest()
        val sessionCreationRequest =
            LookoutRestRequest.Builder("pcp_dns_session", HttpMethod.POST, ContentType.JSON)
                .body(gson.toJson(sessionInfoRequest).toByteArray()).build()
        var backOffTimeInMillis: Long = 0

        try {
            val sessionCreationResponse: LookoutRestResponse =
                lookoutRestClientFactory.getRestClient().dispatchRequest(sessionCreationRequest)
            // Only 200 and 201 are parsed. Any other status throws SessionException: 400 maps to
            // BAD_REQUEST, 401 to UNAUTHORIZED_ERROR, and anything else, such as 503, to UNKNOWN.
            if (sessionCreationResponse.httpStatusCode == 201 || sessionCreationResponse.httpStatusCode == 200) {
                val sessionInfo = gson.fromJson(
                    String(sessionCreationResponse.body), SessionInfo::class.java
                )
                // A body without dohAddress or sessionId throws here, before anything is stored.
                validateSessionInfo(sessionInfo)
                return sessionInfo
            } else {
                throw SessionException(
                    when (sessionCreationResponse.httpStatusCode) {
                        400 -> SecureDnsSessionFailureReason.BAD_REQUEST
                        401 -> SecureDnsSessionFailureReason.UNAUTHORIZED_ERROR
                        else -> SecureDnsSessionFailureReason.UNKNOWN
                    },
                    "Secure Dns Session could not be established"
                )
            }
        } catch (rateLimitException: RateLimitException) {
            logger.warn("[SessionManager] Received RateLimit Exception, retrying..")
            // Waits as long as the rate limiter's load-shed policy specifies, then tries again.
            backOffTimeInMillis = rateLimitException.loadShedPolicy.waitTime
        } catch (serverErrorException: LookoutRestException) {
            logger.warn("[SessionManager] Received LookoutRestException, retrying..")
            // set 1 min backoff
            backOffTimeInMillis += TimeUnit.MINUTES.toMillis(1)
        }
        // Blocks the calling thread; attempts repeat through recursion until a call returns or
        // throws something not caught above.
        Thread.sleep(backOffTimeInMillis)
        return fetchSessionInfo()
    }

    /**
     * Locks this SessionManager, the same monitor SecureDnsSessionImpl uses, so a refresh never
     * overlaps the getters or invalidate.
     */
    @Synchronized
    internal fun requestNewSession(): SessionInfo {
        threadUtils.throwExceptionIfOnMainThread()
        // Throws NO_NETWORK at once, so the retry loop in fetchSessionInfo is not entered while
        // offline.
        if (!networkChecker.isNetworkAvailable) {
            throw SessionException(
                SecureDnsSessionFailureReason.NO_NETWORK, "No Internet"
            )
        }
        val sessionInfo = fetchSessionInfo()
        // persist the new session before reloading the cache from the store
        val sessionInfoJson = sessionInfoStore.gson.toJson(sessionInfo)
        sessionInfoStore.secureSharedPreferences.putString("sessionInfoKey", sessionInfoJson)
        // Reloading from the store makes the cache hold exactly what was persisted.
        cachedSessionInfo = sessionInfoStore.getSessionInfo()
        return cachedSessionInfo
    }

    @SuppressLint("MissingPermission")
    internal fun scheduleRefresh(minLatency: Long, maxLatency: Long) {
        // Every call uses the same task ID with a 1 minute backoff, required network type 1,
        // persistence and the given minimum delay.
        val taskInfoBuilder =
            TaskInfo.Builder("SessionManager.TASK_ID", SecureDnsRefreshSessionTaskExecutorFactory::class.java)
                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(1), 0)
                .setRequiredNetworkType(1).setPersisted(
                    true
                ).setMinLatency(minLatency)

        // Max latency is set only when androidVersionUtils reports above R; otherwise the task has
        // only a minimum delay.
        if (androidVersionUtils.isAboveR) {
            taskInfoBuilder.setMaxLatency(maxLatency)
        }

        val taskInfo = taskInfoBuildWrapper.build(taskInfoBuilder)

        // Nothing is scheduled when the scheduler reports this task as already pending, so an
        // existing window is kept.
        if (!taskSchedulerAccessor.get().isPendingTask(taskInfo)) {
            taskSchedulerAccessor.get().schedule(taskInfo)
        }
    }

    /**
     * Throws a SessionException if the DoH address or the session id is missing
     */
    internal fun validateSessionInfo(sessionInfo: SessionInfo) {
        // safeBrowsingAddress may be null; callers turn it into an empty string.
        if (sessionInfo.dohAddress == null || sessionInfo.sessionId == null) {
            logger.error("{} SessionException: The Session Info obtained from the Dns Session service is invalid.",
                "[SessionManager]")
            throw SessionException(SecureDnsSessionFailureReason.INVALID_SESSION_INFORMATION, "Invalid Session")
        }
    }

    /**
     * Returns true if the refresh time is missing, cannot be parsed or is earlier than the current time
     */
    internal fun needsRefresh(sessionInfo: SessionInfo): Boolean {
        val refreshTime = sessionInfo.expiresAt
        if (refreshTime == null) {
            logger.warn("{} session refresh time is not present", "[SessionManager]")
            return true
        }

        try {
            val formatter =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
                )
            formatter.timeZone = TimeZone.getTimeZone(
                "UTC"
            )
            val date = formatter.parse(refreshTime)
            // A date at epoch 0 falls through to true, the same as a missing value.
            if (date != null && date.time != 0L) {
                val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                //check if the session need refresh
                return date.time < now.timeInMillis
            }
        } catch (parseException: ParseException) {
            logger.warn("{} Error parsing the provided date string {}", "[SessionManager]", sessionInfo.expiresAt)
        }
        // Reached on a parse failure or a null or zero date, so an unreadable expiry always forces
        // a refresh.
        return true
    }

    /**
     * Returns the Executor that creates a new session
     */
    class SecureDnsRefreshSessionTaskExecutorFactory : TaskExecutorFactory {
        /**
         * Called by the scheduler when the task fires; the executor comes from the component
         * registry.
         */
        @WorkerThread
        override fun createTaskExecutor(applicationContext: Context): TaskExecutor {
            return Components.from(SecureDnsSessionCoreComponent::class.java)
                .secureDnsRefreshSessionTaskExecutor()
        }
    }
}
