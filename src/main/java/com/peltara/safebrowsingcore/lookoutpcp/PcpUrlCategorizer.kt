/*
 * Categorizes a URL by posting a Base64-encoded protobuf request to a safe-browsing server over
 * OkHttp and decoding a Base64 protobuf reply. categorize first consults a circuit breaker, then
 * reads the secure DNS session, and calls sendRequest, parseResponse and checkStatus in that
 * order. A usable status resets the breaker. Each handled failure goes through recordError, which
 * trips the breaker, logs and stores an error row, and is then rethrown as SafeBrowsingException.
 * One OkHttp client is built lazily and shared until reset discards it, and the server address
 * sits in a companion field so error rows can carry it.
 */
package com.peltara.safebrowsingcore.lookoutpcp

import android.util.Base64
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils
import com.peltara.androidcommons.util.HashedDeviceGuidProvider
import com.peltara.commonplatform.Components
import com.peltara.pcp.UrlCategorizationRequest
import com.peltara.pcp.UrlCategorizationResponse
import com.peltara.safebrowsingcore.AuthException
import com.peltara.safebrowsingcore.CategorizationMetrics
import com.peltara.safebrowsingcore.SafeBrowsingApplicationNameProvider
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SafeBrowsingException
import com.peltara.safebrowsingcore.UnexpectedErrorException
import com.peltara.safebrowsingcore.UrlCategorizer
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatsStore
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorModel
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorStore
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker.CircuitBreaker
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker.CircuitBreakerImpl
import com.peltara.securednssessioncore.SecureDnsSession
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent
import com.peltara.securednssessioncore.SessionException
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.squareup.wire.Wire
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import metrics.SafeBrowsingErrorType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.lang3.StringUtils

