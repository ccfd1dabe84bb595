package com.peltara.identityprotectionhostedcore.breach

import com.peltara.identityprotectionhostedcore.internal.breach.BreachInfoResponse

/**
 * Contains details about a breach.
 */
class BreachAlertDetail(
    /**
     * Globally unique identifier for the breach.
     */
    val guid: String,

    /**
     * Title for the breach.
     */
    val title: String,

    /**
     * Breach description.
     */
    val description: String,

    /**
     * Breach site.
     */
    val site: String,

    /**
     * Breach site description.
     */
    val siteDescription: String,

    /**
     * Type of breach.
     */
    val typeOfBreach: String,

    /**
     * Number of records exposed by the alert.
     */
    val recordCount: Long,

    /**
     * The time the alert was created.
     */
    val breachAlertDate: String,

    /**
     * Date of the breach.
     */
    val breachDate: String,

    /**
     * Severity of the alert.
     */
    val severity: Int,

    /**
     * Asset count information as key value pairs. Keys are the asset name and
     * values are the total number of affected records of that type.
     */
    val breachAssetCounts: Map<String, Long> = emptyMap(),

    /**
     * Profile data exposed in the breach.
     */
    val breachedProfileData: BreachUserProfile? = null,

    /**
     * The list of user assets that were exposed in this breach.
     */
    val breachedUserAssets: List<String> = emptyList(),

    /**
     * The date the breach was acquired.
     */
    val acquisitionDate: String,

    /**
     * The status of the alert.
     */
    val breachAlertStatus: BreachAlertStatus
) {
    /**
     * Builds the detail from a server response. The alert status does not come from the response,
     * so the caller supplies it. Note that breachedAssetCounts in the response maps to
     * breachAssetCounts here. The profile data goes through BreachUserProfileFactory rather than
     * being copied, and every other field is copied as is.
     */
    constructor(breachInfoResponse: BreachInfoResponse, breachAlertStatus: BreachAlertStatus): this(
            guid = breachInfoResponse.guid,
            title = breachInfoResponse.title,
            description = breachInfoResponse.description,
            site = breachInfoResponse.site,
            siteDescription = breachInfoResponse.siteDescription,
            typeOfBreach = breachInfoResponse.typeOfBreach,
            recordCount = breachInfoResponse.recordCount,
            breachAlertDate = breachInfoResponse.breachAlertDate,
            breachDate = breachInfoResponse.breachDate,
            severity = breachInfoResponse.severity,
            breachAssetCounts = breachInfoResponse.breachedAssetCounts,
            breachedProfileData = BreachUserProfileFactory.toUserProfile(breachInfoResponse.breachedProfileData),
            breachedUserAssets = breachInfoResponse.breachedUserAssets,
            acquisitionDate = breachInfoResponse.acquisitionDate,
            breachAlertStatus = breachAlertStatus)
}
