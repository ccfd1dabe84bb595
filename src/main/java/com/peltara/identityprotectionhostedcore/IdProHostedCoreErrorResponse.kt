/*
 * Gson-mapped error body whose errorCode and message stay null when absent from the JSON.
 */
package com.peltara.identityprotectionhostedcore

import com.google.gson.annotations.SerializedName

data class IdProHostedCoreErrorResponse(
    @SerializedName("errorCode")
    val errorCode: String? = null,
    @SerializedName("message")
    val message: String? = null
)
