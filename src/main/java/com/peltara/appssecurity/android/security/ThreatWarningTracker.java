package com.peltara.appssecurity.android.security;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.warning.ThreatWarningListener;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.appssecurity.util.TrackingPrefs;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.scan.IScannableResource;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.squareup.otto.Bus;

import java.util.HashMap;

import net.jcip.annotations.NotThreadSafe;

/**
 * Counts threat categories and computes the at_tls_key and at_td_key_2 tracking values.
 */
@NotThreadSafe
public final class ThreatWarningTracker implements ThreatWarningListener {

    public static final Logger logger = LoggerFactory.getLogger(ThreatWarningTracker.class);

    public final Context context;
    public final Bus bus;

    /**
     * Both maps are written only through incrementCategory, which locks on the map itself.
     */
    public final HashMap<ThreatClassification, Integer> categoryCounts = new HashMap<>();
    public final HashMap<ThreatClassification, Integer> backupCategoryCounts = new HashMap<>();

    /**
     * Updates at_td_key_2 and at_tls_key and returns whether the at_td_key_2 count has passed 50.
     *
     * @return Whether the at_td_key_2 count has passed 50.
     */
    public static boolean isScanThrottled(IScannableResource scannableResource) {
        boolean valueToReturn = false;
        boolean isTlsTimestampPresent = isTlsKeyRecent();
        // Every path that does not increment saves 1. A stale or missing at_tls_key, or another
        // URI with the same hash, therefore resets at_td_key_2.
        int tdKeyToSave = 1;
        if (isTlsTimestampPresent) {
            // Records with this resource's own URI are excluded, so rescanning the same app does
            // not count as a match.
            int numMatchingHash = 0;
            String fileHash = SecurityUtils.getHashAsStringFromScannableResource(
                    scannableResource);
            // A null hash leaves the match count at 0, so the counter still increments.
            if (fileHash != null) {
                for (ResourceData data : SecurityDB.getInstance()
                        .getAllResourceDatasWithHash(fileHash)) {
                    if (!TextUtils.equals(scannableResource.getUri(), data.getUri())) {
                        numMatchingHash++;
                    }
                }

                // More than 2 matches is only logged. Any non-zero count already blocks the
                // increment.
                if (numMatchingHash > 2) {
                    logger.error("{} entries in SecurityDB for a resource with same hash but "
                            + "different Uri.", numMatchingHash);
                }
            }

            // Only count up when no other Uri with the same hash was found.
            if (numMatchingHash == 0) {
                int tdKeyValue = PreferenceManager.getDefaultSharedPreferences(
                        Components.from(AndroidComponent.class).context()).getInt("at_td_key_2", 0);
                tdKeyToSave = tdKeyValue + 1;

                // A stored 50 becomes 51 and returns true. A stored 49 becomes 50 and returns
                // false.
                if (tdKeyToSave > 50) {
                    valueToReturn = true;
                }
            }
        }
        // NOTE: ORDER IMPORTANT HERE! (must call after tdKey check)
        TrackingPrefs.saveTdKey2(tdKeyToSave);
        // save the time of this check
        TrackingPrefs.saveTlsKey(System.currentTimeMillis());
        // Both keys have already been written on every path. Refreshing at_tls_key means the
        // 30-day window is always measured from the last check.
        return valueToReturn;
    }

    /**
     * Returns whether at_tls_key holds a timestamp from the last 30 days.
     *
     * @return Whether at_tls_key holds a timestamp from the last 30 days.
     */
    public static boolean isTlsKeyRecent() {
        boolean isTlsTimestampPresent = false;
        long l = PreferenceManager.getDefaultSharedPreferences(
                Components.from(AndroidComponent.class).context()).getLong("at_tls_key", 0L);
        // 1000L keeps the product in long arithmetic. 30 days is 2,592,000,000 ms, which exceeds
        // int's maximum of 2,147,483,647. A missing key (0) is never recent, and a timestamp in
        // the future counts as recent.
        if (l != 0 &&
                (System.currentTimeMillis() - l)
                        < 1000L * 60 * 60 * 24 * 30) {
            isTlsTimestampPresent = true;
        }

        return isTlsTimestampPresent;
    }

    public ThreatWarningTracker(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        // The tracker registers itself with the bus as it is constructed.
        bus.register(this);
    }

    /**
     * Increment count in the map provided for a category.
     *
     * @param map           Map to increase the count.
     * @param theCategory   Category which we need to increase
     */
    public static void incrementCategory(HashMap<ThreatClassification, Integer> map,
                                         ThreatClassification theCategory) {
        // A null category is logged and ignored. A category not yet in the map starts from 0, so
        // its first increment stores 1.
        synchronized (map) {
            if (theCategory == null) {
                logger.warn("Null category");
                return;
            }
            Integer count = map.get(theCategory);
            if (count == null) {
                count = 0;
            }
            map.put(theCategory, count + 1);
        }
    }
}
