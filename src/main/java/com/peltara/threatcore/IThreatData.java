package com.peltara.threatcore;

import java.util.List;

/**
 * One threat as the SDK shows it, from whichever store holds it. The URI names the threat and
 * tells its store (see ThreatTypeDetector).
 */
public interface IThreatData {
    String getUri();

    String getThreatGuid();

    boolean isUserIgnored();

    int getActionType();

    DBThreatCategory getThreatCategory();

    enum DBThreatCategory {
        OS,
        CONFIG,
        SIDELOADED_APP,
        BLACKLISTED_APP,
        NETWORK,
        NETWORK_MONITOR,
        OPEN_SECURITY_DB,
        RESOLVED_SECURITY_DB,
        WEB_CONTENT
    }

    /**
     * Where a threat was found: on the server (REMOTE) or by the SDK on the device (LOCAL).
     */
    enum DetectionScope {
        REMOTE(0),
        LOCAL(1);

        private final int value;

        DetectionScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    final class ThreatDataLists {
        private final List<IThreatData> activeThreats;
        private final List<IThreatData> resolvedThreats;

        public ThreatDataLists(List<IThreatData> activeThreats, List<IThreatData> resolvedThreats) {
            this.activeThreats = activeThreats;
            this.resolvedThreats = resolvedThreats;
        }

        public List<IThreatData> getActiveThreats() {
            return activeThreats;
        }

        public List<IThreatData> getResolvedThreats() {
            return resolvedThreats;
        }
    }
}
