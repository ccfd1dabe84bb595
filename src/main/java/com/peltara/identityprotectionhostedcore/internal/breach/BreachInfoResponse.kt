package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.annotations.SerializedName

/**
 * Incoming Breach Information and some data points that is exposed to the clients
 *
 * @property breachedAssetCounts mapping of the massTypeOfBreach associated with the overall breach linked to the number matching records from the user
 * @property breachedProfileData the list of the local user asset data that is exposed without the internal id
 * @property breachedUserAssets list of data the user has that currently have been breached
 * @property _breachVersion the revision number to track the changes within the breach
 */
data class BreachInfoResponse(
    @SerializedName("guid")
    val guid: String,
    @SerializedName("title")
    private val _title: String?,
    @SerializedName("description")
    private val _description: String?,
    @SerializedName("site")
    private val _site: String?,
    @SerializedName("siteDescription")
    private val _siteDescription: String?,
    @SerializedName("typeOfBreach")
    private val _typeOfBreach: String?,
    @SerializedName("recordCount")
    private val _recordCount: Long?,
    @SerializedName("breachAlertDate")
    private val _breachAlertDate: String?,
    @SerializedName("breachDate")
    private val _breachDate: String?,
    @SerializedName("severity")
    private val _severity: Int?,
    @SerializedName("breachedAssetCounts")
    private val _breachAssetCounts: Map<String, Long>?,
    @SerializedName("breachedProfileData")
    private val _breachedProfileData: List<AlertInfo>?,
    @SerializedName("breachedUserAssets")
    private val _breachedUserAssets: List<String>?,
    @SerializedName("acquisitionDate")
    private val _acquisitionDate: String?,
    @SerializedName("breachVersion")
    private val _breachVersion: Long?
) {

    /**
     * Create empty breach info response object
     *
     */
    constructor() : this(
        "",
        "",
        "",
        "",
        "",
        "",
        0,
        "",
        "",
        0,
        emptyMap(),
        emptyList(),
        emptyList(),
        "",
        0
    )

    /**
     * empty string or string from the api response
     */
    val title: String get() = _title ?: ""

    /**
     * empty string or string from the api response
     */
    val description: String get() = _description ?: ""

    /**
     * empty string or string from the api response
     */
    val site: String get() = _site ?: ""

    /**
     * empty string or string from the api response
     */
    val siteDescription: String get() = _siteDescription ?: ""

    /**
     * empty string or string from the api response
     */
    val typeOfBreach: String get() = _typeOfBreach ?: ""

    /**
     * 0 or Long from the api response
     */
    val recordCount: Long get() = _recordCount ?: 0

    /**
     * empty string or string from the api response
     */
    val breachAlertDate: String get() = _breachAlertDate ?: ""

    /**
     * empty string or string from the api response
     */
    val breachDate: String get() = _breachDate ?: ""

    /**
     * 0 or Int from the api response
     */
    val severity: Int get() = _severity ?: 0

    /**
     * Map(key = type of breach, value = record count)
     */
    val breachedAssetCounts: Map<String, Long> get() = _breachAssetCounts ?: emptyMap()

    /**
     * List<AlertInfo>
     */
    val breachedProfileData: List<AlertInfo> get() = _breachedProfileData ?: emptyList()

    /**
     * List<String> of matching assets
     */
    val breachedUserAssets: List<String> get() = _breachedUserAssets ?: emptyList()

    /**
     * empty string or string from the api response
     */
    val acquisitionDate: String get() = _acquisitionDate ?: ""

    /**
     * null when the api response has none
     */
    val breachVersion: Long? get() = _breachVersion
}
