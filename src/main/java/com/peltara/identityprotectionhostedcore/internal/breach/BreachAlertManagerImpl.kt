/*
 * Runs a breach-alert client that keeps a local GUID store and a local detail cache in step with a
 * REST service. Every public entry point except clearBreachCache must run off the main thread and
 * reports through a result listener rather than a return value. fetchBreachGuids refreshes the
 * GUID list, syncBreachDetails pages detail requests in batches, and fetchBreachDetail combines
 * both with a single-GUID fetch. Failures from HTTP status codes, exceptions or a missing network
 * become IdProHostedCoreError values, with exceptions mapped by buildErrorFromException.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.peltara.androidcommons.LookoutException
import com.peltara.androidcommons.util.NetworkChecker
import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.commonplatform.Components
import com.peltara.identityprotectionhostedcore.IdProHostedCoreError
import com.peltara.identityprotectionhostedcore.IdProHostedCoreFailureReason
import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig
import com.peltara.identityprotectionhostedcore.breach.BreachAlertDetail
import com.peltara.identityprotectionhostedcore.breach.BreachAlertManager
import com.peltara.identityprotectionhostedcore.breach.BreachAlertStatus
import com.peltara.identityprotectionhostedcore.breach.BreachFetchType
import com.peltara.identityprotectionhostedcore.internal.ErrorResponseParser
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetails
import com.peltara.restclient.ContentType
import com.peltara.restclient.HttpMethod
import com.peltara.restclient.LookoutRestClientComponent
import com.peltara.restclient.LookoutRestClientFactory
import com.peltara.restclient.LookoutRestException
import com.peltara.restclient.LookoutRestRequest
import com.peltara.restclient.LookoutRestResponse
import com.peltara.restclient.rate.RateLimitException
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.net.HttpURLConnection

/**
 * To fetch breach alerts
 */
