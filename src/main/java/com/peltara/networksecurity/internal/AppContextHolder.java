package com.peltara.networksecurity.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalCheckTrigger;
import com.peltara.networksecurity.stats.StatsProvider;

/**
 * Probe counters per trigger and the last probed network, kept in preferences.
 */
public class AppContextHolder implements StatsProvider {
    public static final String PREFS = "network_security_stats";
    public final SharedPreferences preferences;

    public AppContextHolder(Context context) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts a probe of the trigger and records the network it ran on. */
    public synchronized void requestReport(ProbingTrigger trigger, int networkType, String networkName) {
        preferences.edit()
                .putLong("probing_total", getTotalProbingCount() + 1)
                .putLong("probing_" + trigger, getProbingCount(trigger) + 1)
                .putString("last_network", networkName)
                .putInt("last_network_type", networkType)
                .putString("last_timestamp", new Iso8601Date(System.currentTimeMillis()).toString())
                .apply();
    }

    public synchronized void trackTrigger(CaptivePortalCheckTrigger trigger) {
        preferences.edit().putLong("captive_" + trigger, getCaptivePortalProbingCount(trigger) + 1).apply();
    }

    @Override
    public long getTotalProbingCount() {
        return preferences.getLong("probing_total", 0);
    }

    @Override
    public long getProbingCount(ProbingTrigger trigger) {
        return preferences.getLong("probing_" + trigger, 0);
    }

    @Override
    public long getCaptivePortalProbingCount(CaptivePortalCheckTrigger trigger) {
        return preferences.getLong("captive_" + trigger, 0);
    }

    @Override
    public String getLastProbedNetwork() {
        return preferences.getString("last_network", "");
    }

    @Override
    public int getLastProbedNetworkType() {
        return preferences.getInt("last_network_type", 0);
    }

    @Override
    public String getLastProbedTimestamp() {
        return preferences.getString("last_timestamp", "");
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
