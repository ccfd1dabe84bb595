package com.peltara.safebrowsingcore.internal.db;

import java.util.ArrayList;

import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType;

/** Queries on the paused reason table (implemented by SafeBrowsingPausedReasonDetailsDaoImpl). */
public interface SafeBrowsingPausedReasonDetailsDao {
    int getCount(SafeBrowsingPausedReasonType reasonType);

    SafeBrowsingPausedDurations getPauseDurations(SafeBrowsingPausedReasonType reasonType);

    ArrayList<SafeBrowsingPausedReasonDetails> getAll();

    long insert(SafeBrowsingPausedReasonDetails details);

    void deleteAll();
}
