package com.peltara.sdkcoresecurity.internal

import android.content.Context
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import org.json.JSONArray

/**
 * Records the times of activation attempts, which the starter counts over the last hour.
 */
object ActivationThrottler {

    val context: Context
        get() = Components.from(AndroidComponent::class.java).context()

    @Synchronized
    fun recordActivationAttempt() {
        val preferences = context.getSharedPreferences("activation_throttler_prefs", Context.MODE_PRIVATE)
        val timestamps = JSONArray(preferences.getString("activation_timestamps", "[]"))
        timestamps.put(System.currentTimeMillis())
        preferences.edit().putString("activation_timestamps", timestamps.toString()).apply()
    }
}
