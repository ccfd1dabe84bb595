package com.peltara.networksecurity.assessment;

import com.peltara.bluffdale.enums.Response;

/**
 * Assessment details of the network threats. No policy assessment is in this build, so threats
 * are reported with no assessment id or policy version and an ALERT response.
 */
public class NetworkThreatAssessmentProvider {
    public NetworkThreatAssessmentDetails getMitmAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(null, Response.ALERT, null);
    }

    public NetworkThreatAssessmentDetails getArpSpoofingAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(null, Response.ALERT, null);
    }

    public NetworkThreatAssessmentDetails getPortScanThresholdsAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(null, Response.ALERT, null);
    }
}