class PcpUrlCategorizer(
    private val hashedDeviceGuidProvider: HashedDeviceGuidProvider,
    private val safeBrowsingApplicationNameProvider: SafeBrowsingApplicationNameProvider,
    statsStore: SafeBrowsingStatsStore?,
    circuitBreaker: CircuitBreakerImpl,
    private val safeBrowsingErrorStore: SafeBrowsingErrorStore,
    private val androidDeviceInfoUtils: AndroidDeviceInfoUtils,
    private val secureDnsSession: SecureDnsSession
) : UrlCategorizer {

    /**
     * statsStore is assigned straight to a CategorizationMetrics field; when it is null, timing
     * and timeout counts are skipped through the safe calls below.
     */
    private val metrics: CategorizationMetrics? = statsStore
    private val circuitBreaker: CircuitBreaker = circuitBreaker

    /**
     * Built on first use in sendRequest and set back to null by reset; volatile so the reference
     * written by one thread is seen by another.
     */
    @Volatile
    private var okHttpClient: OkHttpClient? = null

    /**
     * Hands SingletonHolderWithoutArgs a factory that uses the no-argument constructor; the
     * companion exposes one instance of this holder as holder.
     */
    class CategorizerHolder : SingletonHolderWithoutArgs<PcpUrlCategorizer>(
        { PcpUrlCategorizer() }
    )


    /**
     * Pulls each collaborator from the Components registry or a store singleton, but always
     * creates a fresh CircuitBreakerImpl, so breaker state is per categorizer instance.
     */
    constructor() : this(
        Components.from(AndroidCommonsComponent::class.java).hashedDeviceGuidProvider(),
        Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingApplicationNameProvider(),
        SafeBrowsingStatsStore.getInstance(),
        CircuitBreakerImpl(),
        SafeBrowsingErrorStore.getInstance(),
        Components.from(AndroidCommonsComponent::class.java).androidDeviceInfoUtils(),
        Components.from(SecureDnsSessionCoreComponent::class.java).secureDnsSession()
    )

    /**
     * Synchronized, so one instance runs one categorization at a time, and this instance's writes
     * to the shared safeBrowsingAddress do not overlap.
     */
    @Throws(SafeBrowsingException::class)
    @Synchronized
    override fun categorize(url: String): UrlCategorizationResponse {
        val startMillis = System.currentTimeMillis()
        // Checked before any session or network work; a tripped breaker throws at once without
        // recording an error or tripping again, and the message carries the retry time and trip
        // reason.
        if (!circuitBreaker.isRequestAllowed) {
            throw SafeBrowsingException(
                String.format(
                    "Request for categorization of %s is not attempted as the system" +
                            " is in backoff state.  It will be available for retrying at %s.  It is " +
                            "in backoff state because '%s'",
                    url,
                    Date(circuitBreaker.retryAtMillis),
                    circuitBreaker.tripReason
                )
            )
        }

        try {
            val sessionInfo = secureDnsSession.secureDnsSessionInfo
            sessionInfo.let {
                // Set before sending so that recordError can attach the address to an error row if
                // the request then fails.
                safeBrowsingAddress = it.safeBrowsingAddress
                // The return inside this let block is a non-local return from categorize, so the
                // success path ends here.
                val response = sendRequest(
                    url,
                    safeBrowsingAddress,
                    it.sessionId
                )
                // parseResponse turns a protobuf parse IOException into an UNEXPECTED_ERROR
                // response, which checkStatus then raises as UnexpectedErrorException, handled
                // below as a config-invalid error.
                var pcpResponse: UrlCategorizationResponse = parseResponse(response)
                logger.debug("received response for url {} query: {}", url, pcpResponse.categories)
                // Runs before reset, so an error status reaches a catch branch and trips the
                // breaker instead of clearing it.
                checkStatus(pcpResponse)
                circuitBreaker.reset()
                recordCategorizationTime(startMillis)
                return pcpResponse
            }
        } catch (se: SessionException) {
            // The session failed before a new address was read, so clearing it keeps an earlier
            // address out of the stored error row.
            safeBrowsingAddress = ""
            recordError(
                metrics,
                se,
                "Session exception",
                SafeBrowsingErrorType.SB_ERROR_SESSION_RETRIEVAL
            )
            throw SafeBrowsingException(
                String.format(Locale.US, "Session creation failed, when querying for %s", url),
                se
            )

        } catch (ste: SocketTimeoutException) {
            // Read only for the timeout log text; an empty country is shown as Unknown.
            val country = androidDeviceInfoUtils.country
            recordError(
                metrics,
                ste,
                "Request timed out, country: ${if (StringUtils.isEmpty(country)) "Unknown" else country}",
                SafeBrowsingErrorType.SB_ERROR_NETWORK_FAILURE
            )
            // Among the Exception branches only the timeout branch records elapsed time, so a
            // timed-out request still counts as a network request.
            recordCategorizationTime(startMillis)
            throw SafeBrowsingException(
                String.format(Locale.US, "Timeout when querying for %s", url),
                ste
            )
        } catch (ae: AuthException) {
            recordError(
                metrics,
                ae,
                "SafeBrowsing authentication exception",
                SafeBrowsingErrorType.SB_ERROR_HTTP_TXN_FAILURE
            )
            throw SafeBrowsingException(
                String.format(Locale.US, "SafeBrowsing authentication exception: %s", ae.message),
                ae
            )
        } catch (ue: UnknownHostException) {
            recordError(
                metrics,
                ue,
                "UnknownHost exception",
                SafeBrowsingErrorType.SB_ERROR_NETWORK_FAILURE
            )
            throw SafeBrowsingException(
                String.format(Locale.US, "UnknownHost when querying for %s: %s", url, ue.message),
                ue
            )
        } catch (se: SocketException) {
            recordError(metrics, se, "Socket exception", SafeBrowsingErrorType.SB_ERROR_NETWORK_FAILURE)
            throw SafeBrowsingException(
                String.format(Locale.US, "Socket closed when querying for %s: %s", url, se.message),
                se
            )
        } catch (uee: UnexpectedErrorException) {
            recordError(
                metrics,
                uee,
                "SafeBrowsing categorization exception",
                SafeBrowsingErrorType.SB_ERROR_CONFIG_INVALID
            )
            throw SafeBrowsingException(
                String.format(
                    Locale.US,
                    "Invalid url categorization response when querying for %s: %s",
                    url,
                    uee.message
                ),
                uee
            )
        } catch (e: Exception) {
            // Also catches SafeBrowsingException from sendRequest (URI error, a non-2xx–4xx code,
            // no body) and from a BAD_REQUEST status, wrapping it once more and recording it as an
            // HTTP transaction failure.
            recordError(metrics, e, "exception", SafeBrowsingErrorType.SB_ERROR_HTTP_TXN_FAILURE)
            throw SafeBrowsingException(
                String.format(
                    Locale.US,
                    "Any Exception like IO or Bad request when querying for %s: %s",
                    url,
                    e.message
                ),
                e
            )
        } catch (t: Throwable) {
            // Reached only by throwables that are not Exceptions: elapsed time is recorded, but
            // the breaker is not tripped and no error row is saved.
            recordCategorizationTime(startMillis)
            throw t
        }
    }

    /**
     * Clears the breaker and retires the client: its dispatcher executor is shut down, pooled
     * connections are evicted, and the null reference makes the next sendRequest build a new
     * client.
     */
    override fun reset() {
        circuitBreaker.reset()
        okHttpClient?.dispatcher?.executorService?.shutdown()
        okHttpClient?.connectionPool?.evictAll()
        okHttpClient = null
    }

    private fun recordCategorizationTime(startMillis: Long) {
        val endMillis = System.currentTimeMillis()
        // Converted to seconds; a start of 1000 ms and an end of 2500 ms records 1.5.
        val elapsedMillis = (endMillis - startMillis).toFloat()
        metrics?.recordNetworkRequest(elapsedMillis / 1000f)
    }

    /**
     * Returns the raw body bytes (still Base64 text) for any HTTP code from 200 through 499,
     * leaving the real outcome to the status inside the decoded response.
     */
    @Throws(IOException::class, SafeBrowsingException::class)
    fun sendRequest(
        url: String,
        safeBrowsingAddress: String,
        sessionInfo: String
    ): ByteArray? {
        val deviceGuidHash = hashedDeviceGuidProvider.getTruncatedHashedDeviceGuid()

        var host: String
        var scheme: String
        var path: String

        try {
            // Missing parts become empty strings; "example.com" with no scheme parses as a
            // relative URI whose path is "example.com" and whose host is null, so domain is sent
            // empty.
            val uri = URI(url)
            host = uri.host ?: ""
            scheme = uri.scheme ?: ""
            path = uri.path ?: ""
        } catch (use: URISyntaxException) {
            logger.warn("{} URISyntaxException on handling DoRA Request: {}", LOG_TAG, use.message)
            throw SafeBrowsingException("URISyntaxException on handling DoRA Request", use)
        }

        scheme = if (scheme.isEmpty() || scheme.contains(DNS_STR)) HTTPS_STR else scheme
        path = if (path.isEmpty()) PATH_STR else path
        val userAgent = safeBrowsingApplicationNameProvider.getApplicationName()

        val request = UrlCategorizationRequest.Builder()
            .domain(host)
            .device_guid_hash(deviceGuidHash)
            .scheme(scheme)
            .path(path)
            .user_agent(userAgent)
            .build()

        // NO_WRAP keeps the Base64 on one line, and the body is that text labelled with the
        // base64-protobuf media type.
        val requestBase64 = Base64.encodeToString(request.toByteArray(), Base64.NO_WRAP)

        val requestBody = requestBase64.toRequestBody(BASE64_PROTOBUF.toMediaType())

        val okHttpRequest = Request.Builder()
            .method(HTTP_POST, requestBody)
            .url(safeBrowsingAddress)
            .addHeader(CONTENT_TYPE_STR, BASE64_PROTOBUF)
            .addHeader(AUTH_STR, SESSION + " " + sessionInfo)
            .build()
        // Copied into a local so this call keeps one client even if reset clears the field
        // meanwhile; a new client gets a 1500 ms connect timeout and at most 20 concurrent
        // requests per host.
        var currentClient = okHttpClient
        if (null == currentClient) {
            currentClient = OkHttpClient().newBuilder()
                .connectTimeout(1500L, TimeUnit.MILLISECONDS).build()
            currentClient.dispatcher.maxRequestsPerHost = 20
            okHttpClient = currentClient
        }
        currentClient.let { client ->
            client.newCall(okHttpRequest).execute().use { response ->
                val httpCode = response.code
                // Codes 200–499 with a body are returned even for 4xx; any other code with a body
                // takes the second branch, and a missing body takes the third.
                if (200 <= httpCode && 500 > httpCode && response.body != null) {
                    logger.debug("{} DoRA Request is success", LOG_TAG)
                    return response.body?.bytes()
                } else if (response.body != null) {
                    logger.error("DoRA Request is a failure, server error")
                    throw SafeBrowsingException("DoRA Request got response with http error code >= 500")
                } else {
                    logger.error("DoRA Request is a failure, No response were returned by the PCP server for DoRA Request")
                    throw SafeBrowsingException("No response were returned by the PCP server for DoRA Request")
                }
            }
        }
        // Not reached in practice, since the block above always returns or throws.
        return null
    }

    /**
     * Used by every Exception branch of categorize: increments the timeout count only for
     * SocketTimeoutException, trips the breaker with the exception message, logs, and saves one
     * error row.
     */
    private fun recordError(
        metrics: CategorizationMetrics?,
        ex: Exception,
        logMessage: String,
        errorCode: SafeBrowsingErrorType
    ) {
        metrics?.let {
            if (ex is SocketTimeoutException) metrics.incrementTimeoutCount()
        }
        circuitBreaker.trip(ex.message)
        logger.warn(logMessage, ex)
        // Carries the error type, the exception message and the current safeBrowsingAddress; the
        // literals null, 1 and null are passed as they stand.
        val errorModel = SafeBrowsingErrorModel(
            errorCode,
            ex.message,
            safeBrowsingAddress, null, 1, null
        )
        // Holds the store's lock while reading and writing the table so the save does not
        // interleave with other holders of that lock; a null table only logs, and the error is
        // dropped.
        synchronized(safeBrowsingErrorStore.lock) {
            val errorDetectionTable = safeBrowsingErrorStore.errorTable
            if (errorDetectionTable == null) {
                SafeBrowsingErrorStore.logger.error(
                    "{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                    "[SafeBrowsingErrorStore]"
                )
            } else {
                errorDetectionTable.saveError(errorModel)
            }
        }
    }


    companion object {

        private val logger: Logger = LoggerFactory.getLogger(PcpUrlCategorizer::class.java.simpleName)

        @JvmField
        val holder = CategorizerHolder()

        // The endpoint is currently dynamically retrieved
        @Volatile
        var safeBrowsingAddress: String = ""

        /**
         * DEFAULT decoding accepts Base64 with line breaks; only an IOException from the Wire
         * parse becomes an UNEXPECTED_ERROR response, while a Base64 decoding failure is thrown to
         * the caller.
         */
        @JvmStatic
        fun parseResponse(responseBytes: ByteArray?): UrlCategorizationResponse {
            val wire = Wire()
            val decoded = Base64.decode(responseBytes, Base64.DEFAULT)
            return try {
                wire.parseFrom(decoded, UrlCategorizationResponse::class.java)
            } catch (e: IOException) {
                return UrlCategorizationResponse(
                    UrlCategorizationResponse.RequestStatus.UNEXPECTED_ERROR,
                    UrlCategorizationResponse.DEFAULT_CATEGORIES,
                    UrlCategorizationResponse.DEFAULT_CASCADE,
                    "",
                    "Cannot parse LookupResponseBody ${e.message}",
                    UrlCategorizationResponse.DEFAULT_REPUTATION,
                    UrlCategorizationResponse.DEFAULT_CASCADE_TYPE,
                    UrlCategorizationResponse.DEFAULT_DEVICE_RESPONSE,
                    null
                )
            }
        }

        @Throws(AuthException::class, UnexpectedErrorException::class, SafeBrowsingException::class)
        @JvmStatic
        fun checkStatus(pcpResponse: UrlCategorizationResponse) {
            // A null status does nothing, so the caller treats the response as usable and resets
            // the breaker, as it also does for SUCCESS and NOT_FOUND.
            pcpResponse.status_code?.let {
                when (it) {
                    UrlCategorizationResponse.RequestStatus.SUCCESS -> {
                        logger.debug("{} DoRA Request is a success", LOG_TAG)
                    }
                    UrlCategorizationResponse.RequestStatus.NOT_FOUND -> {
                    }
                    // Thrown as SafeBrowsingException, so categorize handles it in its generic
                    // Exception branch.
                    UrlCategorizationResponse.RequestStatus.BAD_REQUEST -> {
                        logger.error("{} DoRA Request failed with Bad Request Error", LOG_TAG)
                        throw SafeBrowsingException(
                            "Bad request status code received: " + pcpResponse.status_code + ".  Message: " + pcpResponse.status_message
                        )
                    }
                    // AuthException is caught by categorize's own auth branch and recorded as an
                    // HTTP transaction failure.
                    UrlCategorizationResponse.RequestStatus.AUTH_ERROR -> {
                        logger.error("{} DoRA Request failed with Auth Error", LOG_TAG)
                        throw AuthException(
                            "Auth error status code received: " + pcpResponse.status_code + ".  Message: " + pcpResponse.status_message
                        )
                    }
                    UrlCategorizationResponse.RequestStatus.UNEXPECTED_ERROR -> {
                        logger.error("{} DoRA Request failed with Unexpected Error", LOG_TAG)
                        throw UnexpectedErrorException(
                            "Unexpected error status code received: " + pcpResponse.status_code + ".  Message: " + pcpResponse.status_message
                        )
                    }
                    else -> logger.warn("DoRA Invalid status code: {}", pcpResponse.status_code)
                }
            }
        }

        private const val SESSION = "Session"
        private const val BASE64_PROTOBUF = "application/x-base64-protobuf"
        private const val AUTH_STR = "Authorization"
        private const val CONTENT_TYPE_STR = "ContentType"
        private const val HTTP_POST = "POST"
        private const val HTTPS_STR = "https"
        private const val DNS_STR = "dns"
        private const val PATH_STR = "/"
        private const val LOG_TAG = "[DoRA]"
    }
}
