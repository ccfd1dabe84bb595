/*
 * Keeps running timing statistics for network requests, overall requests and DNS queries in the
 * default SharedPreferences, storing every value as a float, counts included. Each record method
 * reads the current totals, folds in one new sample and writes the results back through putStat.
 * The getters turn stored seconds into whole milliseconds, and getTimeoutMillis derives a timeout
 * from the network-request average and spread. TotalQueryRequestCount is shared by the DNS and
 * overall recorders.
 */
package com.peltara.safebrowsingcore.internal

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.CategorizationMetrics
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

@ApplicationScope
class SafeBrowsingStatsStore(
    private val prefs: SharedPreferences
) : CategorizationMetrics {

    constructor() : this(
        PreferenceManager.getDefaultSharedPreferences(
            Components.from(AndroidCommonsComponent::class.java).context()
        )
    )

    private val logger: Logger = LoggerFactory.getLogger(SafeBrowsingStatsStore::class.java)

    /**
     * Zeroes each stored stat, so the next record call sees a count of 0, takes its reset branch
     * and seeds the averages from that single sample.
     */
    override fun resetStats() {
        putStat("TotalNetworkRequestCount", 0f)
        putStat("RemoteCheckTimeTotalSecReqResp", 0f)
        putStat("AvgTimeSecNetworkRequest", 0f)
        putStat("TimeSd2SecNetworkRequest", 0f)

        putStat("TotalTimeoutCount", 0f)

        putStat("TotalQueryRequestCount", 0f)
        putStat("TotalTimeSecOverallNetworkRequest", 0f)
        putStat("AvgTimeSecOverallNetworkRequest", 0f)

        putStat("TotalTimeoutCount", 0f)

        putStat("TotalQueryRequestCount", 0f)
        putStat("AvgTimeSecDnsQuery", 0f)
        putStat("TotalTimeSecDnsQuery", 0f)

        putStat("TotalTimeoutCount", 0f)
    }

    /**
     * Treats the stored TimeSd2SecNetworkRequest value as a variance and adds its square root
     * times 2.3263 to the average, in seconds. For example, a stored 0.04 and an average of 0.5
     * give sqrt 0.2 × 2.3263 ≈ 0.465, so (0.5 + 0.465) × 1000 ≈ 965 ms. With no data, both reads
     * return 0 and the result is 0.
     */
    override fun getTimeoutMillis(): Int {
        val timeoutStd = prefs.getFloat("TimeSd2SecNetworkRequest", 0f)
        val avgReqResp = prefs.getFloat("AvgTimeSecNetworkRequest", 0f)

        val oneTailed95StdDev = (Math.sqrt(timeoutStd.toDouble()) * 2.3263f).toFloat()

        return ((avgReqResp + oneTailed95StdDev) * 1000).toInt()
    }

    /**
     * Every stat write goes through here. apply() updates the in-memory preferences at once and
     * persists in the background, so a getFloat that follows already sees the new value.
     */
    fun putStat(key: String, value: Float) {
        logger.debug("Saving {} = {}", key, value)
        val editor = prefs.edit()
        editor.putFloat(key, value)
        editor.apply()
    }

    override fun recordDnsQueryTime(statSeconds: Float) {
        logger.debug("Recording Network Request Time {}", statSeconds)
        val count = prefs.getFloat("TotalQueryRequestCount", 0f)
        val totalTime = prefs.getFloat("TotalTimeSecDnsQuery", 0f)
        val newTotalTime = totalTime + statSeconds
        // A non-positive count or an infinite total marks the stored state as unusable, so it
        // restarts from this sample with a count of 1.
        if (count <= 0 || java.lang.Float.isInfinite(totalTime)) {
            logger.debug("reseting stats since the cache is in an invalid state. Count={}, TotalTime={}, stat={}", count, totalTime, statSeconds)
            putStat("TotalQueryRequestCount", 1f)
            putStat("AvgTimeSecDnsQuery", statSeconds)
            putStat("TotalTimeSecDnsQuery", statSeconds)
        } else {
            // Divides by the stored count without changing it. For example, count 2, total 1.0 and
            // a 0.5 s sample store a total of 1.5 and an average of 0.75.
            putStat("AvgTimeSecDnsQuery", newTotalTime / count)
            putStat("TotalTimeSecDnsQuery", newTotalTime)

            logger.debug("Recorded Dns Query Time {}, total count={}, total time={}, average time={}", statSeconds, count, newTotalTime, newTotalTime / count)
        }
    }

    override fun getTimeoutCount(): Int {
        return prefs.getFloat("TotalTimeoutCount", 0f).toInt()
    }

    override fun recordOverallNetworkRequest(statSeconds: Float) {
        logger.debug("Recording Overall Network Request Time {}", statSeconds)
        val count = prefs.getFloat("TotalQueryRequestCount", 0f)
        val totalTime = prefs.getFloat("TotalTimeSecOverallNetworkRequest", 0f)
        val newTotalTime = totalTime + statSeconds
        if (count <= 0 || java.lang.Float.isInfinite(totalTime)) {
            logger.debug("reseting stats since the cache is in an invalid state. Count={}, TotalTime={}, stat={}", count, totalTime, statSeconds)
            putStat("TotalQueryRequestCount", 1f)
            putStat("AvgTimeSecOverallNetworkRequest", statSeconds)
            putStat("TotalTimeSecOverallNetworkRequest", statSeconds)
        } else {
            // This path bumps the shared count before averaging. Count 3, total 6.0 and a 2.0 s
            // sample store count 4, total 8.0 and average 2.0.
            putStat("TotalQueryRequestCount", count + 1)
            putStat("AvgTimeSecOverallNetworkRequest", newTotalTime / (count + 1))
            putStat("TotalTimeSecOverallNetworkRequest", newTotalTime)
            logger.debug("Recorded Overall Network Request Time {}, total count={}, total time={}, average time={}", statSeconds, count, newTotalTime, newTotalTime / (count + 1))
        }
    }

    override fun getAvgOverallNetworkRequestMillis(): Int {
        return (prefs.getFloat("AvgTimeSecOverallNetworkRequest", 0f) * 1000).toInt()
    }

    override fun recordNetworkRequest(statSeconds: Float) {
        logger.debug("Recording Network Request Time {}", statSeconds)
        val count = prefs.getFloat("TotalNetworkRequestCount", 0f)
        val avg = prefs.getFloat("AvgTimeSecNetworkRequest", 0f)
        val std = prefs.getFloat("TimeSd2SecNetworkRequest", 0f)
        val totalTime = prefs.getFloat("RemoteCheckTimeTotalSecReqResp", 0f)

        if (count <= 0 || java.lang.Float.isInfinite(std) || java.lang.Float.isInfinite(totalTime)) {
            logger.debug("reseting stats since the cache is in an invalid state. Count={}, Std={}, TotalTime={}, stats={}", count, std, totalTime, statSeconds)
            putStat("TotalNetworkRequestCount", 1f)
            putStat("AvgTimeSecNetworkRequest", statSeconds)
            putStat("TimeSd2SecNetworkRequest", 0f)
            putStat("RemoteCheckTimeTotalSecReqResp", statSeconds)
        } else {
            // Updates the spread using the previous average, before the average changes. With
            // count 2, avg 1.0, spread 0.5 and a 2.0 s sample, the result is 1/2 × 0.5 + 1 × 1 / 3
            // ≈ 0.583.
            val newStd = (count - 1) / count * std + (statSeconds - avg) * (statSeconds - avg) / (count + 1)

            putStat("TotalNetworkRequestCount", count + 1)
            // The new average comes from the running total, not from the old average. For example,
            // a total of 2.0 plus 2.0 divided by count 3 gives about 1.333.
            putStat("AvgTimeSecNetworkRequest", (totalTime + statSeconds) / (count + 1))
            putStat("TimeSd2SecNetworkRequest", newStd)
            putStat("RemoteCheckTimeTotalSecReqResp", totalTime + statSeconds)

            logger.debug("Recorded Network Request Time {}", statSeconds)
        }
    }

    override fun getAvgDnsQueryMillis(): Int {
        return (prefs.getFloat("AvgTimeSecDnsQuery", 0f) * 1000).toInt()
    }

    override fun getRemoteCheckTimeTotal(): Float {
        return prefs.getFloat("RemoteCheckTimeTotalSecReqResp", 0f)
    }

    override fun getNetworkRequestCount(): Int {
        return prefs.getFloat("TotalNetworkRequestCount",0f).toInt()
    }

    override fun getAvgNetworkRequestMillis(): Int {
        return (prefs.getFloat("AvgTimeSecNetworkRequest", 0f)*1000).toInt()
    }

    /**
     * Counts are stored as floats in preferences, so this adds 1f, and getTimeoutCount truncates
     * the value back to an Int.
     */
    override fun incrementTimeoutCount() {
        putStat("TotalTimeoutCount", prefs.getFloat("TotalTimeoutCount", 0f) + 1)
    }

    companion object {
        private var instance: SafeBrowsingStatsStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SafeBrowsingStatsStore {
            if (instance == null) {
                instance = SafeBrowsingStatsStore()
            }

            return instance!!
        }
    }
}
