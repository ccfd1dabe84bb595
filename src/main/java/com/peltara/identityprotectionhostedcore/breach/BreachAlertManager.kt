package com.peltara.identityprotectionhostedcore.breach

import com.peltara.identityprotectionhostedcore.IdProHostedCoreResultListener

/**
 * Breach alerts of the user. Every call blocks and must not run on the main thread.
 */
interface BreachAlertManager {
    fun fetchBreaches(listener: IdProHostedCoreResultListener<List<String>?>, breachFetchType: BreachFetchType)

    fun fetchBreachDetail(breachGuid: String, listener: IdProHostedCoreResultListener<BreachAlertDetail>)

    fun warmBreachDetailCache(listener: IdProHostedCoreResultListener<String?>)

    fun archiveBreach(guid: String, listener: IdProHostedCoreResultListener<String?>)

    fun clearBreachCache()
}
