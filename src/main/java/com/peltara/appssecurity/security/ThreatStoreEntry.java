package com.peltara.appssecurity.security;

/**
 * A threat of the legacy threat store (threatstore.db), which SecurityDB takes over once.
 */
public class ThreatStoreEntry {
    public final String uri;
    public final boolean ignored;
    public final long[] assessmentIds;

    public ThreatStoreEntry(String uri, boolean ignored, long[] assessmentIds) {
        this.uri = uri;
        this.ignored = ignored;
        this.assessmentIds = assessmentIds;
    }
}
