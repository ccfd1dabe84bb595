/*
 * Stores each breach detail response as a Gson JSON string under its guid in a
 * SecureSharedPrefsWrapper, and turns that string back into a BreachInfoResponse on read.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.Gson
import com.peltara.androidcrypt.SecureSharedPrefsWrapper
import com.peltara.identityprotectionhostedcore.breach.BreachInfoCache

class BreachDetailPersistentStore(private val prefs: SecureSharedPrefsWrapper) :
    BreachInfoCache {

    private val gson = Gson()

    override fun cacheResponse(breachDetailInfo: BreachInfoResponse) {
        val breachDetail = gson.toJson(breachDetailInfo)
        prefs.putString(breachDetailInfo.guid, breachDetail)
    }

    override fun removeResponse(breachGuid: String) {
        prefs.remove(breachGuid)
    }

    /**
     * Returns null when no string is stored under the guid.
     */
    override fun getResponse(breachGuid: String): BreachInfoResponse? {
        return prefs
            .getString(breachGuid)
            ?.let {
                gson.fromJson(it, BreachInfoResponse::class.java)
            }
    }

    /**
     * Removes every entry from the wrapped preferences.
     */
    override fun clear() {
        prefs.clear()
    }

}
