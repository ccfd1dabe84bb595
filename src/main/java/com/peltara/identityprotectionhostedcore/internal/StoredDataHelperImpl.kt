package com.peltara.identityprotectionhostedcore.internal

import com.peltara.identityprotectionhostedcore.IdProHostedCoreStoredDataHelper
import com.peltara.identityprotectionhostedcore.breach.BreachAlertConfig
import com.peltara.identityprotectionhostedcore.breach.BreachCacheRepository
import com.peltara.identityprotectionhostedcore.breach.BreachInfoStore
import com.peltara.identityprotectionhostedcore.internal.breach.BreachCache
import com.peltara.identityprotectionhostedcore.internal.breach.BreachRepository
import com.peltara.identityprotectionhostedcore.internal.userinformation.cache.UserInfoCacheExpiryManager
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationConfig
import com.peltara.restclient.LookoutRestClientFactory
import com.peltara.shaded.slf4j.LoggerFactory

/**
 * Stored Data helper class that will contain on set of actions that modifies persisted data related to the token
 * and caches used
 *
 */
internal class StoredDataHelperImpl(
    private val lookoutRestClientFactory: LookoutRestClientFactory,
    private val userInformationConfig: UserInformationConfig,
    private val breachAlertConfig: BreachAlertConfig,
    private val userInformationCache: UserInfoCacheExpiryManager,
    breachGuidPersister: BreachRepository,
    breachDetailsPersister: BreachCache
) : IdProHostedCoreStoredDataHelper {

    private val breachGuidStore: BreachCacheRepository = breachGuidPersister

    private val breachDetailsStore: BreachInfoStore = breachDetailsPersister

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Clear Caches used by the IDP library
     *
     */
    override fun clearCaches() {
        // Drops the cached profile along with its expiry, so the next fetch goes to the server.
        UserInfoCacheExpiryManager.CachedUserInformationHolder.userInformation = null
        userInformationCache.expiryStore.clearExpiry()
        // Breach guids and breach details are cleared together, so neither store keeps entries the
        // other has dropped.
        breachGuidStore.clearBreachCache()
        breachDetailsStore.clearAll()
    }

    /**
     * Clear the persisted token within LRC
     */
    override fun clearServiceTokens() {
        // Tokens are cleared by service name, so each configured service is cleared in turn; if
        // both configs give the same name, the second call repeats the first.
        lookoutRestClientFactory.restClient.clearTokenStoreUsingServiceName(userInformationConfig.serviceName)
        lookoutRestClientFactory.restClient.clearTokenStoreUsingServiceName(breachAlertConfig.serviceName)
    }
}
