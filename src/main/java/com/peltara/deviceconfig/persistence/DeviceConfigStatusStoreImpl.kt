/*
 * Keeps two device config status values in SharedPreferences: a flag saying config has been
 * downloaded and the time of the last fetch. setDeviceConfigUpdated writes both values, and the
 * getters read them back. resetDeviceConfigStore clears the flag, the DeviceConfigDataStore and
 * the cached data of every registered device config, but it keeps the timestamp.
 */
package com.peltara.deviceconfig.persistence

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.peltara.commonplatform.Components
import com.peltara.deviceconfig.DeviceConfigComponent
import com.peltara.deviceconfig.DeviceConfigStatusStore

class DeviceConfigStatusStoreImpl(
    private val context: Context,
    private val preferences: SharedPreferences
) : DeviceConfigStatusStore {


    /**
     * Falls back to the app's default SharedPreferences, so the keys below live alongside any
     * other default preferences.
     */
    constructor(context: Context) : this(context, PreferenceManager.getDefaultSharedPreferences(context))

    override fun getLastFetchTimestamp(): Long {
        // Returns 0 until setDeviceConfigUpdated has run at least once.
        return preferences.getLong(PREF_LAST_DEVICECONFIG_FETCHED, 0L)
    }

    override fun hasDownloadedDeviceConfig(): Boolean {
        return preferences.getBoolean(PREF_DEVICECONFIG_HASUPDATED, false)
    }

    override fun resetDeviceConfigStore() {
        // Only the flag is removed, so getLastFetchTimestamp still reports the earlier fetch after
        // a reset.
        preferences.edit().remove(PREF_DEVICECONFIG_HASUPDATED).apply()
        // Clears the DeviceConfig Data Store
        DeviceConfigDataStore.resetStore(context)
        // Clears the DeviceConfig Cache
        clearDeviceConfigCache()
    }

    fun setDeviceConfigUpdated() {
        // The flag and the timestamp go through two separate edits, each applied asynchronously,
        // so they are not written as one atomic change.
        preferences.edit().putBoolean(PREF_DEVICECONFIG_HASUPDATED, true).apply()
        preferences.edit().putLong(PREF_LAST_DEVICECONFIG_FETCHED, System.currentTimeMillis()).apply()
    }

    fun clearDeviceConfigCache() {
        // Each config supplied by DeviceConfigComponent drops its cached data and then its
        // failure-state config.
        Components.from(DeviceConfigComponent::class.java).deviceConfigs().forEach {
            it.resetCachedData()
            it.clearConfigOnFailure()
        }
    }

    companion object {
        private const val PREF_LAST_DEVICECONFIG_FETCHED = "last_fetched_timestamp"
        private const val PREF_DEVICECONFIG_HASUPDATED = "device_config_updated"
    }
}
