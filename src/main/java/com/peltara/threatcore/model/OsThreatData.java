package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;

/**
 * An OS threat (e.g. a rooted device). Its URI is made from its local guid.
 */
public class OsThreatData extends ThreatData {
    private final String name;
    private final String classification;

    public OsThreatData(String name, Date detectedAt, boolean userIgnored, Date closedAt, String guid,
                        String localGuid, String classification, int actionType, int detectionScope,
                        String severity) {
        super(ThreatTypeDetector.OS_URI_PREFIX + localGuid, detectedAt, userIgnored, closedAt, guid,
                localGuid, actionType, detectionScope, severity);
        this.name = name;
        this.classification = classification;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the stored classification name as a Classification, UNKNOWN when it names none
     */
    public Classification getClassification() {
        return ThreatTypeDetector.classificationOf(classification);
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.OS;
    }
}
