package com.peltara.newsroom.telemetry.reporter.libraries;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the mapped file paths of this process from /proc/self/maps (the sixth column).
 */
public class ProcParser {
    private final String mapsPath;

    public ProcParser() {
        this("/proc/self/maps");
    }

    public ProcParser(String mapsPath) {
        this.mapsPath = mapsPath;
    }

    public ProcSnapshot parse() throws ProcParseException {
        Set<String> paths = new LinkedHashSet<>();
        try {
            for (String line : Files.readAllLines(Paths.get(mapsPath), StandardCharsets.UTF_8)) {
                String[] columns = line.trim().split("\\s+", 6);
                if (columns.length == 6) {
                    paths.add(columns[5]);
                }
            }
        } catch (IOException e) {
            throw new ProcParseException("Cannot read " + mapsPath, e);
        }
        ArrayList<ProcSnapshot.ProcEntry> entries = new ArrayList<>();
        for (String path : paths) {
            entries.add(new ProcSnapshot.ProcEntry(path));
        }
        return new ProcSnapshot(entries);
    }
}
