package com.peltara.threatcore.util;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.change.events.threat.Classification;
import com.peltara.netsecmonitorscore.NetSecThreatDetector;

/**
 * Tells the kind of a threat from its URI. App and file URIs name resources of the apps security
 * database; OS, configuration and network threats of the threat store have URIs of their own,
 * and network monitor threats those of NetSecThreatDetector.
 */
public final class ThreatTypeDetector {
    public static final String OS_URI_PREFIX = "threat://os/";
    public static final String CONFIG_URI_PREFIX = "threat://config/";
    public static final String NETWORK_URI_PREFIX = "threat://network/";

    private ThreatTypeDetector() {
    }

    public static boolean isSecurityDbThreat(String uri) {
        return URIUtils.isAppURI(uri) || URIUtils.isFileURI(uri);
    }

    public static boolean isAppThreat(String uri) {
        return URIUtils.isAppURI(uri);
    }

    public static boolean isOsThreat(String uri) {
        return uri != null && uri.startsWith(OS_URI_PREFIX);
    }

    public static boolean isConfigThreat(String uri) {
        return uri != null && uri.startsWith(CONFIG_URI_PREFIX);
    }

    public static boolean isNetworkThreat(String uri) {
        return uri != null && uri.startsWith(NETWORK_URI_PREFIX);
    }

    public static boolean isNetSecThreat(String uri) {
        return uri != null && uri.startsWith(NetSecThreatDetector.URI_PREFIX);
    }

    /**
     * @return the Classification of that name, UNKNOWN for null or an unknown name
     */
    public static Classification classificationOf(String name) {
        for (Classification classification : Classification.values()) {
            if (classification.name().equals(name)) {
                return classification;
            }
        }
        return Classification.UNKNOWN;
    }
}
