/*
 * Turns a raw URL string into a CategorizedUrl. categorizeUrl first normalises the URL (scheme,
 * host, positive port, path) and strips parameters, query, fragment and trailing slashes.
 * Unparsable, about:blank or invalid URLs get an uncategorised NONE result. Otherwise it looks up
 * the exact key in the cache, then cascading entries of parent domains, and only then calls a
 * remote categoriser: pcpUrlCategorizer when the DNS-only REST API is enabled, else
 * pcpClient.pcpSource with local category resolution and deny-list merging. Cache hits are either
 * re-stamped or re-evaluated by applyCategoryRules, which picks one category through
 * selectCategory and CategoryPriority, and remote results are written back to urlCache.
 */
package com.peltara.safebrowsingcore.internal

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.URLUtils
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonplatform.Components
import com.peltara.pcp.UrlCategorizationResponse
import com.peltara.safebrowsingcore.CategoryPriority
import com.peltara.safebrowsingcore.CategorizedUrl
import com.peltara.safebrowsingcore.lookoutpcp.PcpUrlCategorizer
import com.peltara.safebrowsingcore.PcpWebContentGroupProvider
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SafeBrowsingSignal
import com.peltara.safebrowsingcore.SafeBrowsingUtils
import com.peltara.safebrowsingcore.URLCategoriesResolver
import com.peltara.safebrowsingcore.URLCategory
import com.peltara.safebrowsingcore.UrlCategorizationException
import com.peltara.safebrowsingcore.cache.UrlCache
import com.peltara.safebrowsingcore.lookoutpcp.PcpRawUrlCategorizationClient
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.net.URI
import java.util.regex.Pattern
import org.apache.commons.lang.StringUtils as LangStringUtils
import org.apache.commons.lang3.StringUtils
import org.apache.commons.validator.routines.DomainValidator

/**
 * Entry point for categorizing a given url. The url is looked up in the memory cache, then its
 * cascading ancestors are looked up there; otherwise a remote pcp call categorizes it, with
 * blacklisted categories applied. If nothing matches, a default url category is used.
 */
