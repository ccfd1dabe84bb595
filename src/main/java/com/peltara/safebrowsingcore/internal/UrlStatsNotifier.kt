/*
 * Passes maps of URL statistics to registered listeners, with the same structure as the settings
 * notifier but typed on Map<*, *>. All three operations synchronize on the instance, so listeners
 * are called while that lock is held. One shared instance comes from the companion holder.
 */
package com.peltara.safebrowsingcore.internal

import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.safebrowsingcore.ListenerManager
import com.peltara.safebrowsingcore.SafeBrowsingSettingListener
import com.peltara.safebrowsingcore.StatisticsSink

class UrlStatsNotifier : StatisticsSink<Map<*, *>>, ListenerManager<SafeBrowsingSettingListener<Map<*, *>>> {

    /**
     * Duplicate registrations collapse into one entry, so each listener gets each update only
     * once.
     */
    private val listeners: MutableSet<SafeBrowsingSettingListener<Map<*, *>>> = mutableSetOf()

    override fun notifyUpdate(urlStats: Map<*, *>) = synchronized(this) {
        listeners.forEach { it.onUpdate(urlStats) }
    }

    override fun register(safeBrowsingUrlStatsListener: SafeBrowsingSettingListener<Map<*, *>>) {
        synchronized(this) {
            listeners.add(safeBrowsingUrlStatsListener)
        }
    }

    override fun unregister(safeBrowsingUrlStatsListener: SafeBrowsingSettingListener<Map<*, *>>) {
        synchronized(this) {
            listeners.remove(safeBrowsingUrlStatsListener)
        }
    }

    companion object : SingletonHolderWithoutArgs<UrlStatsNotifier>(::UrlStatsNotifier)

}
