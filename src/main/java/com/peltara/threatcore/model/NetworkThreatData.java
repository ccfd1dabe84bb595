package com.peltara.threatcore.model;

import com.peltara.bluffdale.enums.Response;
import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;
import java.util.List;

/**
 * A stored network threat (MITM, rogue Wi-Fi); the name is the network's. Its URI is made from
 * its local guid.
 */
public class NetworkThreatData extends ThreatData {
    private final String name;
    private final List<Classification> classifications;
    private final Long assessmentId;
    private final Response clientResponse;
    private final Long policyVersion;

    public NetworkThreatData(String name, Date detectedAt, boolean userIgnored, Date closedAt, String guid,
                             String localGuid, List<Classification> classifications, Long assessmentId,
                             Response clientResponse, Long policyVersion, int actionType,
                             int detectionScope, String severity) {
        super(ThreatTypeDetector.NETWORK_URI_PREFIX + localGuid, detectedAt, userIgnored, closedAt, guid,
                localGuid, actionType, detectionScope, severity);
        this.name = name;
        this.classifications = classifications;
        this.assessmentId = assessmentId;
        this.clientResponse = clientResponse;
        this.policyVersion = policyVersion;
    }

    public String getName() {
        return name;
    }

    public List<Classification> getClassifications() {
        return classifications;
    }

    public Long getAssessmentId() {
        return assessmentId;
    }

    public Response getClientResponse() {
        return clientResponse;
    }

    public Long getPolicyVersion() {
        return policyVersion;
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.NETWORK;
    }
}
