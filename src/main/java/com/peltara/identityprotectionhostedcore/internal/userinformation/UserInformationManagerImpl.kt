/*
 * Manages a user's stored personal identifiers against a remote user-information service. Each
 * listener-based entry point must run off the main thread, and each reports through its result
 * listener. Add methods normalize and validate input and send a JSON PATCH. Remove, label update
 * and remove-all send PATCH or DELETE requests, and fetchUserProfile sends a GET. All requests go
 * through executeRequest, which checks the network, runs a callback, dispatches, and turns status
 * codes or exceptions into a UserInformationResult. Parsed success responses go to the listener
 * first and are then cached with the server's expiry time. fetchUserProfile can answer from that
 * cache without a request while the stored expiry has not passed.
 */
package com.peltara.identityprotectionhostedcore.internal.userinformation

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.peltara.androidcommons.util.NetworkChecker
import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.identityprotectionhostedcore.IdProHostedCoreError
import com.peltara.identityprotectionhostedcore.IdProHostedCoreFailureReason
import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener
import com.peltara.identityprotectionhostedcore.internal.AssociatedInformation
import com.peltara.identityprotectionhostedcore.internal.AssociatedInformationType
import com.peltara.identityprotectionhostedcore.internal.ErrorResponseParser
import com.peltara.identityprotectionhostedcore.internal.breach.BreachCache
import com.peltara.identityprotectionhostedcore.internal.breach.BreachProvider
import com.peltara.identityprotectionhostedcore.internal.breach.BreachRepository
import com.peltara.identityprotectionhostedcore.internal.userinformation.cache.UserInfoCacheExpiryManager
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationRequestEntry
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationDataResponse
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationRequestBody
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationRequestBuilder
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationResponseParser
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationConfig
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationManager
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType
import com.peltara.identityprotectionhostedcore.userinformation.model.SocialMediaService
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformation
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformationData
import com.peltara.restclient.ContentType
import com.peltara.restclient.HttpMethod
import com.peltara.restclient.LookoutRestClientFactory
import com.peltara.restclient.LookoutRestException
import com.peltara.restclient.LookoutRestRequest
import com.peltara.restclient.rate.RateLimitException
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.Arrays
import org.json.JSONException

/**
 * Implements UserInformationManager by combining injected collaborators. The request builder
 * serializes bodies, the response parser decides success and parses bodies, the error parser maps
 * failures, the validator and normalizer check input, the expiry manager caches the profile, and
 * the breach stores are emptied whenever data changes. Every constructor argument is a
 * collaborator, so tests can supply their own instances through this primary constructor.
 */
