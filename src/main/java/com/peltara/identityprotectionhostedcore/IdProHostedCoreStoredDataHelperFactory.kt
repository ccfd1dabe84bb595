/*
 * Builds IdProHostedCoreStoredDataHelper instances backed by StoredDataHelperImpl. Each call
 * creates its own UserInfoCacheExpiryManager. The BreachRepository and BreachCache, however, are
 * created once and kept on BreachHolder, so all helpers in the process share them. Both are
 * created lazily, with a check before and after taking a lock on the BreachHolder instance. The
 * first caller pays the cost of construction, and later callers read the stored values without
 * locking.
 */
package com.peltara.identityprotectionhostedcore

import android.content.Context

import com.peltara.androidcommons.wrappers.BuildWrapper
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.androidcrypt.factories.SecureSharedPrefsWrapperFactory
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig
import com.peltara.identityprotectionhostedcore.internal.StoredDataHelperImpl
import com.peltara.identityprotectionhostedcore.internal.breach.BreachCache
import com.peltara.identityprotectionhostedcore.internal.breach.BreachCacheExpiryStore
import com.peltara.identityprotectionhostedcore.internal.breach.BreachDetailPersistentStore
import com.peltara.identityprotectionhostedcore.internal.breach.BreachHolder
import com.peltara.identityprotectionhostedcore.internal.breach.BreachRepository
import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachDatabaseProvider
import com.peltara.identityprotectionhostedcore.internal.userinformation.cache.UserInfoCacheExpiryManager
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationConfig
import com.peltara.restclient.LookoutRestClientFactory

/**
 * Factory class responsible for creating instances of [IdProHostedCoreStoredDataHelper].
 *
 * @property context The application context.
 * @property lookoutRestClientFactory Factory for creating REST clients.
 * @property userInformationConfig  Configuration for user information.
 * @property breachAlertConfig  Configuration for breach alerts.
 */
class IdProHostedCoreStoredDataHelperFactory(
    private val context: Context,
    private val lookoutRestClientFactory: LookoutRestClientFactory,
    private val userInformationConfig: UserInformationConfig,
    private val breachAlertConfig: BreachAlertConfig
) {
    /**
     * Creates a new [IdProHostedCoreStoredDataHelper].
     *
     * The breach repository and breach cache are shared and lazily created under a lock
     * on [BreachHolder].
     */
    fun getInstance(): IdProHostedCoreStoredDataHelper {
        // A new user info expiry manager is built on every call, unlike the breach objects below.
        val userInfoCacheExpiryManager = UserInfoCacheExpiryManager(context)
        val breachHolder = BreachHolder.instance
        // The first read skips the lock when the repository already exists. The second read inside
        // the lock stops a thread that lost the race from building a second repository over the
        // one just stored.
        val breachRepository = BreachHolder.repository ?: synchronized(breachHolder) {
            BreachHolder.repository ?: BreachRepository(
                BreachDatabaseProvider(context),
                BreachCacheExpiryStore(context),
                SystemWrapper()
            ).also { BreachHolder.repository = it }
        }
        // Uses the same lock and the same double check as the repository. Because both share one
        // lock, building the cache waits while another thread is building the repository.
        val breachCache = BreachHolder.cacheStore ?: synchronized(breachHolder) {
            // This builds a second BreachCacheExpiryStore from the same context, separate from the
            // one passed to the repository. Breach details are kept in a secure shared-preferences
            // store named breach_details_store.
            BreachHolder.cacheStore ?: BreachCache.create(
                BreachCacheExpiryStore(context),
                BreachDetailPersistentStore(
                    SecureSharedPrefsWrapperFactory.getSecureSharedPrefsWrapper(
                        context,
                        "breach_details_store",
                        BuildWrapper()
                    )
                ),
                SystemWrapper()
            ).also { BreachHolder.cacheStore = it }
        }
        // The shared breach objects are combined with this factory's REST client factory and
        // configs into a new helper on each call.
        return StoredDataHelperImpl(
            lookoutRestClientFactory,
            userInformationConfig,
            breachAlertConfig,
            userInfoCacheExpiryManager,
            breachRepository,
            breachCache
        )
    }
}