internal class BreachAlertManagerImpl(
    private val alertConfig: BreachAlertConfig,
    private val resultParser: BreachAlertResultParser,
    private val restClientFactory: LookoutRestClientFactory,
    private val networkChecker: NetworkChecker,
    private val threadUtils: ThreadUtils,
    private val archiveRequestBodyBuilder: ArchiveBreachRequestSerializer,
    private val failureResponseParser: ErrorResponseParser,
    private val breachGuidPersister: BreachRepository,
    private val breachDetailsPersister: BreachCache,
    private val breachDetailResponseParser: BreachTailResponseParser
) : BreachAlertManager {

    private val logger = LoggerFactory.getLogger(BreachAlertManagerImpl::class.java)
    /**
     * Maximum number of GUIDs sent in one detail request by syncBreachDetails; for example, 60
     * stored GUIDs produce three requests carrying 25, 25 and 10 GUIDs.
     */
    private val batchSize = 25

    /**
     * Builds every collaborator from the context: the REST factory comes from the Components
     * registry, and both stores come from BreachProvider.
     */
    constructor(context: Context, breachAlertConfig: BreachAlertConfig) : this(breachAlertConfig,
            BreachAlertResultParser,
            Components.from(LookoutRestClientComponent::class.java).lookoutRestClientFactory(),
            NetworkChecker(context),
            ThreadUtils(),
            ArchiveBreachRequestSerializer(Gson()),
            ErrorResponseParser(),
            BreachProvider.provideBreachRepository(context),
            BreachProvider.provideBreachCache(context),
            BreachTailResponseParser)

    /**
     * Refreshes the GUID list from the server only when isCacheValid returns true. Otherwise it
     * answers straight from local storage without touching the network.
     */
    override fun fetchBreaches(listener: IdProHostedCoreResultListener<List<String>?>,
                               breachFetchType: BreachFetchType) {
        // Throws when called on the main thread, because the work below does blocking network and
        // storage calls.
        threadUtils.throwExceptionIfOnMainThread()

        // When isCacheValid returns false, neither the network check nor the request runs, so this
        // path works offline.
        if (breachGuidPersister.isCacheValid()) {
            if (networkChecker.isNetworkAvailable()) {
                val errorFromFetchBreachGuidList = fetchBreachGuids()
                if (errorFromFetchBreachGuidList != null) {
                    logger.error("[BreachAlertManagerImpl] Could not " +
                            "fetchBreaches due to error: ${errorFromFetchBreachGuidList.errorCode}")
                    listener.onFailure(errorFromFetchBreachGuidList)
                    return
                }
            } else {
                // A missing network is reported only when a refresh was needed; local data is not
                // returned as a fallback.
                listener.onFailure(
                    IdProHostedCoreError(
                        IdProHostedCoreFailureReason.NO_NETWORK,
                        null,
                        IdProHostedCoreFailureReason.NO_NETWORK.toString()
                    )
                )
                logger.error(
                    "[BreachAlertManagerImpl] Could not fetchBreaches due to absence of network"
                )
                return
            }
        }
        // Reached after a successful refresh, or when no refresh was needed; the list always comes
        // from the persister, never directly from the response.
        listener.onSuccess(getBreachGuids(breachFetchType))
    }

    private fun getBreachGuids(type: BreachFetchType): List<String> {
        // UNVIEWED_BREACHES reads getGuids; every other fetch type reads getAllBreaches.
        return if (type == BreachFetchType.UNVIEWED_BREACHES) breachGuidPersister.getGuids() else breachGuidPersister.getAllBreaches()
    }

    /**
     * Loads one breach's detail by one of two paths, chosen by whether the detail cache reports
     * isEmpty. Both paths end in the same local lookup, which decides success or
     * INVALID_DATA_VALUES.
     */
    @Throws(LookoutException::class)
    override fun fetchBreachDetail(breachGuid: String,
                                   listener: IdProHostedCoreResultListener<BreachAlertDetail>) {
        var error: IdProHostedCoreError? = null
        threadUtils.throwExceptionIfOnMainThread()
        // Empty-cache path: clear it, optionally refresh GUIDs, then bulk-sync details for every
        // stored GUID.
        if (breachDetailsPersister.isEmpty()) {
            breachDetailsPersister.clearAll()
            if (breachGuidPersister.isCacheValid()) {
                error = fetchBreachGuids()
                if (error != null) {
                    listener.onFailure(error)
                    return
                }
            }
            // If the bulk sync fails, the GUID store is cleared and rebuilt from the server, and
            // the sync is retried once. A second failure goes to the listener.
            error = syncBreachDetails()
            if (error != null) {
                // Clear local cache and get breach id list from server again.
                breachGuidPersister.clearBreachCache()
                val errorFromFetchBreachGuid = fetchBreachGuids()
                if (errorFromFetchBreachGuid != null) {
                    listener.onFailure(errorFromFetchBreachGuid)
                    return
                } else {
                    val errorFromFetchBreachDetails = syncBreachDetails()
                    if (errorFromFetchBreachDetails != null) {
                        listener.onFailure(errorFromFetchBreachDetails)
                        return
                    }
                }
            }
        } else {
            // Non-empty path: deleteBreaches is first given every stored GUID, and only then is
            // the requested GUID looked up.
            breachDetailsPersister.deleteBreaches(breachGuidPersister.getAllBreaches())
            // The network is used only when this GUID has no cached detail; a cached detail is
            // served without any request.
            if (breachDetailsPersister.getBreachInfo(breachGuid) == null) {
                if (networkChecker.isNetworkAvailable()) {
                    var httpStatusCode: Int? = null
                    try {
                        // Only one GUID is present, so the breach_guids parameter is just that
                        // GUID with no comma.
                        val breachGuids =
                                listOf(breachGuid).map { it }.joinToString(",", "", "")
                        val queryParams = mutableMapOf("breach_guids" to breachGuids)
                        val request = LookoutRestRequest.GetRequestBuilder(
                            alertConfig.serviceName
                        ).headers(alertConfig.headerNameValuePairs()).urlParams(queryParams).build()
                        val response = restClientFactory.getRestClient()
                                .dispatchRequest(request)
                        httpStatusCode = response.httpStatusCode
                        if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                            error =
                                failureResponseParser.parseError(httpStatusCode, response.body)
                        } else {
                            val breachDetailResponse = breachDetailResponseParser.parseTailResponse(
                                    response.body)
                            // A null breaches list is treated as empty, so nothing is saved. A
                            // missing version is stored as 0.
                            breachDetailsPersister.saveBreachInfos(breachDetailResponse.breaches
                                    ?: listOf())
                            breachGuidPersister.saveBreaches((breachDetailResponse.breaches
                                            ?: listOf()).map {
                                BreachGuidDetails(breachGuid = it.guid,
                                        breachVersion = it.breachVersion ?: 0L)
                            })
                        }
                    } catch (e: Exception) {
                        // httpStatusCode stays null if dispatchRequest threw before a response
                        // arrived.
                        error = buildErrorFromException(e, httpStatusCode, "Fetch Breach Detail")
                    }
                } else {
                    logger.error("[BreachAlertManagerImpl] Could not fetchBreachDetail due to absence of network")
                    error = IdProHostedCoreError(IdProHostedCoreFailureReason.NO_NETWORK,
                            null,
                            IdProHostedCoreFailureReason.NO_NETWORK.toString())
                }
                if (error != null) {
                    listener.onFailure(error)
                    return
                }
            }
        }

        // Shared final step: the detail must now be in the cache; if the server did not return it,
        // the failure below is reported.
        val breachInfo = breachDetailsPersister.getBreachInfo(breachGuid)
        breachInfo?.let {
            // Status is READ when isKnownBreach is true, NEW otherwise.
            val isKnownBreach = breachGuidPersister.isKnownBreach(breachGuid)
            val breachViewStatus =
                if (isKnownBreach) {
                    BreachAlertStatus.READ
                } else {
                    BreachAlertStatus.NEW
                }
            // The listener gets the status computed before setBreachVersion runs, so a breach
            // delivered as NEW is reported as NEW even though its version is recorded right after.
            listener.onSuccess(BreachAlertDetail(breachInfo, breachViewStatus))
            if (!isKnownBreach) {
                breachGuidPersister.setBreachVersion(breachGuid, breachInfo.breachVersion ?: 0L)
            }
        }
                ?: run {
                    listener.onFailure(
                        IdProHostedCoreError(
                            IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            null,
                            "Breach Details not found."
                        )
                    )
                }
    }

    /**
     * Fetches details for every stored GUID in batches of batchSize and saves each batch as it
     * arrives. It returns null on success, or the first error.
     */
    private fun syncBreachDetails(): IdProHostedCoreError? {
        var error: IdProHostedCoreError? = null
        if (networkChecker.isNetworkAvailable()) {
            // Mutable copy, so removing finished batches does not alter the persister's data.
            val breachGuids = breachGuidPersister.getAllBreaches().toMutableList()
            var response: LookoutRestResponse? = null
            var breachDetailResponse: BreachDetailResponse? = null
            try {
                while (breachGuids.isNotEmpty()) {
                    // Reset per batch, so an exception in this dispatch is not tagged with the
                    // previous batch's status code.
                    response = null
                    // subList is a view of the first min(size, 25) GUIDs; with 10 left, the batch
                    // is all 10.
                    var partitionOfBreachGuids = breachGuids.subList(0, minOf(breachGuids.size, batchSize))
                    val breachGuidList =
                            partitionOfBreachGuids.map { it }.joinToString(",", "", "")
                    val queryParams = mutableMapOf("breach_guids" to breachGuidList)
                    val request = LookoutRestRequest.GetRequestBuilder(alertConfig.serviceName)
                            .headers(alertConfig.headerNameValuePairs()).urlParams(queryParams)
                            .build()
                    response =
                            restClientFactory.getRestClient().dispatchRequest(request)

                    if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                        breachDetailResponse =
                                breachDetailResponseParser.parseTailResponse(response.body)
                        val breaches = breachDetailResponse.breaches.orEmpty()
                        breachDetailsPersister.saveBreachInfos(breaches)
                        breachGuidPersister.saveBreaches(
                            breaches.map {
                                BreachGuidDetails(
                                    breachGuid = it.guid,
                                    breachVersion = it.breachVersion ?: 0L
                                )
                            })

                        // Removing the finished batch advances the loop; without this it would
                        // request the same batch forever.
                        breachGuids.removeAll { it in partitionOfBreachGuids }
                    } else {
                        error = failureResponseParser.parseError(
                            response.httpStatusCode,
                            response.body
                        )
                        // A non-200 status stops paging. Batches already saved stay in both
                        // stores, and the sync time below is not updated.
                        break
                    }
                }
            } catch (e: Exception) {
                // Exceptions return at once, so setLastSyncTime is skipped as well.
                return buildErrorFromException(e, response?.httpStatusCode, "Fetch Breach Detail")
            }

            if (error == null && breachDetailResponse != null) {
                // Uses the syncTime of the last successful batch response, or 0 when absent. With
                // no stored GUIDs the loop never runs, so no time is set.
                breachDetailsPersister.setLastSyncTime(breachDetailResponse.syncTime ?: 0L)
            }
            return error
        } else {
            logger.error("[BreachAlertManagerImpl] Could not fetchBreachDetail due to absence of network")
            return IdProHostedCoreError(IdProHostedCoreFailureReason.NO_NETWORK,
                    null,
                    IdProHostedCoreFailureReason.NO_NETWORK.toString())
        }
    }

    override fun clearBreachCache() {
        // Clears the GUID store and the detail cache together, so neither is left pointing at
        // entries the other has dropped.
        breachGuidPersister.clearBreachCache()
        breachDetailsPersister.clearAll()
    }

    /**
     * Ensures details are cached: an empty cache triggers a full sync, while a non-empty cache
     * only has deleteBreaches applied, with no network call.
     */
    @Throws(LookoutException::class)
    override fun warmBreachDetailCache(listener: IdProHostedCoreResultListener<String?>) {
        threadUtils.throwExceptionIfOnMainThread()

        if (breachDetailsPersister.isEmpty()) {
            breachDetailsPersister.clearAll()
            val errorFromFetchBreachDetail = syncBreachDetails()
            if (errorFromFetchBreachDetail != null) {
                listener.onFailure(errorFromFetchBreachDetail)
                return
            }
        } else {
            breachDetailsPersister.deleteBreaches(breachGuidPersister.getAllBreaches())
        }
        // The success payload is the fixed string "success"; callers cannot learn which branch
        // ran.
        listener.onSuccess("success")
    }

    /**
     * Requests the breach summary list with no query parameters, records the TTL, and passes the
     * summaries to filterBreaches. It returns null on success.
     */
    private fun fetchBreachGuids(): IdProHostedCoreError? {
        if (networkChecker.isNetworkAvailable()) {
            var error: IdProHostedCoreError? = null
            var httpStatusCode: Int? = null
            try {
                val request = LookoutRestRequest.GetRequestBuilder(alertConfig.serviceName)
                        .headers(alertConfig.headerNameValuePairs()).build()
                val response = restClientFactory.getRestClient().dispatchRequest(request)
                httpStatusCode = response.httpStatusCode
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    resultParser.parseAlertResult(response.body).let {
                        // A missing ttlMins is stored as 0.
                        breachGuidPersister.setLastFetchTime(it._ttlMins ?: 0)
                        val changedBreachGuids = breachGuidPersister.filterBreaches(it._breachSummary
                                                               .orEmpty().toSummaries())
                        // Cached details for GUIDs that filterBreaches reports as changed are
                        // dropped, so the next detail request fetches them again.
                        if (changedBreachGuids.isNotEmpty()) {
                            breachDetailsPersister.saveBreachGuids(changedBreachGuids)
                        }
                    }
                } else {
                    error = failureResponseParser.parseError(httpStatusCode, response.body)
                }
            } catch (e: Exception) {
                error = buildErrorFromException(e, httpStatusCode, "Fetch breaches")
            }
            return error
        } else {
            logger.error("[BreachAlertManagerImpl] Could not fetchBreachGuidList due to absence of network")
            return IdProHostedCoreError(IdProHostedCoreFailureReason.NO_NETWORK,
                    null,
                    IdProHostedCoreFailureReason.NO_NETWORK.toString())
        }

    }

    /**
     * Maps an exception to a failure reason and logs it. JsonSyntaxException carries no status
     * code, while the other reasons keep whatever status was captured. RateLimitException is
     * tested before LookoutRestException, so if it is a subtype it still maps to RATE_LIMITED.
     * Example log: "Could not Archive breach due to rest exception".
     */
    private fun buildErrorFromException(e: Exception,
                                        httpStatusCode: Int?,
                                        source: String): IdProHostedCoreError {
        val error: IdProHostedCoreError
        val reason: String
        when (e) {
            is JsonSyntaxException -> {
                error =
                        IdProHostedCoreError(IdProHostedCoreFailureReason.FORMAT_ERROR, null, e.message)
                reason = " due to exception"
            }
            is RateLimitException -> {
                error = IdProHostedCoreError(IdProHostedCoreFailureReason.RATE_LIMITED,
                        httpStatusCode,
                        e.message)
                reason = " as api rate limit reached"
            }
            is LookoutRestException -> {
                error = IdProHostedCoreError(IdProHostedCoreFailureReason.SERVER_ERROR,
                        httpStatusCode,
                        e.message)
                reason = " due to rest exception"
            }
            else -> {
                error = IdProHostedCoreError(IdProHostedCoreFailureReason.UNKNOWN,
                        httpStatusCode,
                        e.message)
                reason = " due to unknown error"
            }
        }
        logger.error("[BreachAlertManagerImpl] Could not $source$reason", e)
        return error
    }

    /**
     * Sends a PATCH archiving one breach. Only on HTTP 200 are the GUID saved and the detail
     * marked viewed locally.
     */
    override fun archiveBreach(guid: String, listener: IdProHostedCoreResultListener<String?>) {
        threadUtils.throwExceptionIfOnMainThread()

        var error: IdProHostedCoreError? = null
        if (networkChecker.isNetworkAvailable()) {
            var httpStatusCode: Int? = null
            try {
                // The stored version is sent only when details exist and isViewed is true;
                // otherwise 0. For example, an unviewed breach at version 7 is archived with
                // version 0.
                val version = breachGuidPersister.getBreachDetails(guid)?.takeIf {
                    it.isViewed
                }?.breachVersion ?: 0L
                val request = buildArchiveRequest(guid, version)
                val response = restClientFactory.getRestClient().dispatchRequest(request)
                httpStatusCode = response.httpStatusCode
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    breachGuidPersister.saveGuids(listOf(guid))
                    breachDetailsPersister.markViewed(guid)
                    listener.onSuccess(guid)
                    // Returns early so the shared failure call below is not also made.
                    return
                } else {
                    error = failureResponseParser.parseError(httpStatusCode, response.body)
                }
            } catch (e: Exception) {
                error = buildErrorFromException(e, httpStatusCode, "Archive breach")
            }
        } else {
            listener.onFailure(IdProHostedCoreError(IdProHostedCoreFailureReason.NO_NETWORK,
                    null,
                    IdProHostedCoreFailureReason.NO_NETWORK.toString()))
            logger.error("[BreachAlertManagerImpl] Could not archiveBreach due to absence of network")
            return
        }
        // Both the non-200 and the exception paths reach this point with error set.
        listener.onFailure(error)
    }

    /**
     * The body is the JSON produced by archiveRequestBodyBuilder from the GUID and version, sent
     * as PATCH to the configured service.
     */
    private fun buildArchiveRequest(breachGuid: String,
                                    breachVersion: Long): LookoutRestRequest {
        return LookoutRestRequest.Builder(alertConfig.serviceName,
                HttpMethod.PATCH,
                ContentType.JSON).headers(alertConfig.headerNameValuePairs()).body(
                archiveRequestBodyBuilder.serialize(breachGuid,
                        breachVersion)).build()
    }
}
