/*
 * Tracks cumulative VPN up time in shared preferences using two longs: the start time of the
 * running session, which is zero when stopped, and the total of finished sessions. onVpnStarted
 * and onVpnStopped must bracket each session. The getter adds the running session to the stored
 * total as it reads.
 */
package com.peltara.vpncore.internal

import android.content.SharedPreferences
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.VpnStats
import org.apache.commons.lang.StringUtils

class VpnStatsImpl(
    private val mSharedPrefs: SharedPreferences,
    private val systemWrapper: SystemWrapper
) : VpnStats {
    override fun resetSafeBrowsingVpnStats() {
        if (!StringUtils.isEmpty(TotalVpnUpTime)) {
            logger.debug("[vpn-service] resetting value for $TotalVpnUpTime")
            mSharedPrefs
                .edit()
                .putLong(TotalVpnUpTime, 0L)
                .apply()
        }
        if (mSharedPrefs.getLong(LastVpnTurnedOnTime, 0L) > 0L) {
            // If the VPN is running, restart its on-time from now so time before the reset
            // is not counted again.
            val turnOnTime = systemWrapper.currentTimeMillis()
            if (!StringUtils.isEmpty(LastVpnTurnedOnTime)) {
                logger.debug("[vpn-service] setting value for $LastVpnTurnedOnTime")
                mSharedPrefs
                    .edit()
                    .putLong(LastVpnTurnedOnTime, turnOnTime)
                    .apply()
            }
        }
    }

    /**
     * Get the total VPN up time in milliseconds
     * @return total VPN up time
     */
    override val totalVpnUpTime: Long
        get() {
            val lastVpnTurnedOnTime = mSharedPrefs.getLong(LastVpnTurnedOnTime, 0L)
            // For example, a stored total of 5000, a start of 10000 and a current time of 13000
            // give 5000 + 3000 = 8000 ms.
            val lastUpTime = if (lastVpnTurnedOnTime != 0L) {
                systemWrapper.currentTimeMillis() - lastVpnTurnedOnTime
            } else {
                0L
            }
            return mSharedPrefs.getLong(TotalVpnUpTime, 0L) + lastUpTime
        }

    /**
     * Overwrites any earlier start time without adding its elapsed part to the total, so that time
     * is dropped unless onVpnStopped ran first.
     */
    override fun onVpnStarted() {
        logger.debug("[vpn-service] setting value for $LastVpnTurnedOnTime")
        mSharedPrefs
            .edit()
            .putLong(LastVpnTurnedOnTime, systemWrapper.currentTimeMillis())
            .apply()
    }

    override fun onVpnStopped() {
        logger.debug("[vpn-service] setting value for $LastVpnTurnedOnTime")
        // Read before the edit because the getter needs the start time that the edit sets to zero;
        // both keys then change in one apply.
        val totalUpTime = totalVpnUpTime
        mSharedPrefs
            .edit()
            .putLong(LastVpnTurnedOnTime, 0L)
            .putLong(TotalVpnUpTime, totalUpTime)
            .apply()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(VpnStatsImpl::class.java)
        private const val LastVpnTurnedOnTime = "LastVpnTurnedOnTime"
        private const val TotalVpnUpTime = "TotalVpnOntime"
    }
}
