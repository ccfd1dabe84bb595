package com.peltara.identityprotectionhostedcore.internal.userinformation.cache

import android.content.Context
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.identityprotectionhostedcore.internal.userinformation.cache.UserInfoCacheExpiryStore.Companion.USER_INFO_CACHE_EXPIRY
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformation
import java.util.concurrent.TimeUnit

internal class UserInfoCacheExpiryManager(
    val expiryStore: UserInfoCacheExpiryStore,
    val systemWrapper: SystemWrapper
) {
    constructor(
        context: Context
    ) : this(expiryStore = UserInfoCacheExpiryStore(context), systemWrapper = SystemWrapper())

    // Centralized in-memory cache
    object CachedUserInformationHolder {
        // Process-wide: every manager instance shares this value, and it is lost when the process
        // ends while the stored expiry stays in preferences.
        var userInformation: UserInformation? = null
    }

    /**
     * Caches the given user information with the specified expiry time.
     *
     * @param userInformation The user information to cache.
     * @param cacheExpiryMins The duration in minutes for which the cache is valid.
     *
     */
    fun cacheUserInformation(userInformation: UserInformation, cacheExpiryMins: Long) {
        // store the data in-memory
        CachedUserInformationHolder.userInformation = userInformation

        // calculate and persist the cache expiry time
        val effectiveCacheExpiry = if (cacheExpiryMins < 0L) 0L else cacheExpiryMins
        // Negative durations are clamped to 0, giving expiry at the current time. Example: now
        // 1,000,000 ms with 5 minutes stores 1,300,000.
        expiryStore.sharedPreferences
            .edit()
            .putLong(
                USER_INFO_CACHE_EXPIRY,
                systemWrapper.currentTimeMillis() + TimeUnit.MINUTES.toMillis(effectiveCacheExpiry)
            )
            .apply()
    }
}
