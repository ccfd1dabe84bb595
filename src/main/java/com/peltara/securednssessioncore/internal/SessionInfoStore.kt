/*
 * Loads the saved session, kept as one JSON string under a fixed key in secure shared preferences,
 * and turns it into a SessionInfo with the injected Gson.
 */
package com.peltara.securednssessioncore.internal

import com.google.gson.Gson
import com.peltara.commonclient.utils.SecureSharedPreferences
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

internal class SessionInfoStore(
    internal val gson: Gson,
    internal val secureSharedPreferences: SecureSharedPreferences
) {

    private val logger: Logger = LoggerFactory.getLogger(SessionInfoStore::class.java)

    internal fun getSessionInfo(): SessionInfo {
        val sessionInfoString: String = secureSharedPreferences.getSecureValue(
            "sessionInfoKey",
            ""
        )
        // An empty stored value, which includes the fallback given when the key is absent, yields
        // an all-null SessionInfo without calling Gson.
        return if (sessionInfoString.isEmpty()) {
            SessionInfo()
        } else {
            gson.fromJson(sessionInfoString, SessionInfo::class.java)
        }
    }
}
