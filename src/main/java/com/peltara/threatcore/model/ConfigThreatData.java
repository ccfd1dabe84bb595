package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;

/**
 * A risky device configuration (developer mode, USB debugging...). Its URI is made from its local
 * guid; the details are the server's JSON for the threat, null for local ones.
 */
public class ConfigThreatData extends ThreatData {
    private final String name;
    private final String classification;
    private final String threatDetailsJson;

    public ConfigThreatData(String name, Date detectedAt, boolean userIgnored, Date closedAt, String guid,
                            String localGuid, String classification, String threatDetailsJson,
                            int actionType, int detectionScope, String severity) {
        super(ThreatTypeDetector.CONFIG_URI_PREFIX + localGuid, detectedAt, userIgnored, closedAt, guid,
                localGuid, actionType, detectionScope, severity);
        this.name = name;
        this.classification = classification;
        this.threatDetailsJson = threatDetailsJson;
    }

    public String getName() {
        return name;
    }

    public Classification getClassification() {
        return ThreatTypeDetector.classificationOf(classification);
    }

    public String getThreatDetailsJson() {
        return threatDetailsJson;
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.CONFIG;
    }
}
