/*
 * Holds one session's identifiers, resolver addresses and timestamps as nullable strings that Gson
 * fills by the JSON names given in @SerializedName, so a stored record missing a key leaves that
 * field null.
 */
package com.peltara.securednssessioncore.internal

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a no-argument instance stands for "no stored session", and the
 * three timestamps stay raw strings with no date parsing.
 */
internal data class SessionInfo(
    @SerializedName("sessionId")
    val sessionId: String? = null,
    @SerializedName("deviceId")
    val deviceId: String? = null,
    @SerializedName("tenantId")
    val tenantId: String? = null,
    @SerializedName("groupId")
    val groupId: String? = null,
    @SerializedName("userAgent")
    val userAgent: String? = null,
    @SerializedName("dohAddress")
    val dohAddress: String? = null,
    @SerializedName("dotAddress")
    val dotAddress: String? = null,
    @SerializedName("createdAt")
    val createdAt: String? = null,
    @SerializedName("updatedAt")
    val updatedAt: String? = null,
    @SerializedName("expiresAt")
    val expiresAt: String? = null,
    @SerializedName("safeBrowsingAddress")
    val safeBrowsingAddress: String? = null
)
