/*
 * Hands out one shared BreachRepository and one shared BreachCache for the process, kept in
 * BreachHolder fields. Each getter first reads the field without a lock, then checks it again
 * while holding BreachHolder.instance, so concurrent first calls build only one instance. Only the
 * context of the first building call is used; later contexts are ignored.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import android.content.Context
import com.peltara.androidcommons.wrappers.BuildWrapper
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.androidcrypt.factories.SecureSharedPrefsWrapperFactory
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabaseProvider

public object BreachProvider {

    public fun provideBreachRepository(context: Context): BreachRepository {
        return BreachHolder.repository
            ?: synchronized(BreachHolder.instance) {
                BreachHolder.repository
                    ?: BreachRepository(
                        BreachDatabaseProvider(context),
                        BreachCacheExpiryStore(context),
                        SystemWrapper(),
                    )
                        .also { BreachHolder.repository = it }
            }
    }

    /**
     * The cache gets its own BreachCacheExpiryStore over the same preferences file the repository
     * uses, so the cache expiry and the repository refresh time sit side by side.
     */
    public fun provideBreachCache(context: Context): BreachCache {
        return BreachHolder.cacheStore
            ?: synchronized(BreachHolder.instance) {
                BreachHolder.cacheStore
                    ?: BreachCache.create(
                        BreachCacheExpiryStore(context),
                        BreachDetailPersistentStore(
                            SecureSharedPrefsWrapperFactory.getSecureSharedPrefsWrapper(
                                context,
                                "breach_details_store",
                                BuildWrapper(),
                            )
                        ),
                        SystemWrapper(),
                    )
                        .also { BreachHolder.cacheStore = it }
            }
    }
}
