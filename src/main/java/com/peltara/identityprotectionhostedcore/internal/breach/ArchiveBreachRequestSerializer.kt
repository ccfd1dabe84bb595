package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Breach Request serializer helper class
 */
internal class ArchiveBreachRequestSerializer(private val gson: Gson) {

    /**
     * Serialize Main Breach request to convert to a json body
     */
    fun serialize(breachGuid: String, breachVersion: Long): ByteArray {
        // The body always carries a one-element list, so each call archives exactly one breach at
        // the given version.
        val request = ArchiveBreachRequest(
            breachGuids = listOf(
                ArchiveBreachRequestData(guid = breachGuid, breachVersion = breachVersion),
            ),
        )

        // Kotlin's toByteArray() encodes the JSON string as UTF-8.
        return gson.toJson(request).toByteArray()
    }

    /**
     * Archive Breach Request Main Data point
     */
    data class ArchiveBreachRequest(
        @SerializedName("breachGuids") val breachGuids: List<ArchiveBreachRequestData>,
    )

    /**
     * Archive Breach Request breach specific data point
     */
    data class ArchiveBreachRequestData(
        @SerializedName("guid") val guid: String,
        @SerializedName("breachVersion") val breachVersion: Long,
    )
}
