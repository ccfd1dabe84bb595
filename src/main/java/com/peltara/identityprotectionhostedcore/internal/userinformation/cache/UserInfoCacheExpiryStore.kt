/*
 * Persists the user information cache expiry time in a private SharedPreferences file.
 */
package com.peltara.identityprotectionhostedcore.internal.userinformation.cache

import android.content.Context
import android.content.SharedPreferences

class UserInfoCacheExpiryStore(val sharedPreferences: SharedPreferences) {

    constructor(context: Context) :
        this(
            context.getSharedPreferences(USER_INFO_EXPIRY_PREF_FILE, Context.MODE_PRIVATE)
        )

    /**
     * Writes 0 instead of removing the key, so the stored value is earlier than any expiry that
     * UserInfoCacheExpiryManager computes from the current time.
     */
    fun clearExpiry() {
        sharedPreferences
            .edit()
            .putLong(USER_INFO_CACHE_EXPIRY, 0L) // Set to 0 to clear
            .apply()
    }

    companion object {
        private const val USER_INFO_EXPIRY_PREF_FILE = "user_info_cache_expiry_prefs"
        internal const val USER_INFO_CACHE_EXPIRY = "user_info_cache_expiry"
    }
}
