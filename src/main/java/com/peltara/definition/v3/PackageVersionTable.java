package com.peltara.definition.v3;

import com.peltara.detection.AssertionDefinition;
import com.peltara.utils.ByteArrayKey;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Version ranges of packages (keyed by the SHA-1 of the package name) and what each asserts.
 */
public class PackageVersionTable {
    public final HashMap<ByteArrayKey, List<Entry>> entries = new HashMap<ByteArrayKey, List<Entry>>();
    public final boolean assertable;

    public PackageVersionTable(boolean assertable) {
        this.assertable = assertable;
    }

    public void add(byte[] nameSha1, Entry entry) {
        entries.computeIfAbsent(new ByteArrayKey(nameSha1), k -> new ArrayList<Entry>()).add(entry);
    }

    /** The entries for the package whose range holds the version. */
    public Iterable<Entry> getEntriesFor(byte[] nameSha1, VersionNumber version) {
        List<Entry> result = new ArrayList<Entry>();
        List<Entry> list = entries.get(new ByteArrayKey(nameSha1));
        if (list != null) {
            for (Entry e : list) {
                if (e.rangeConstraint.contains(version)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    public boolean isAssertable() {
        return assertable;
    }

    public PackageVersionTable copy(boolean assertable) {
        PackageVersionTable t = new PackageVersionTable(assertable);
        for (Map.Entry<ByteArrayKey, List<Entry>> e : entries.entrySet()) {
            for (Entry entry : e.getValue()) {
                List<AssertionDefinition> defs = new ArrayList<AssertionDefinition>();
                for (AssertionDefinition d : entry.assertions) {
                    defs.add(new AssertionDefinition(d.getType(), d.getId(), d.getHeuristicId(),
                            d.getCodeFamilyVersionId(), d.isServerOnly(), assertable));
                }
                t.add(e.getKey().bytes, new Entry(entry.rangeConstraint, defs));
            }
        }
        return t;
    }

    public PackageVersionTable merge(PackageVersionTable other) {
        PackageVersionTable t = new PackageVersionTable(assertable && other.assertable);
        for (PackageVersionTable source : Arrays.asList(this, other)) {
            for (Map.Entry<ByteArrayKey, List<Entry>> e : source.entries.entrySet()) {
                for (Entry entry : e.getValue()) {
                    t.add(e.getKey().bytes, entry);
                }
            }
        }
        return t;
    }

    public static class Entry {
        public final RangeConstraint rangeConstraint;
        public final List<AssertionDefinition> assertions;

        public Entry(RangeConstraint rangeConstraint, List<AssertionDefinition> assertions) {
            this.rangeConstraint = rangeConstraint;
            this.assertions = assertions;
        }

        public RangeConstraint getRangeConstraint() {
            return rangeConstraint;
        }

        public Iterable<AssertionDefinition> getAssertions() {
            return assertions;
        }
    }

    /** Inclusive version range; a null bound is open. */
    public static class RangeConstraint {
        public final VersionNumber min;
        public final VersionNumber max;

        public RangeConstraint(VersionNumber min, VersionNumber max) {
            this.min = min;
            this.max = max;
        }

        public boolean contains(VersionNumber v) {
            return (min == null || v.compareTo(min) >= 0) && (max == null || v.compareTo(max) <= 0);
        }

        public void updateDigest(MessageDigest digest) {
            digest.update(String.valueOf(min).getBytes(StandardCharsets.UTF_8));
            digest.update(String.valueOf(max).getBytes(StandardCharsets.UTF_8));
        }
    }
}
