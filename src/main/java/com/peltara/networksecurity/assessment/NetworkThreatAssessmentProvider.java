package com.peltara.networksecurity.assessment;

import com.peltara.bluffdale.enums.Response;

/**
 * Assessment details of the network threats. No policy assessment is in this build, so threats
 * are reported with assessment id and policy version 0 and an ALERT response.
 */
public class NetworkThreatAssessmentProvider {
    public NetworkThreatAssessmentDetails getMitmAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(0L, Response.ALERT, 0L);
    }

    public NetworkThreatAssessmentDetails getArpSpoofingAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(0L, Response.ALERT, 0L);
    }

    public NetworkThreatAssessmentDetails getPortScanThresholdsAssessmentDetails() {
        return new NetworkThreatAssessmentDetails(0L, Response.ALERT, 0L);
    }
}
