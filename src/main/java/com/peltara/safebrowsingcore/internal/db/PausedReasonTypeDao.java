package com.peltara.safebrowsingcore.internal.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import metrics.SafeBrowsingPausedReason;
import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType;

/**
 * Paused reason types for the usage report: how often safe browsing was paused for each, and for
 * how long. The start of each ongoing pause is kept in preferences, so every instance sees it.
 */
public class PausedReasonTypeDao {
    private static final String PAUSE_STARTS = "SafeBrowsingPausedReasonStarts";

    private final SafeBrowsingPausedReasonDetailsDao dao;
    private final SharedPreferences pauseStarts;
    private final SystemWrapper systemWrapper;

    public PausedReasonTypeDao() {
        this(Components.from(AndroidComponent.class).context(),
                Components.from(AndroidCommonsComponent.class).systemWrapper());
    }

    private PausedReasonTypeDao(Context context, SystemWrapper systemWrapper) {
        this.dao = SafeBrowsingPausedReasonDetailsDatabaseHolder.Companion.getInstance(context)
                .safeBrowsingPausedReasonDetailsDao();
        this.pauseStarts = context.getSharedPreferences(PAUSE_STARTS, Context.MODE_PRIVATE);
        this.systemWrapper = systemWrapper;
    }

    /** A pause for this type begins: it is counted once and timed until it is resolved. */
    public synchronized void storeSafeBrowsingPausedReasonType(SafeBrowsingPausedReasonType type) {
        if (pauseStarts.contains(type.name())) {
            return;
        }
        pauseStarts.edit().putLong(type.name(), systemWrapper.currentTimeMillis()).apply();
        dao.insert(new SafeBrowsingPausedReasonDetails(type, dao.getCount(type) + 1, durationsOf(type)));
    }

    /** The pause for this type ends: its duration is stored. */
    public synchronized void resolveSafeBrowsingPausedReasonType(SafeBrowsingPausedReasonType type) {
        if (pauseStarts.contains(type.name())) {
            storeDuration(type);
            pauseStarts.edit().remove(type.name()).apply();
        }
    }

    public synchronized void resolveAllPausedReasons() {
        for (String name : new ArrayList<>(pauseStarts.getAll().keySet())) {
            resolveSafeBrowsingPausedReasonType(SafeBrowsingPausedReasonType.valueOf(name));
        }
    }

    /** The VPN conflict that pauses safe browsing now, or SB_PAUSED_UNKNOWN_REASON. */
    public SafeBrowsingPausedReasonType getConflictingPausedReasonType() {
        if (pauseStarts.contains(SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_LOOKOUT_VPN_RUNNING.name())) {
            return SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_LOOKOUT_VPN_RUNNING;
        }
        if (pauseStarts.contains(SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_VPN_RUNNING.name())) {
            return SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_VPN_RUNNING;
        }
        return SafeBrowsingPausedReasonType.SB_PAUSED_UNKNOWN_REASON;
    }

    /** Stores the time of the ongoing pauses so far; they go on being timed from now. */
    public synchronized void storeCurrentPauseDurations() {
        for (String name : new ArrayList<>(pauseStarts.getAll().keySet())) {
            storeDuration(SafeBrowsingPausedReasonType.valueOf(name));
            pauseStarts.edit().putLong(name, systemWrapper.currentTimeMillis()).apply();
        }
    }

    public synchronized List<SafeBrowsingPausedReason> getAll() {
        List<SafeBrowsingPausedReason> reasons = new ArrayList<>();
        for (SafeBrowsingPausedReasonDetails details : dao.getAll()) {
            reasons.add(new SafeBrowsingPausedReason(details.getSbPausedReasonType(), details.getCount(),
                    details.getPauseDurationsSeconds().getPausedDurationListInSeconds()));
        }
        return reasons;
    }

    /** Clears the reported counts and durations; ongoing pauses stay timed. */
    public synchronized void clear() {
        dao.deleteAll();
    }

    private void storeDuration(SafeBrowsingPausedReasonType type) {
        long seconds = (systemWrapper.currentTimeMillis() - pauseStarts.getLong(type.name(), 0L)) / 1000;
        List<Long> durations = new ArrayList<>(durationsOf(type).getPausedDurationListInSeconds());
        durations.add(seconds);
        dao.insert(new SafeBrowsingPausedReasonDetails(type, dao.getCount(type),
                new SafeBrowsingPausedDurations(durations)));
    }

    private SafeBrowsingPausedDurations durationsOf(SafeBrowsingPausedReasonType type) {
        SafeBrowsingPausedDurations durations = dao.getPauseDurations(type);
        return durations != null ? durations : new SafeBrowsingPausedDurations(Collections.emptyList());
    }
}
