/*
 * Decodes the response bytes as UTF-8 text and maps the JSON onto a BreachAlertResult, using a new
 * Gson instance on each call.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.Gson

internal object BreachAlertResultParser {

    fun parseAlertResult(responseBytes: ByteArray): BreachAlertResult {
        val brachAlertResult = String(responseBytes)
        val breachResult: BreachAlertResult = Gson().fromJson(brachAlertResult, BreachAlertResult::class.java)
        return breachResult
    }
}
