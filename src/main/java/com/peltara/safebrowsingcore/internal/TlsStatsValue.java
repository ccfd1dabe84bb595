/*
 * Immutable holder of three TLS counters, with value equality against any TlsStats and a hash that
 * agrees with it.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

public abstract class TlsStatsValue extends NetworkStatsSnapshot.TlsStats {
    public final long tlsConnectionsInspected;
    public final long tlsHostnamesExtracted;
    public final long httpTlsConnectionsBlocked;

    public TlsStatsValue(long tlsConnectionsInspected, long tlsHostnamesExtracted, long httpTlsConnectionsBlocked) {
        this.tlsConnectionsInspected = tlsConnectionsInspected;
        this.tlsHostnamesExtracted = tlsHostnamesExtracted;
        this.httpTlsConnectionsBlocked = httpTlsConnectionsBlocked;
    }

    @Override
    @SerializedName("tls_connections_inspected")
    public final long getTlsConnectionsInspected() {
        return tlsConnectionsInspected;
    }

    @Override
    @SerializedName("tls_hostnames_extracted")
    public final long getTlsHostnamesExtracted() {
        return tlsHostnamesExtracted;
    }

    @Override
    @SerializedName("http_tls_connections_blocked")
    public final long getHttpTlsConnectionsBlocked() {
        return httpTlsConnectionsBlocked;
    }

    /**
     * Compares through the other object's getters, so it can equal a different TlsStats
     * implementation that has the same three counts; null and other types fail the instanceof
     * test.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.TlsStats) {
            NetworkStatsSnapshot.TlsStats that = (NetworkStatsSnapshot.TlsStats) o;
            return tlsConnectionsInspected == that.getTlsConnectionsInspected()
                    && tlsHostnamesExtracted == that.getTlsHostnamesExtracted()
                    && httpTlsConnectionsBlocked == that.getHttpTlsConnectionsBlocked();
        }
        return false;
    }

    /**
     * Before each field, multiplies by 1000003, then XORs in the long folded to 32 bits by XORing
     * its high half into its low half. For example 4294967296 (1 shifted left 32) folds to 1.
     * Equal counts give equal hashes, as equals requires.
     */
    @Override
    public final int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (int) (tlsConnectionsInspected ^ tlsConnectionsInspected >>> 32);
        h *= 1000003;
        h ^= (int) (tlsHostnamesExtracted ^ tlsHostnamesExtracted >>> 32);
        h *= 1000003;
        h ^= (int) (httpTlsConnectionsBlocked ^ httpTlsConnectionsBlocked >>> 32);
        return h;
    }

    /**
     * Lists the three counts under their field names.
     */
    @Override
    public final String toString() {
        return "TlsStats{tlsConnectionsInspected=" + tlsConnectionsInspected + ", tlsHostnamesExtracted="
                + tlsHostnamesExtracted + ", httpTlsConnectionsBlocked=" + httpTlsConnectionsBlocked + "}";
    }
}