@ApplicationScope
class UrlCategorizerImpl
constructor(
    private val systemWrapper: SystemWrapper,
    val urlCache: UrlCache,
    private val urlHelper: SafeBrowsingUtils,
    private val usageCounter: SafeBrowsingStatistics,
    val pcpClient: PcpHolder,
    private val urlCategoriesResolver: URLCategoriesResolver,
    private val pcpWebContentGroupProvider: PcpWebContentGroupProvider,
    private val safeBrowsingConfigurationProvider: SafeBrowsingConfigurationProvider,
    private val pcpUrlCategorizer: PcpUrlCategorizer) : SafeBrowsingSignal {
    private val logger: Logger = LoggerFactory.getLogger(UrlCategorizerImpl::class.java)

    // Default wiring taken from components and singletons; getInstance uses this constructor the
    // first time it is called.
    constructor() :
        this(
            Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
            UrlCache.getInstance(),
            SafeBrowsingUtils(),
            SafeBrowsingStatistics.getInstance(),
            PcpHolder(PcpRawUrlCategorizationClient.getInstance()),
            Components.from(SafeBrowsingCoreComponent::class.java).urlCategoryResolver(),
            Components.from(SafeBrowsingCoreComponent::class.java).pcpWebContentGroupProvider(),
            Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingConfigurationProvider(),
            PcpUrlCategorizer.holder.getInstance())

    // Throws IllegalArgumentException for an empty url; the declared UrlCategorizationException
    // belongs to the categorisation path. Every non-error path returns a new CategorizedUrl
    // stamped with the current time.
    @Throws(UrlCategorizationException::class)
    fun categorizeUrl(url: String): CategorizedUrl {
        // url is a non-null String here, so only "" is rejected; a blank string such as "  " goes
        // on to parsing.
        if (StringUtils.isEmpty(url)) {
            logger.warn("{} URL cannot be empty.", "[SafeBrowsingManager] ")
            throw IllegalArgumentException("URL cannot be empty.")
        }

        // A null parse result leaves cleanedUrl null, which leads to the uncategorised NONE result
        // below.
        val parsedUri = urlHelper.parseUri(url)
        val cleanedUrl =
            if (parsedUri == null) {
                null
            } else {
                var unformattedQuasiUrl =
                    if (!urlHelper.pathOnly) {
                        (parsedUri.scheme + "://" + parsedUri.host +
                            if (parsedUri.port > 0) ":" + parsedUri.port else "")
                    } else {
                        ""
                    }
                unformattedQuasiUrl += parsedUri.path
                val semicolonIndex = unformattedQuasiUrl.indexOf(";")
                // Only a ';' after index 0 truncates, so a leading ';' (possible only in pathOnly
                // mode) is kept.
                if (semicolonIndex > 0) {
                    unformattedQuasiUrl = unformattedQuasiUrl.substring(0, semicolonIndex)
                }
                // remove "?..." and "#..."
                val sb = StringBuilder(unformattedQuasiUrl)
                // Cuts at the first remaining '?', then at the first remaining '#', in case the
                // assembled string still contains them.
                if (sb.indexOf("?") > -1) {
                    sb.setLength(sb.indexOf("?"))
                }
                if (sb.indexOf("#") > -1) {
                    sb.setLength(sb.indexOf("#"))
                }
                // remove trailing '/'s
                while ((sb.length > 0 && sb.lastIndexOf("/") == sb.length - 1)) {
                    sb.setLength(sb.length - 1)
                }
                sb.toString()
            }

        // The about:blank check ignores case and surrounding spaces. These early results keep the
        // caller's original url and carry a random event GUID and a NONE response; no category,
        // reason or policy is attached, and nothing is cached.
        if (cleanedUrl == null ||
            (!LangStringUtils.isBlank(cleanedUrl) &&
                "about:blank".equals(cleanedUrl.trim(), ignoreCase = true)) ||
            isInvalidUrl(cleanedUrl)) {
            return CategorizedUrl.builder()
                .url(url)
                .eventGuid(UuidUtils().getRandomUuid())
                .response(URLDeviceResponse.NONE)
                .timestamp(systemWrapper.currentTimeMillis())
                .build()
        }

        // Check for the freshness in cache
        var categorizedUrl = urlCache.getIfFresh(urlHelper.toCacheKey(cleanedUrl))
        if (categorizedUrl != null) {
            // Counted only for exact-key hits; ancestor hits below are not counted.
            usageCounter.incrementCounter("ReportingUrlsCategorizedFromCacheCount")
            // In DNS-only mode the cached fields are copied as stored, with only the timestamp
            // refreshed. Otherwise applyCategoryRules recomputes reason, response and policy from
            // current resolver data.
            return if (safeBrowsingConfigurationProvider.isDnsOnlyRestApiEnabled()) {
                CategorizedUrl.builder()
                    .url(categorizedUrl.url)
                    .categories(categorizedUrl.categories)
                    .reason(categorizedUrl.reason)
                    .response(categorizedUrl.response)
                    .cascading(categorizedUrl.isCascading)
                    .timestamp(systemWrapper.currentTimeMillis())
                    .endUserNotificationTimeout(categorizedUrl.endUserNotificationTimeout)
                    .reputationScore(categorizedUrl.reputationScore)
                    .customerDenyListFeedGuid(categorizedUrl.customerDenyListFeedGuid)
                    .build()
            } else {
                applyCategoryRules(categorizedUrl)
            }
        }

        // Collect the host and its parent domains, the last label excluded
        val ancestors = ArrayList<String>()
        // Ancestors are the host and each parent suffix, stopping before the last label. Example:
        // "a.b.example.com" has 3 dots, so the loop runs for i = 1 and 2 and yields
        // "a.b.example.com", "b.example.com" and "example.com", never "com". A host without a dot
        // yields only itself.
        val uriHost = urlHelper.parseUri(cleanedUrl)!!.host
        if (uriHost != null) {
            var domain: String = uriHost
            ancestors.add(domain)
            val dotCount = LangStringUtils.countMatches(domain, ".")
            for (i in 1 until dotCount) {
                val dotIndex = domain.indexOf(".")
                // A dot at index 0 is not stripped, so that iteration adds nothing.
                if (dotIndex > 0) {
                    domain = domain.substring(dotIndex + 1)
                    ancestors.add(domain)
                }
            }
        } else {
            SafeBrowsingUtils.logger.warn(
                "{} Unexpected null host or bad Uri syntax: {}", "[SafeBrowsingUtils]", cleanedUrl)
        }

        // Check for the freshness in cache for ancestors
        val possibleMatch =
            ancestors.asSequence().filterNot { it == cleanedUrl }.map { urlCache.getIfFresh(it) }
                .firstOrNull {
                // The sequence is lazy: cache lookups run nearest-ancestor first and stop at the
                // first fresh entry flagged cascading. Non-cascading or stale entries are passed
                // over. Ancestor keys are plain domain strings and are not passed through
                // toCacheKey.
                it?.isCascading == true
            }
        // Same two return forms as for an exact hit; the url in the result is the ancestor entry's
        // url, not the requested one.
        if (possibleMatch != null) {
            return if (safeBrowsingConfigurationProvider.isDnsOnlyRestApiEnabled()) {
                CategorizedUrl.builder()
                    .url(possibleMatch.url)
                    .categories(possibleMatch.categories)
                    .reason(possibleMatch.reason)
                    .response(possibleMatch.response)
                    .cascading(possibleMatch.isCascading)
                    .timestamp(systemWrapper.currentTimeMillis())
                    .endUserNotificationTimeout(possibleMatch.endUserNotificationTimeout)
                    .reputationScore(possibleMatch.reputationScore)
                    .customerDenyListFeedGuid(possibleMatch.customerDenyListFeedGuid)
                    .build()
            } else {
                applyCategoryRules(possibleMatch)
            }
        }

        categorizedUrl =
            if (safeBrowsingConfigurationProvider.isDnsOnlyRestApiEnabled()) {
                // DNS-only path: the remote response already carries the device decision, so no
                // local priority selection is done.
                val pcpResponse = pcpUrlCategorizer.categorize(cleanedUrl)

                val categories = pcpResponse.categories
                // A missing device_response defaults to NONE instead of leaving the response null.
                val response = pcpResponse.device_response ?: URLDeviceResponse.NONE
                var policyGuid: String? = null
                var reason: URLReportingReason? = null
                var policyContext: UrlCategorizationResponse.PolicyContext? = null
                var customerDenyListFeedGuid: String? = null
                val deviceResponseContext = pcpResponse.device_response_context
                // Reason, policy GUID and policy context are taken only when a response context
                // exists; without one, the customer deny-list feed GUID also stays null.
                if (deviceResponseContext != null) {
                    reason = deviceResponseContext.reason
                    policyGuid = deviceResponseContext.policy_guid
                    policyContext = deviceResponseContext.policy_context
                }
                customerDenyListFeedGuid = policyContext?.customer_denylist_feed_guid
                var notificationTimeout: Long? = null
                // The notification timeout comes only from the first category id. An id the
                // resolver cannot map leaves the timeout null, and the `!!` requires that first
                // element to be non-null.
                if (categories.isNotEmpty()) {
                    val id = pcpResponse.categories[0]
                    val urlCategory = urlCategoriesResolver.getUrlCategory(id!!)
                    notificationTimeout = urlCategory?.endUserNotificationTimeout
                }
                // If remote call returned a different cache_url then use that as the url to
                // display to the user
                var urlToDisplay = pcpResponse.cache_url
                // Falls back to cleanedUrl with its scheme removed by URLUtils.removeScheme.
                // Whichever value is chosen also becomes the cache key at the end.
                if (StringUtils.isEmpty(urlToDisplay)) {
                    urlToDisplay = URLUtils.removeScheme(cleanedUrl)
                }
                CategorizedUrl.builder()
                    .url(urlToDisplay)
                    .categories(categories)
                    .reason(reason)
                    .response(response)
                    .timestamp(systemWrapper.currentTimeMillis())
                    .policyGuid(policyGuid)
                    .cascading(pcpResponse.cascade)
                    .endUserNotificationTimeout(notificationTimeout)
                    .reputationScore(pcpResponse.reputation)
                    .customerDenyListFeedGuid(customerDenyListFeedGuid)
                    .build()
            } else {
                // Non-DNS path: raw category ids come back, and the decision is built locally from
                // the resolver and the deny list.
                val pcpRawUrlCandidate =
                    pcpClient.pcpSource.categorize(cleanedUrl)

                // webContentGroupCategories and categoryIds hold only resolved categories;
                // unresolved ids are skipped.
                val webContentGroupCategories = ArrayList<URLCategory?>()
                val categoryIds = ArrayList<Long>()
                // Example: raw ids [10, 99] where 99 is unknown to the resolver gives one category
                // (for 10) in webContentGroupCategories and its categoryId in categoryIds.
                pcpRawUrlCandidate.categories.forEach {
                    val urlCategory = urlCategoriesResolver.getUrlCategory(it)
                    if (urlCategory != null) {
                        categoryIds.add(urlCategory.categoryId)
                        webContentGroupCategories.add(urlCategory)
                    }
                }

                // Add specific categoryIds like blacklisted and denylist
                if (pcpWebContentGroupProvider.isGroupEnabled() &&
                    !StringUtils.isEmpty(pcpRawUrlCandidate.cacheUrl)) {
                    // The deny-list merge runs only when the web content group is enabled and
                    // cacheUrl is non-empty. A match needs a non-blank domain and the BLACKLISTED
                    // reason.
                    val potentialDenyListedUrl =
                        urlCategoriesResolver.getBlacklistedUrlCategory(pcpRawUrlCandidate.cacheUrl)
                    if (potentialDenyListedUrl != null &&
                        !StringUtils.isBlank(potentialDenyListedUrl.domain) &&
                        potentialDenyListedUrl.reason != null &&
                        potentialDenyListedUrl.reason == URLReportingReason.BLACKLISTED) {
                        // The resolver is queried again and the same conditions are rechecked. On
                        // a match, every raw category id is wrapped in a URLCategory that carries
                        // the deny-list reason, response, policy GUID and timeout. Example: raw
                        // ids [5, 7] give two categories with reason BLACKLISTED.
                        val denyListCandidates =
                            urlCategoriesResolver.getBlacklistedUrlCategory(pcpRawUrlCandidate.cacheUrl)
                                ?.let { urlCategory ->
                                    if (!StringUtils.isBlank(urlCategory.domain) &&
                                        urlCategory.reason == URLReportingReason.BLACKLISTED) {
                                        val blacklistedCategories =
                                            ArrayList<URLCategory>().apply {
                                                pcpRawUrlCandidate.categories.map {
                                                    add(
                                                        URLCategory.create(
                                                            it,
                                                            urlCategory.reason,
                                                            urlCategory.response,
                                                            urlCategory.policyGuid,
                                                            urlCategory.endUserNotificationTimeout))
                                                }
                                            }
                                        blacklistedCategories
                                    } else emptyList()
                                } ?: emptyList()

                        val denyListCategories = pcpRawUrlCandidate.categories
                        webContentGroupCategories.addAll(denyListCandidates)
                        // Raw ids are merged in without duplicates, including ids the resolver
                        // could not map. Example: categoryIds [5] plus raw [5, 7] gives [5, 7].
                        denyListCategories.forEach {
                            if (!categoryIds.contains(it)) categoryIds.add(it)
                        }
                    }
                }

                val selected =
                    if (pcpWebContentGroupProvider.isGroupEnabled()) {
                        // With the group enabled, the choice follows CategoryPriority order
                        // through selectCategory.
                        selectCategory(webContentGroupCategories)
                    } else {
                        // Otherwise the first category with a BLOCKED response wins, then
                        // REDIRECTED_USER_MAY_PROCEED, then NONE. Failing those it takes the first
                        // category, or DEFAULT_ID when there is none. Example: [cat(NONE),
                        // cat(BLOCKED)] selects the BLOCKED one even though it comes second.
                        listOf(
                            URLDeviceResponse.BLOCKED,
                            URLDeviceResponse.REDIRECTED_USER_MAY_PROCEED,
                            URLDeviceResponse.NONE)
                            .firstNotNullOfOrNull { deviceReponseType ->
                                webContentGroupCategories.find { category ->
                                    category!!.response == deviceReponseType
                                }
                            }
                            ?: if (webContentGroupCategories.isNotEmpty()) {
                                webContentGroupCategories[0]!!
                            } else {
                                URLCategory.DEFAULT_ID
                            }
                    }

                // If remote call returned a different cache_url then use that as the url to
                // display to the user
                var urlToDisplay = pcpRawUrlCandidate.cacheUrl
                if (StringUtils.isEmpty(urlToDisplay)) {
                    urlToDisplay = URLUtils.removeScheme(cleanedUrl)
                }
                // All gathered category ids are stored, not only the selected one. Reason,
                // response, policy and timeout come from the selected category, while cascade,
                // reputation and feed GUID come from the raw response.
                CategorizedUrl.builder()
                    .url(urlToDisplay)
                    .categories(categoryIds)
                    .reason(selected.reason)
                    .response(selected.response)
                    .timestamp(systemWrapper.currentTimeMillis())
                    .policyGuid(selected.policyGuid)
                    .cascading(pcpRawUrlCandidate.cascade)
                    .endUserNotificationTimeout(selected.endUserNotificationTimeout)
                    .reputationScore(pcpRawUrlCandidate.reputation)
                    .customerDenyListFeedGuid(pcpRawUrlCandidate.customerDenyListFeedGuid)
                    .build()
            }
        // Remote results are stored under their display url by writing to cachedUrls directly.
        // Reads above use getIfFresh, with toCacheKey(cleanedUrl) for the exact lookup and plain
        // domains for ancestors.
        urlCache.cachedUrls.put(categorizedUrl.url, categorizedUrl)
        return categorizedUrl
    }

    /**
     * Returns whether the provided [url] is invalid. It is valid when its host passes the
     * [DomainValidator]; otherwise the part between "://" and "/" must contain a dot or an
     * underscore and match [HOSTNAME_PATTERN].
     */
    fun isInvalidUrl(url: String): Boolean {
        val uri =
            try {
                // URI.create throws IllegalArgumentException on a syntax error, and such a URL
                // counts as invalid.
                URI.create(url)
            } catch (e: IllegalArgumentException) {
                logger.warn(
                    "{} URL cannot throw exception as it is sanitized already.",
                    "[SafeBrowsingManager] ")
                return true
            }
        // When DomainValidator accepts the host, the URL is valid and the hostname pattern is not
        // consulted.
        val isValidCCTLD = DomainValidator.getInstance().isValid(uri.host)
        if (isValidCCTLD) {
            return false
        }
        val hostName = StringUtils.substringBetween(url, "://", "/")
        val isValidHostName =
            if (hostName != null && (hostName.contains(".") || hostName.contains("_"))) {
                HOSTNAME_PATTERN.matcher(hostName).matches()
            } else {
                false
            }
        return !isValidHostName
    }

    // Re-evaluates a cached entry against current resolver data. It keeps the entry's url,
    // category ids, cascading flag, reputation and feed GUID, recomputes reason, response, policy
    // GUID and timeout, and stamps the current time.
    fun applyCategoryRules(categorizedUrl: CategorizedUrl): CategorizedUrl {
        var cachedUrl = categorizedUrl
        val categoryIds = cachedUrl.categories
        val categories = ArrayList<URLCategory?>()
        // When categories is null the candidate list stays empty, so selectCategory returns
        // DEFAULT_ID.
        if (cachedUrl.categories != null) {

            // The deny-list lookup uses the entry's stored url. On a match, each id becomes a
            // deny-list category added before the resolved ones, so it wins ties within a priority
            // level and the first-element fallback.
            val potentialDenyListedUrl =
                urlCategoriesResolver.getBlacklistedUrlCategory(cachedUrl.url)
            if (potentialDenyListedUrl != null &&
                !StringUtils.isBlank(potentialDenyListedUrl.domain) &&
                potentialDenyListedUrl.reason != null &&
                potentialDenyListedUrl.reason == URLReportingReason.BLACKLISTED) {
                val denyListCategory =
                    urlCategoriesResolver.getBlacklistedUrlCategory(cachedUrl.url)
                cachedUrl
                    .categories
                    .map {
                        URLCategory.create(
                            it,
                            denyListCategory!!.reason,
                            denyListCategory.response,
                            denyListCategory.policyGuid,
                            denyListCategory.endUserNotificationTimeout)
                    }
                    .forEach { categories.add(it) }
            }

            // Resolved categories are appended after any deny-list ones; ids the resolver cannot
            // map are dropped.
            cachedUrl
                .categories
                .mapNotNull { urlCategoriesResolver.getUrlCategory(it) }
                .forEach { categories.add(it) }
        }
        val selected =
            selectCategory(categories)
        cachedUrl =
            CategorizedUrl.builder()
                .url(cachedUrl.url)
                .categories(categoryIds)
                .reason(selected.reason)
                .response(selected.response)
                .timestamp(systemWrapper.currentTimeMillis())
                .policyGuid(selected.policyGuid)
                .cascading(cachedUrl.isCascading)
                .endUserNotificationTimeout(selected.endUserNotificationTimeout)
                .reputationScore(cachedUrl.reputationScore)
                .customerDenyListFeedGuid(cachedUrl.customerDenyListFeedGuid)
                .build()
        return cachedUrl
    }

    companion object {

        private val HOSTNAME_PATTERN =
            Pattern.compile(
                "^(?=.{1,255}$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-|_){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-|_){0,61}[0-9A-Za-z])?)*\\.?$")
        private var instance: UrlCategorizerImpl? = null

        /**
         * Lazily creates one shared instance under the companion's lock; the default constructor's
         * component lookups run on the first call.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): UrlCategorizerImpl =
            instance ?: UrlCategorizerImpl().also { instance = it }

        @JvmStatic
        fun selectCategory(candidates: ArrayList<URLCategory?>): URLCategory {
            for (selectedCategory in CategoryPriority.values()) {
                for (candidate in candidates) {
                    if (null != candidate!!.reason &&
                        candidate.reason == selectedCategory.reason &&
                        candidate.response == selectedCategory.response) {
                        return candidate
                    }
                }
            }
            return if (candidates.isNotEmpty()) {
                candidates[0]!!
            } else {
                URLCategory.DEFAULT_ID
            }
        }
    }
}
