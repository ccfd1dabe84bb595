package com.peltara.definition.v3;

import java.util.Arrays;

/**
 * Dotted numeric version, compared part by part (missing parts count as 0).
 */
public final class VersionNumber implements Comparable<VersionNumber> {
    public final long[] parts;

    public VersionNumber(long... parts) {
        this.parts = parts;
    }

    /** @throws NumberFormatException if a part is not a number */
    public static VersionNumber parse(String s) {
        String[] p = s.trim().split("\\.");
        long[] parts = new long[p.length];
        for (int i = 0; i < p.length; i++) {
            parts[i] = Long.parseLong(p[i]);
        }
        return new VersionNumber(parts);
    }

    @Override
    public int compareTo(VersionNumber o) {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            long a = i < parts.length ? parts[i] : 0;
            long b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        int n = parts.length;
        while (n > 0 && parts[n - 1] == 0) {
            n--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, n));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long p : parts) {
            sb.append(sb.length() == 0 ? "" : ".").append(p);
        }
        return sb.toString();
    }
}
