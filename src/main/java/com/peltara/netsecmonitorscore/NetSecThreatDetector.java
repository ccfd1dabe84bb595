package com.peltara.netsecmonitorscore;

import java.net.URI;

/**
 * Names the threats of the network security monitors by URI: the URI carries the row id of the
 * AdvancedNetworkThreat.
 */
public final class NetSecThreatDetector {
    public static final String URI_PREFIX = "netsec://threat/";

    private NetSecThreatDetector() {
    }

    public static URI getUriFromId(long id) {
        return URI.create(URI_PREFIX + id);
    }

    /**
     * @return the row id named by the URI, or null when the URI names no network monitor threat
     */
    public static Long getIdFromUri(String uri) {
        if (uri == null || !uri.startsWith(URI_PREFIX)) {
            return null;
        }
        try {
            return Long.valueOf(uri.substring(URI_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
