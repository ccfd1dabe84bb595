package com.peltara.newsroom.telemetry.reporter.libraries;

import java.util.List;

/**
 * The files mapped into this process, one entry per path.
 */
public class ProcSnapshot {
    public final List<ProcEntry> entries;

    public ProcSnapshot(List<ProcEntry> entries) {
        this.entries = entries;
    }

    public static class ProcEntry {
        public final String path;

        public ProcEntry(String path) {
            this.path = path;
        }
    }
}
