/*
 * Holds three long counters fixed at construction and exposes them through final getters, so
 * subclasses cannot change how they are read, compared, hashed or printed. equals and hashCode
 * draw on the same three values, so equal objects get equal hashes.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Value type for three dispatcher counters. equals accepts any NetworkStatsSnapshot.DispatcherStats and reads its
 * getters, so another subclass with the same three counts compares equal.
 */
public abstract class DispatcherStats extends NetworkStatsSnapshot.DispatcherStats {
    public final long writeEvents;
    public final long readEvents;
    public final long errorEvents;

    public DispatcherStats(long writeEvents, long readEvents, long errorEvents) {
        this.writeEvents = writeEvents;
        this.readEvents = readEvents;
        this.errorEvents = errorEvents;
    }

    @Override
    @SerializedName("write_events")
    public final long getWriteEvents() {
        return writeEvents;
    }

    @Override
    @SerializedName("read_events")
    public final long getReadEvents() {
        return readEvents;
    }

    @Override
    @SerializedName("error_events")
    public final long getErrorEvents() {
        return errorEvents;
    }

    /**
     * Counters are compared in write, read, error order with short-circuit &&, so the first
     * mismatch ends the check. A null argument fails the instanceof test and yields false.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.DispatcherStats) {
            NetworkStatsSnapshot.DispatcherStats that = (NetworkStatsSnapshot.DispatcherStats) o;
            return writeEvents == that.getWriteEvents()
                    && readEvents == that.getReadEvents()
                    && errorEvents == that.getErrorEvents();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts at 1 and multiplies by 1000003 before each field, so a field's position changes
        // the result. Int overflow simply wraps around.
        int h = 1;
        h *= 1000003;
        // Each long is folded to an int by XORing its high 32 bits with its low 32 bits. For
        // example, 4294967297 (2^32 + 1) folds to 1 XOR 1 = 0.
        h ^= (int) ((writeEvents >>> 32) ^ writeEvents);
        h *= 1000003;
        h ^= (int) ((readEvents >>> 32) ^ readEvents);
        h *= 1000003;
        h ^= (int) ((errorEvents >>> 32) ^ errorEvents);
        return h;
    }

    @Override
    public final String toString() {
        return "DispatcherStats{writeEvents=" + writeEvents + ", readEvents=" + readEvents + ", errorEvents="
                + errorEvents + "}";
    }
}
