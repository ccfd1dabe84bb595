/*
 * Decodes the response bytes as UTF-8 text and maps the JSON onto a BreachDetailResponse, using a
 * new Gson instance on each call.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.Gson

internal object BreachTailResponseParser {

    fun parseTailResponse(responseBytes: ByteArray): BreachDetailResponse {
        val brachDetails = String(responseBytes)
        val breachResult: BreachDetailResponse = Gson().fromJson(brachDetails, BreachDetailResponse::class.java)
        return breachResult
    }
}
