package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;

/**
 * An app installed from outside the trusted stores.
 */
public class SideloadedAppThreatData extends ThreatData {
    private final String classification;

    public SideloadedAppThreatData(String uri, Date detectedAt, boolean userIgnored, Date closedAt, String guid,
                                   String localGuid, String classification, int actionType, int detectionScope,
                                   String severity) {
        super(uri, detectedAt, userIgnored, closedAt, guid, localGuid, actionType, detectionScope, severity);
        this.classification = classification;
    }

    public Classification getClassification() {
        return ThreatTypeDetector.classificationOf(classification);
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.SIDELOADED_APP;
    }
}
