/*
 * Passes each SafeBrowsingSetting update to every registered listener. Registration, removal and
 * notification all lock the same instance, so the listener set can't change during a broadcast,
 * and listeners run on the caller's thread while that lock is held.
 */
package com.peltara.safebrowsingcore.internal

import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.safebrowsingcore.ListenerManager
import com.peltara.safebrowsingcore.SafeBrowsingSetting
import com.peltara.safebrowsingcore.SafeBrowsingSettingListener
import com.peltara.safebrowsingcore.StatisticsSink

class SafeBrowsingSettingNotifier : StatisticsSink<SafeBrowsingSetting>,
    ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>> {

    /**
     * A set, so registering the same listener twice still delivers each update to it only once.
     */
    private val listeners: MutableSet<SafeBrowsingSettingListener<SafeBrowsingSetting>> = mutableSetOf()

    override fun notifyUpdate(setting: SafeBrowsingSetting) = synchronized(this) {
        listeners.forEach { it.onUpdate(setting) }
    }

    override fun register(listener: SafeBrowsingSettingListener<SafeBrowsingSetting>) {
        synchronized(this) {
            listeners.add(listener)
        }
    }

    override fun unregister(listener: SafeBrowsingSettingListener<SafeBrowsingSetting>) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    companion object : SingletonHolderWithoutArgs<SafeBrowsingSettingNotifier>(::SafeBrowsingSettingNotifier)
}
