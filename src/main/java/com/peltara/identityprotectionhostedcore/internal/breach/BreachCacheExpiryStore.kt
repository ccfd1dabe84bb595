/*
 * Stores two millisecond timestamps, a refresh time and an expiry time, as longs in a private
 * preferences file. A value that was never set reads as 0. BreachRepository uses the refresh time
 * and BreachCache the expiry time, each through its own instance over the same file.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import android.content.Context
import android.content.SharedPreferences
import com.peltara.identityprotectionhostedcore.breach.BreachTimestamps

class BreachCacheExpiryStore(private val sharedPreferences: SharedPreferences) :
    BreachTimestamps {

    /**
     * Create a new instance of BreachCacheExpiryStore
     * @param context context used to open the private expiry preferences
     */
    constructor(context: Context) : this(
        context.getSharedPreferences("breach_cache_expiry_shared_prefs", Context.MODE_PRIVATE),
    )

    override fun getRefreshTime(): Long = sharedPreferences.getLong(REFRESH_TIME_KEY, 0)

    override fun setRefreshTime(cacheTime: Long) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        sharedPreferences.edit().putLong(REFRESH_TIME_KEY, cacheTime).apply()
    }

    override fun getExpiryTime(): Long = sharedPreferences.getLong(EXPIRY_TIME_KEY, 0)

    override fun setExpiryTime(cacheExpirationTime: Long) {
        sharedPreferences.edit().putLong(EXPIRY_TIME_KEY, cacheExpirationTime).apply()
    }

    companion object {
        private const val REFRESH_TIME_KEY = "guid_cache_expiry_key"
        private const val EXPIRY_TIME_KEY = "details_cache_expiry_key"
    }
}
