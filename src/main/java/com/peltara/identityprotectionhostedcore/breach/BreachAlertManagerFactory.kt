/*
 * Builds a single BreachAlertManager on first request and reuses it afterwards.
 */
package com.peltara.identityprotectionhostedcore.breach

import android.content.Context
import com.peltara.identityprotectionhostedcore.internal.breach.BreachAlertManagerImpl

class BreachAlertManagerFactory {
    fun getInstance(context: Context, breachAlertConfig: BreachAlertConfig): BreachAlertManager {
        // Rechecking inside the lock keeps racing first calls from creating two managers; once one
        // is cached, later context and config arguments are ignored.
        return BreachTimestampsHolder.timestamps ?: synchronized(BreachTimestampsHolder.instance) {
            BreachTimestampsHolder.timestamps ?: BreachAlertManagerImpl(context, breachAlertConfig).apply {
                BreachTimestampsHolder.timestamps = this
            }
        }
    }
}
