/*
 * Stores the last check-in time in default shared preferences and decides whether the 20-hour gap
 * has passed; a missing entry reads as 0, so the first check passes.
 */
package com.peltara.devicecheckin.internal

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.peltara.androidcommons.wrappers.SystemWrapper

import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * Device Checkin Timer is responsible for tracking only that task.
 */
class DeviceCheckInTimer(val sharedPreferences: SharedPreferences, val systemWrapper: SystemWrapper) {

    constructor(context: Context) : this(PreferenceManager.getDefaultSharedPreferences(context), SystemWrapper())

    companion object {
        const val LAST_DEVICE_CHECKIN = "DeviceCheckInTimer.last_checkin"
        val TIME_BETWEEN_CHECKINS = TimeUnit.HOURS.toMillis(20)
    }

    fun hasTimeElapsedSinceLastCheckIn(): Boolean {
        // The difference is taken as absolute, so a clock moved back more than 20 hours also
        // counts as elapsed. For example, a last check-in at 0 and now at 72,000,000 ms gives
        // false, and one ms later gives true.
        return abs(systemWrapper.currentTimeMillis() - sharedPreferences.getLong(LAST_DEVICE_CHECKIN, 0L)) > TIME_BETWEEN_CHECKINS
    }

    fun saveCheckInTime() {
        sharedPreferences.edit().putLong(LAST_DEVICE_CHECKIN, systemWrapper.currentTimeMillis()).apply()
    }

    /**
     * Removing the key makes the next check read 0.
     */
    fun clearCheckInTime() {
        sharedPreferences.edit().remove(LAST_DEVICE_CHECKIN).apply()
    }

    fun getLastCheckInTimeStamp(): Long {
        return sharedPreferences.getLong(LAST_DEVICE_CHECKIN, 0L)
    }
}
