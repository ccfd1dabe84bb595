package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;

/**
 * An app installed from outside the app stores, with the classification the server gave it.
 */
public class SideloadedAppThreatData extends ThreatData {
    private final String classification;

    public SideloadedAppThreatData(String uri, Date detectedAt, boolean userIgnored, Date closedAt, String guid,
                                   String classification, int actionType, String severity) {
        super(uri, detectedAt, userIgnored, closedAt, guid, null, actionType, DetectionScope.REMOTE.getValue(),
                severity);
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
