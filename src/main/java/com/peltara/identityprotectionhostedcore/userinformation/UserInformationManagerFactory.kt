/*
 * Hands out one UserInformationManager shared through UserInformationManagerHolder, built from the
 * context, config, REST client factory, network checker and thread utilities of whichever factory
 * first reads userInformationManager.
 */
package com.peltara.identityprotectionhostedcore.userinformation

import android.content.Context
import com.peltara.androidcommons.util.NetworkChecker
import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.identityprotectionhostedcore.internal.userinformation.UserInformationManagerImpl
import com.peltara.restclient.LookoutRestClientFactory

class UserInformationManagerFactory(
    private val context: Context,
    private val userInformationConfig: UserInformationConfig,
    private val lookoutRestClientFactory: LookoutRestClientFactory,
    private val networkChecker: NetworkChecker,
    private val threadUtils: ThreadUtils
) {
    // One shared manager instance, created once under the holder's lock.
    private val userInformationManagerLazy = lazy {
        // The unlocked read returns an existing manager without taking the lock, and the second
        // read inside synchronized stops two threads that both saw null from each building one.
        UserInformationManagerHolder.userInformationManager ?: synchronized(UserInformationManagerHolder) {
            UserInformationManagerHolder.userInformationManager ?: UserInformationManagerImpl(
                context,
                userInformationConfig,
                lookoutRestClientFactory,
                networkChecker,
                threadUtils
            ).also {
                // Once stored here, every later factory returns this instance, so the constructor
                // arguments of those later factories are ignored.
                UserInformationManagerHolder.userInformationManager = it
            }
        }
    }

    val userInformationManager: UserInformationManager
        get() = userInformationManagerLazy.value
}