internal class UserInformationManagerImpl(
    private val userInformationConfig: UserInformationConfig,
    private val restClientFactory: LookoutRestClientFactory,
    private val networkChecker: NetworkChecker,
    private val threadUtils: ThreadUtils,
    private val userInformationRequestBuilder: UserInformationRequestBuilder,
    private val userInformationResponseParser: UserInformationResponseParser,
    private val failureResponseParser: ErrorResponseParser,
    private val userInformationValidator: UserInfoValidator,
    private val userInformationNormalizer: UserInfoStringUtils,
    private val userInformationCache: UserInfoCacheExpiryManager,
    private val breachGuidPersister: BreachRepository,
    private val breachDetailsPersister: BreachCache
) : UserInformationManager {

    companion object {
        /**
         * One logger shared by all instances; every failure path logs here with the operation name
         * before reporting to the listener.
         */
        private val logger = LoggerFactory.getLogger(UserInformationManagerImpl::class.java)
    }

    /**
     * Convenience constructor that builds the default collaborators from the Android Context. Gson
     * backs the request builder, and the context-bound cache and breach stores come from
     * BreachProvider. The response parser, validator and string utilities are passed as the
     * objects themselves, not new instances.
     */
    constructor(
        context: Context,
        userInformationConfig: UserInformationConfig,
        restClientFactory: LookoutRestClientFactory,
        networkChecker: NetworkChecker,
        threadUtils: ThreadUtils
    ) : this(
        userInformationConfig,
        restClientFactory,
        networkChecker,
        threadUtils,
        UserInformationRequestBuilder(Gson()),
        UserInformationResponseParser,
        ErrorResponseParser(),
        UserInfoValidator,
        UserInfoStringUtils,
        UserInfoCacheExpiryManager(context),
        BreachProvider.provideBreachRepository(context),
        BreachProvider.provideBreachCache(context)
    )

    /**
     * Outcome of one request or of validation: exactly one of error or successResponseBody is
     * normally set, and an instance with both null means validation passed. Callers look for a
     * body first and treat a missing body as failure.
     */
    class UserInformationResult(
        val error: IdProHostedCoreError? = null,
        val successResponseBody: ByteArray? = null
    ) {
        // Equality is custom because a ByteArray compares by identity by default. Here two results
        // with separate arrays holding the same bytes, e.g. two copies of byteArrayOf(1, 2) with
        // equal errors, are equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Exact class match, so no other type ever equals a result, even one with the same
            // fields.
            if (other?.javaClass != UserInformationResult::class.java) return false

            other as UserInformationResult
            if (error != other.error) return false
            // Both bodies must be null, or both non-null with identical contents. A null body
            // against a non-null body, in either order, makes the results unequal.
            if (successResponseBody != null) {
                if (other.successResponseBody == null) {
                    return false
                }
                if (!successResponseBody.contentEquals(other.successResponseBody)) {
                    return false
                }
            } else if (other.successResponseBody != null) {
                return false
            }
            return true
        }

        // Kept consistent with equals by hashing the array contents rather than the array
        // reference, so equal results land in the same hash bucket.
        override fun hashCode(): Int {
            var result = error?.hashCode() ?: 0
            // Standard 31-multiplier combination; a null error or null body contributes 0.
            result = 31 * result + (successResponseBody?.contentHashCode() ?: 0)
            return result
        }

        // Arrays.toString prints the body bytes as numbers, since printing the array directly
        // would show only its reference.
        override fun toString(): String {
            return "UserInformationResult(error=$error, successResponseBody=${Arrays.toString(successResponseBody)})"
        }
    }

    /**
     * Runs one request and never throws for request failures; every outcome comes back as a
     * UserInformationResult. The operation string only labels log lines. onSuccess runs once the
     * network check passes, before the request is dispatched, so its side effects happen even if
     * the request later fails.
     */
    internal fun executeRequest(
        request: LookoutRestRequest,
        operation: String,
        onSuccess: () -> Unit
    ): UserInformationResult {
        // With no network, the callback is skipped and nothing is sent; the error's message is the
        // enum's own name.
        return if (!networkChecker.isNetworkAvailable) {
            val result = UserInformationResult(
                error = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.NO_NETWORK,
                    message = IdProHostedCoreFailureReason.NO_NETWORK.name
                )
            )
            result
        } else {
            // Callers pass a block that clears the cached profile, the cache expiry and breach
            // data. fetchUserProfile passes an empty block, so a fetch leaves existing caches
            // intact.
            onSuccess()
            var result: UserInformationResult
            try {
                // Only this dispatch and the status check sit inside the try; parsing of the
                // returned body happens later in the caller, outside these catch clauses.
                val response = restClientFactory.getRestClient().dispatchRequest(request)
                val responseCode = response.httpStatusCode
                // The parser decides which status codes count as success for each HTTP method, so
                // the same code can be a success for one method and a failure for another.
                if (userInformationResponseParser.isExpectedStatus(responseCode, request.httpMethod)) {
                    // The body is returned as received and may be null. Callers treat a null body
                    // as failure, falling back to an UNKNOWN error because this result carries no
                    // error either.
                    return UserInformationResult(successResponseBody = response.body)
                } else {
                    // For an unexpected status, the error parser builds the error from the code
                    // and raw body; the body is also logged as text.
                    val parserError =
                        failureResponseParser.parseError(responseCode, response.body)
                    logger.error("[UserInformationManagerImpl] $operation user information failure: statusCode: ${response.httpStatusCode}, message: ${if (response.body != null) String(
                        response.body
                    ) else ""}")
                    return UserInformationResult(error = parserError)
                }
            } catch (e: RateLimitException) {
                val parserError = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.RATE_LIMITED,
                    message = e.message
                )
                logger.error("[UserInformationManagerImpl] $operation user information failure due to rate limit", e)
                result = UserInformationResult(error = parserError)
            } catch (e: LookoutRestException) {
                // Lookout Rest Exception - not an http status code
                val parserError = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.SERVER_ERROR,
                    message = e.message
                )
                logger.error("[UserInformationManagerImpl] $operation user information failure due to rest exception", e)
                result = UserInformationResult(error = parserError)
            } catch (e: JsonSyntaxException) {
                // JSON Syntax Exception
                val parserError = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                    message = e.message
                )
                logger.error("[UserInformationManagerImpl] $operation user information failure due to json syntax exception", e)
                result = UserInformationResult(error = parserError)
            } catch (e: JSONException) {
                // JSON Exception
                val parserError = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                    message = e.message
                )
                logger.error("[UserInformationManagerImpl] $operation user information failure due to json exception", e)
                result = UserInformationResult(error = parserError)
            } catch (e: Exception) {
                val parserError = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.UNKNOWN,
                    message = e.message
                )
                logger.error("[UserInformationManagerImpl] $operation user information failure due to unknown exception", e)
                result = UserInformationResult(error = parserError)
            }

            // Reached only after a catch clause; success and status failures already returned from
            // inside the try.
            result
        }
    }

    /**
     * Generic add path; values are always space-stripped because isNormalized is fixed to false
     * here.
     */
    override fun addUserInformation(
        userInformationType: UserInformationType,
        userInformation:String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        return addUserInformationWithNormalizer(
            userInformationType = userInformationType,
            userInformation = userInformation,
            label = label,
            isNormalized = false,
            resultListener = resultListener)
    }

    /**
     * Shared add path for any UserInformationType, including types that have no dedicated method
     * such as email, username, credit card and driver's license. When called with a type like
     * PassportInfo, no country code is passed, so the secondary checks in validateUserInformation
     * are skipped.
     */
    override fun addUserInformationWithNormalizer(
        userInformationType: UserInformationType,
        userInformation:String,
        label: String?,
        isNormalized: Boolean,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        // Enforces the off-main-thread rule first, because the request below is dispatched
        // synchronously on the calling thread.
        threadUtils.throwExceptionIfOnMainThread()

        // isNormalized true means the caller's value is used untouched, so it is validated and
        // sent exactly as given.
        val normalizedUserInformation = if (isNormalized) {
            userInformation
        } else {
            userInformationNormalizer.removeSpaces(userInformation)
        }
        // Labels are only trimmed, keeping inner spaces; a null label stays null and is neither
        // validated nor sent.
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = userInformationType,
            value = normalizedUserInformation,
            label = normalizedLabel
        )
        // A validation error ends the call here, so invalid input never reaches the network or
        // clears any cache.
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // The entry carries the normalized value and trimmed label, not the raw input.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedUserInformation,
            type = userInformationType,
            label = normalizedLabel
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * Passport numbers and country codes are both space-stripped. The country goes along as a
     * CountryCode associated item, and validation requires it to be exactly two letters.
     */
    override fun addPassportInformation(
        passportNumber: String,
        passportCountry: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        // Stripping happens before validation, so the length and character checks see the stripped
        // value.
        val normalizedNumber = userInformationNormalizer.removeSpaces(passportNumber)
        val normalizedCountry = userInformationNormalizer.removeSpaces(passportCountry)
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.PassportInfo,
            value = normalizedNumber,
            secondaryValue = normalizedCountry,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // The country code is always attached because it is a non-null String here.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedNumber,
            type = UserInformationType.PassportInfo,
            label = normalizedLabel,
            associateInformation = listOf(
                AssociatedInformation(
                    information = normalizedCountry,
                    associatedInformationType = AssociatedInformationType.CountryCode
                )
            )
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * Follows the same steps as the passport path, but national numbers must be plain
     * alphanumeric, with no hyphens allowed. The country also travels as a CountryCode associated
     * item.
     */
    override fun addNationalIdentityInformation(
        nationalIdentityNumber: String,
        countryCode: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedNumber = userInformationNormalizer.removeSpaces(nationalIdentityNumber)
        val normalizedCountry = userInformationNormalizer.removeSpaces(countryCode)
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.NationalInfo,
            value = normalizedNumber,
            secondaryValue = normalizedCountry,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // The two-letter country code is attached as CountryCode, the same associated type the
        // passport path uses.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedNumber,
            type = UserInformationType.NationalInfo,
            label = normalizedLabel,
            associateInformation = listOf(
                AssociatedInformation(
                    information = normalizedCountry,
                    associatedInformationType = AssociatedInformationType.CountryCode
                )
            )
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * Phone numbers are validated against shortLengthRange as numeric. The country code is
     * stripped, checked as numeric, and sent as NumericCountryCode rather than CountryCode.
     */
    override fun addPhoneNumberInformation(
        phoneNumber: String,
        countryCode: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedNumber = userInformationNormalizer.removeSpaces(phoneNumber)
        val normalizedCountry = userInformationNormalizer.removeSpaces(countryCode)
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.PhoneNumber,
            value = normalizedNumber,
            secondaryValue = normalizedCountry,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // NumericCountryCode distinguishes a dialing code such as "44" from the two-letter codes
        // sent for passports and national IDs.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedNumber,
            type = UserInformationType.PhoneNumber,
            label = normalizedLabel,
            associateInformation = listOf(
                AssociatedInformation(
                    information = normalizedCountry,
                    associatedInformationType = AssociatedInformationType.NumericCountryCode
                )
            )
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * The medical ID is space-stripped, while the optional provider name is only trimmed, so its
     * inner spaces survive and are allowed by isAlphanumericWithSpaces.
     */
    override fun addMedicalInformation(
        medicalId: String,
        providerName: String?,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedNumber = userInformationNormalizer.removeSpaces(medicalId)
        // normalizedCountry holds the trimmed providerName here; when it is null the provider
        // check is skipped and no associated item is sent.
        val normalizedCountry = providerName?.trim()
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.MedicalInfo,
            value = normalizedNumber,
            secondaryValue = normalizedCountry,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // associateInformation is null rather than an empty list when no provider is given.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedNumber,
            type = UserInformationType.MedicalInfo,
            label = normalizedLabel,
            associateInformation = normalizedCountry?.let {
                listOf(
                    AssociatedInformation(
                        information = it,
                        associatedInformationType = AssociatedInformationType.MedicalProviderName
                    )
                )
            }
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * The account number must be numeric within longLengthRange. The optional routing number is
     * stripped and checked, and it is attached as BankRoutingNumber only when present.
     */
    override fun addBankAccountInformation(
        accountNumber: String,
        routingNumber: String?,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedNumber = userInformationNormalizer.removeSpaces(accountNumber)
        // let keeps a null routing number null instead of stripping it, so a missing routing
        // number skips both validation and the associated item.
        val normalizedRouting = routingNumber?.let { userInformationNormalizer.removeSpaces(it) }
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.BankInfo,
            value = normalizedNumber,
            secondaryValue = normalizedRouting,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // As with the medical path, a null routing number leaves associateInformation null.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedNumber,
            type = UserInformationType.BankInfo,
            label = normalizedLabel,
            associateInformation = normalizedRouting?.let {
                listOf(
                    AssociatedInformation(
                        information = it,
                        associatedInformationType = AssociatedInformationType.BankRoutingNumber
                    )
                )
            }
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * The username is stripped and must contain no whitespace. The service enum's name is sent as
     * the SocialMediaType item and needs no validation, since any SocialMediaService value is
     * accepted.
     */
    override fun addSocialMediaInformation(
        userName: String,
        socialMediaService: SocialMediaService,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedUserName = userInformationNormalizer.removeSpaces(userName)
        val normalizedLabel = label?.trim()

        val validationResult = validateUserInformation(
            type = UserInformationType.SocialMediaInfo,
            value = normalizedUserName,
            label = normalizedLabel
        )
        validationResult.error?.let {
            resultListener.onFailure(it)
            return
        }

        // socialMediaService.name is the enum constant's declared name, sent as text.
        val userInformationData = UserInformationRequestEntry(
            value = normalizedUserName,
            type = UserInformationType.SocialMediaInfo,
            label = normalizedLabel,
            associateInformation = listOf(
                AssociatedInformation(
                    information = socialMediaService.name,
                    associatedInformationType = AssociatedInformationType.SocialMediaType
                )
            )
        )
        addUserInformationData(
            userInformationData = userInformationData,
            listener = resultListener
        )
    }

    /**
     * Turns an add result into a listener call. A body is parsed into UpdatedUserInformation for
     * the given type, and the listener hears success before the new profile is cached. A missing
     * body reports result.error, or a generic UNKNOWN error when none was set.
     */
    internal fun handleResult(
        result: UserInformationResult,
        type: UserInformationType,
        listener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        // Parsing runs outside executeRequest's catch clauses. An exception thrown here propagates
        // to the caller; the add path catches only JsonSyntaxException.
        result.successResponseBody?.let {
            val userInformationResponse =
                userInformationResponseParser.parseUpdateUserInformationResponse(it)
            val updatedUserInformation = userInformationResponseParser.toUpdatedUserInformation(
                userInformationResponse,
                type
            )
            // The listener is called before caching, so a listener that fetches straight away may
            // still find the cache empty after the earlier clearing.
            listener.onSuccess(updatedUserInformation)
            // A response with no expiry time caches with 0.
            userInformationCache.cacheUserInformation(
                updatedUserInformation.userInformation,
                userInformationResponse.expiryTime ?: 0
            )
        } ?: listener.onFailure(result.error ?: IdProHostedCoreError(
            failureReason = IdProHostedCoreFailureReason.UNKNOWN,
            message = "unknown error executing the rest request"
        ))
    }

    /**
     * Sends one add entry as a PATCH whose body holds only addData, then reports through
     * handleResult. Serialization, dispatch and parsing all run in this try, so a
     * JsonSyntaxException from any of them becomes a FORMAT_ERROR failure.
     */
    private fun addUserInformationData(
        userInformationData: UserInformationRequestEntry,
        listener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        try {
            // The request body is wrapped as a single-item addData list, so each add call carries
            // exactly one entry.
            val body = userInformationRequestBuilder.serialize(
                UserInformationRequestBody(
                    addData = listOf(userInformationData)
                )
            )
            // The endpoint comes from the config's service name; PATCH with a JSON content type is
            // shared by the add, remove and label-update paths.
            val request = LookoutRestRequest.Builder(
                userInformationConfig.getServiceName(),
                HttpMethod.PATCH,
                ContentType.JSON
            )
                .body(body)
                .build()

            // The callback clears the in-memory profile, the stored expiry, the breach ID store
            // and breach details before dispatch. Any later fetch therefore goes to the network,
            // because the expiry read back will be missing.
            val result = executeRequest(request, operation = "Add") {
                UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation = null
                userInformationCache.expiryStore.clearExpiry()
                breachGuidPersister.invalidate()
                breachDetailsPersister.clearAll()
            }

            // An entry built without a type is reported as Unknown; the add paths here always set
            // one.
            handleResult(result, userInformationData.type ?: UserInformationType.Unknown, listener)
        } catch (e: JsonSyntaxException) {
            // here we get incorrect payload body exception
            val error = IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                message = e.message
            )

            // Despite the message text, this log also covers JSON errors raised while parsing the
            // response inside handleResult.
            logger.error("[UserInformationManagerImpl] Add user information, json syntax exception while preparing body", e)
            listener.onFailure(error)
        }
    }

    /**
     * Returns the full profile, preferring the cached copy. Cache use needs three things: a stored
     * expiry above 0, the current time not past it, and a non-null in-memory profile. Missing any
     * one leads to a GET. The fetch does not clear caches, and a successful fetch caches the new
     * profile and expiry.
     */
    override fun fetchUserProfile(
        resultListener: IdProHostedCoreResultListener<UserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        try {
            // if there is no expiry time saved or we the current time is past the cache expiry time
            // then this is probably the first time we try fetching the user profile so we will go
            // ahead and perform the call since we have to get
            // the expiry time for the cache to work properly
            val sharedPreferences = userInformationCache.expiryStore.sharedPreferences
            // The expiry is read straight from the expiry store's SharedPreferences under this
            // key; 0 means never stored or cleared.
            val cacheExpiryTime = sharedPreferences.getLong(
                "user_info_cache_expiry",
                0
            )

            // Worked case: with expiry 1,000,000 ms, a clock reading of 1,000,000 still uses the
            // cache and 1,000,001 does not. Even in range, a null in-memory profile falls through
            // to the network, as happens when the process restarted but preferences survived.
            if (cacheExpiryTime > 0 && userInformationCache.systemWrapper.currentTimeMillis() <= cacheExpiryTime) {
                // if the current time is less than or equal to the cache expiry time, then we know
                // that the cache is ready to be consumed as long as there is something
                // cached in the cache store
                UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation
                    ?.let {
                        resultListener.onSuccess(it)
                        return@fetchUserProfile
                    }
            }

            // GET without a body; the service name alone identifies the resource.
            val request = LookoutRestRequest.Builder(
                userInformationConfig.getServiceName(),
                HttpMethod.GET,
                ContentType.JSON
            )
                .build()

            // An empty callback, so the caches stay intact whether the fetch succeeds or fails.
            val result = executeRequest(request, operation = "Fetch", onSuccess = {})

            // A null body covers both failure and a success whose body was null; both report
            // result.error or the UNKNOWN fallback.
            result.successResponseBody?.let {
                val userInformationFetchResponse =
                    userInformationResponseParser.parseUserInformationFetchResponse(it)
                val userInformationList: List<UserInformationDataResponse> =
                    userInformationFetchResponse.data ?: emptyList()
                val builder = UserInformation.Builder()
                // Each entry goes to the list of its type; entries of another type are left out
                val byType = userInformationList.map { UserInformationData(it) }.groupBy { it.userInfoType }
                // Each builder list is set even when empty, using orEmpty, so absent types become
                // empty lists rather than null. Entries of types not assigned here, such as
                // Unknown, are dropped from the profile.
                builder.emailAddresses = byType[UserInformationType.EmailAddress].orEmpty()
                builder.phoneNumbers = byType[UserInformationType.PhoneNumber].orEmpty()
                builder.medicalIds = byType[UserInformationType.MedicalInfo].orEmpty()
                builder.nationalIds = byType[UserInformationType.NationalInfo].orEmpty()
                builder.driversLicenses = byType[UserInformationType.DriversLicense].orEmpty()
                builder.bankAccounts = byType[UserInformationType.BankInfo].orEmpty()
                builder.creditCards = byType[UserInformationType.CreditCard].orEmpty()
                builder.userAccounts = byType[UserInformationType.Username].orEmpty()
                builder.passportAccounts = byType[UserInformationType.PassportInfo].orEmpty()
                builder.socialMediaAccounts = byType[UserInformationType.SocialMediaInfo].orEmpty()
                val userInformation = builder.build()

                // As in handleResult, the listener is notified before the fetched profile and its
                // expiry are cached; a missing expiry caches as 0.
                resultListener.onSuccess(userInformation)
                // Since this is user information fetch we will cache the user
                // information list from fetch and also its expiry time
                userInformationCache.cacheUserInformation(
                    userInformation,
                    userInformationFetchResponse.expiryTime ?: 0
                )
            } ?: resultListener.onFailure(result.error ?: IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.UNKNOWN,
                message = "unknown error executing the rest request"
            ))
        } catch (e: JsonSyntaxException) {
            // here we get incorrect payload body exception
            val error = IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                message = e.message
            )

            logger.error("[UserInformationManagerImpl] Fetch user information, json syntax exception while preparing body", e)
            resultListener.onFailure(error)
        }
    }

    /**
     * Deletes one item by GUID: the PATCH body holds only deleteData with an entry whose only
     * field is the GUID. Caches are cleared before dispatch. A successful response is parsed and
     * cached just as for an add, with the type reported as Unknown.
     */
    override fun remove(
        userInformationGuid: String,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        try {
            // Only the GUID is set; the value, type and label stay at their defaults.
            val userInfoToDelete = UserInformationRequestEntry(guid = userInformationGuid)

            val body = userInformationRequestBuilder.serialize(
                UserInformationRequestBody(
                    deleteData = listOf(userInfoToDelete)
                )
            )

            val request = LookoutRestRequest.Builder(
                userInformationConfig.getServiceName(),
                HttpMethod.PATCH,
                ContentType.JSON
            )
                .body(body)
                .build()

            // Same clearing as the add path, so even a failed removal leaves the local profile and
            // breach data cleared.
            val result = executeRequest(request, "Remove") {
                UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation = null
                userInformationCache.expiryStore.clearExpiry()
                breachGuidPersister.invalidate()
                breachDetailsPersister.clearAll()
            }

            // The response is parsed here directly rather than through handleResult, but with the
            // same order: listener first, then cache.
            result.successResponseBody?.let {
                val responseBody =
                    userInformationResponseParser.parseUpdateUserInformationResponse(it)
                // Unknown is passed because a removal is identified only by GUID and the item's
                // type is not known here.
                val updatedUserInformation =
                    userInformationResponseParser.toUpdatedUserInformation(
                        responseBody,
                        UserInformationType.Unknown
                    )
                resultListener.onSuccess(updatedUserInformation)
                userInformationCache.cacheUserInformation(
                    updatedUserInformation.userInformation,
                    responseBody.expiryTime ?: 0
                )
            } ?:
                resultListener.onFailure(result.error ?: IdProHostedCoreError(
                        IdProHostedCoreFailureReason.UNKNOWN,
                        message = "unknown error executing the rest request")
                )
        } catch (e: JsonSyntaxException) {
            // here we get incorrect payload body exception
            val error = IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                message = e.message
            )

            logger.error("[UserInformationManagerImpl] Remove user information, json syntax exception while preparing body", e)
            resultListener.onFailure(error)
        }
    }

    /**
     * Changes only an item's label. A non-null trimmed label must have a length within
     * byteValueRange, checked before any request. A null label is sent as the entry's label with
     * no check.
     */
    override fun updateLabel(
        userInformationGuid: String,
        label: String?,
        resultListener: IdProHostedCoreResultListener<UpdatedUserInformation>
    ) {
        threadUtils.throwExceptionIfOnMainThread()

        val normalizedLabel = label?.trim()
        normalizedLabel?.let {
            // This is the same length rule validateUserInformation applies to labels on add,
            // repeated here because updates skip that method.
            if (it.length !in userInformationValidator.byteValueRange) {
                val error = IdProHostedCoreError(
                    failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                    message = "Invalid label while updating"
                )
                resultListener.onFailure(error)
                return
            }
        }

        try {
            // The entry pairs the GUID with the new label; no value or type is sent.
            val userInfoToUpdate = UserInformationRequestEntry(guid = userInformationGuid, label = normalizedLabel)

            // deleteData and addData are set to null explicitly, so only updateData goes into the
            // body.
            val body = userInformationRequestBuilder.serialize(
                UserInformationRequestBody(
                    deleteData = null,
                    updateData = listOf(userInfoToUpdate),
                    addData = null
                )
            )

            val request = LookoutRestRequest.Builder(
                userInformationConfig.getServiceName(),
                HttpMethod.PATCH,
                ContentType.JSON
            )
                .body(body)
                .build()

            // Clears the same caches as add and remove before dispatch.
            val result = executeRequest(request, "Update") {
                UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation = null
                userInformationCache.expiryStore.clearExpiry()
                breachGuidPersister.invalidate()
                breachDetailsPersister.clearAll()
            }

            // As in remove, the result is reported as Unknown type, and the response is cached
            // after the listener is told.
            result.successResponseBody?.let {
                val responseBody =
                    userInformationResponseParser.parseUpdateUserInformationResponse(it)
                val updatedUserInformation =
                    userInformationResponseParser.toUpdatedUserInformation(
                        responseBody,
                        UserInformationType.Unknown
                    )
                resultListener.onSuccess(updatedUserInformation)
                userInformationCache.cacheUserInformation(
                    updatedUserInformation.userInformation,
                    responseBody.expiryTime ?: 0
                )
            } ?:
                resultListener.onFailure(result.error ?: IdProHostedCoreError(
                    IdProHostedCoreFailureReason.UNKNOWN,
                    message = "unknown error executing the rest request")
                )
        } catch (e: JsonSyntaxException) {
            val error = IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                message = e.message
            )
            logger.error("[UserInformationManagerImpl] Update user information, json syntax exception while preparing body", e)
            resultListener.onFailure(error)
        }
    }

    /**
     * Deletes everything with a body-less DELETE. Success needs a non-null response body, but that
     * body is never parsed. The listener receives an empty UserInformation built locally, and
     * nothing is written to the cache afterwards.
     */
    override fun removeAll(resultListener: IdProHostedCoreResultListener<UserInformation>) {
        threadUtils.throwExceptionIfOnMainThread()

        try {
            // DELETE carries no body, so the JSON content type only labels the request.
            val request = LookoutRestRequest.Builder(
                userInformationConfig.getServiceName(),
                HttpMethod.DELETE,
                ContentType.JSON
            )
                .build()

            // Unlike the other mutating paths, this one calls clearBreachCache on the breach ID
            // store rather than invalidate.
            val result = executeRequest(request, "Remove all") {
                UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation = null
                userInformationCache.expiryStore.clearExpiry()
                breachGuidPersister.clearBreachCache()
                breachDetailsPersister.clearAll()
            }

            // A success status with a null body also lands here and is reported as a failure, with
            // the UNKNOWN fallback error.
            if (result.successResponseBody == null ) {
                resultListener.onFailure(result.error ?: IdProHostedCoreError(
                    IdProHostedCoreFailureReason.UNKNOWN,
                    message = "unknown error executing the rest request")
                )
            } else {
                // An empty builder yields the profile the caller should now see locally, since the
                // response content is not used.
                val userInformation = UserInformation.Builder().build()
                resultListener.onSuccess(userInformation)
            }
        } catch (e: JsonSyntaxException) {
            // here we get incorrect payload body exception
            val error = IdProHostedCoreError(
                failureReason = IdProHostedCoreFailureReason.FORMAT_ERROR,
                message = e.message
            )

            // Only request building sits in this try besides dispatch, and no body is serialized
            // here. This clause can only fire if building the request throws JsonSyntaxException.
            logger.error("[UserInformationManagerImpl] Remove all user information, json syntax exception while preparing body", e)
            resultListener.onFailure(error)
        }
    }

    /**
     * Checks one value by type and returns a UserInformationResult carrying only an error, or an
     * empty result when valid. The type rules run first and the label check runs last, so a bad
     * value is reported even when the label is also bad. secondaryValue defaults to null, and each
     * secondary check is skipped when it is null.
     */
    private fun validateUserInformation(
        type: UserInformationType,
        value: String,
        secondaryValue: String? = null,
        label: String?
    ): UserInformationResult {
        // Each branch returns on the first failing rule; passing branches fall through to the
        // shared label check.
        when (type) {
            UserInformationType.EmailAddress -> {
                if (!userInformationValidator.isValidLength(value) ||
                    !value.contains("@") ||
                    !value.contains(".") ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Email Address"
                        )
                    )
                }
            }
            // Usernames and social media usernames share the same three rules: valid length, no
            // whitespace, and valid UTF-8.
            UserInformationType.Username -> {
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.hasNoWhitespace(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Username"
                        )
                    )
                }
            }
            // Passport numbers allow hyphens. The country code must be exactly two characters that
            // pass isAlphabetic, so "USA" fails on length alone.
            UserInformationType.PassportInfo -> {
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.isAlphanumericWithHyphens(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Passport Number"
                        )
                    )
                }
                // Validate Country Code
                secondaryValue?.let {
                    // The length check runs first, so isAlphabetic is called only on two-character
                    // codes.
                    if (
                        it.length != 2 ||
                        !userInformationValidator.isAlphabetic(it)
                    ) {
                        return UserInformationResult(
                            error = IdProHostedCoreError(
                                failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                                message = "Invalid Passport Country Code"
                            )
                        )
                    }
                }
            }
            // Same layout as the passport branch, but the number must be strictly alphanumeric, so
            // a hyphenated national number is rejected.
            UserInformationType.NationalInfo -> {
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.isAlphanumeric(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid National Identity Number"
                        )
                    )
                }
                // Validate Country Code
                secondaryValue?.let {
                    // The same two-character alphabetic rule as for passports, with a distinct
                    // message so callers can tell which field failed.
                    if (
                        it.length != 2 ||
                        !userInformationValidator.isAlphabetic(it)
                    ) {
                        return UserInformationResult(
                            error = IdProHostedCoreError(
                                failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                                message = "Invalid National Identity Country Code"
                            )
                        )
                    }
                }
            }
            // Phone numbers use shortLengthRange and a numeric check, with no UTF-8 check, since a
            // numeric value is assumed to pass that anyway.
            UserInformationType.PhoneNumber -> {
                if (
                    value.length !in userInformationValidator.shortLengthRange ||
                    !userInformationValidator.isNumeric(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Phone Number"
                        )
                    )
                }
                // Validate Phone Country Code
                secondaryValue?.let {
                    // The dialing code uses the general isValidLength rule plus a numeric check,
                    // unlike the two-letter country codes above.
                    if (
                        !userInformationValidator.isValidLength(it) ||
                        !userInformationValidator.isNumeric(it)
                    ) {
                        return UserInformationResult(
                            error = IdProHostedCoreError(
                                failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                                message = "Invalid Phone Number Country Code"
                            )
                        )
                    }
                }
            }
            // Medical IDs allow hyphens; the provider name allows spaces because it was only
            // trimmed, not stripped.
            UserInformationType.MedicalInfo -> {
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.isAlphanumericWithHyphens(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Medical Id"
                        )
                    )
                }
                // Validate Health Provider
                secondaryValue?.let {
                    // The provider is validated only when given, and it is sent only when given.
                    if (
                        !userInformationValidator.isValidLength(it) ||
                        !userInformationValidator.isAlphanumericWithSpaces(it) ||
                        !userInformationValidator.isValidUtf8(it)
                    ) {
                        return UserInformationResult(
                            error = IdProHostedCoreError(
                                failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                                message = "Invalid Health Provider"
                            )
                        )
                    }
                }
            }
            // The account number is checked numerically against longLengthRange, and the routing
            // value against nameLengthRange as alphanumeric UTF-8.
            UserInformationType.BankInfo -> {
                // Validate account number
                if (
                    value.length !in userInformationValidator.longLengthRange ||
                    !userInformationValidator.isNumeric(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Bank Account Number"
                        )
                    )
                }
                // Validate routing info
                secondaryValue?.let {
                    // Routing values may contain letters here, since isAlphanumeric is used rather
                    // than isNumeric.
                    if (
                        it.length !in userInformationValidator.nameLengthRange ||
                        !userInformationValidator.isAlphanumeric(it) ||
                        !userInformationValidator.isValidUtf8(it)
                    ) {
                        return UserInformationResult(
                            error = IdProHostedCoreError(
                                failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                                message = "Invalid Bank Account Routing Info"
                            )
                        )
                    }
                }
            }
            // Reached only through the generic add path; card numbers must be numeric within
            // mediumLengthRange.
            UserInformationType.CreditCard -> {
                // Validate credit card number
                if (
                    value.length !in userInformationValidator.mediumLengthRange ||
                    !userInformationValidator.isNumeric(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Credit Card Number"
                        )
                    )
                }
            }
            // Reached only through the generic add path; license numbers may contain hyphens and
            // whatever isAlphanumericWithWildcardsAndHyphens accepts.
            UserInformationType.DriversLicense -> {
                // Validate DL number
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.isAlphanumericWithWildcardsAndHyphens(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Drivers License Number"
                        )
                    )
                }
            }
            // The social media service itself is not checked here; only the username is validated.
            UserInformationType.SocialMediaInfo -> {
                if (
                    !userInformationValidator.isValidLength(value) ||
                    !userInformationValidator.hasNoWhitespace(value) ||
                    !userInformationValidator.isValidUtf8(value)
                ) {
                    return UserInformationResult(
                        error = IdProHostedCoreError(
                            failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                            message = "Invalid Social Media Account Username"
                        )
                    )
                }
            }
            else -> {
                // Unlisted types such as Unknown are not rejected. They are logged and still go
                // through the label check, so the caller can send them.
                logger.warn("[UserInformationManagerImpl] unexpected UserInformationType received in validateUserInformation")
            }
        }

        // Validate label
        label?.let {
            // The label's character count must lie in byteValueRange; the message includes the
            // type, for example "Invalid PhoneNumber label".
            if (it.length !in userInformationValidator.byteValueRange) {
                return UserInformationResult(
                    error = IdProHostedCoreError(
                        failureReason = IdProHostedCoreFailureReason.INVALID_DATA_VALUES,
                        message = "Invalid $type label"
                    )
                )
            }
        }

        // An empty result, with both fields null, signals success; callers read only its error
        // field.
        return UserInformationResult()
    }
}
