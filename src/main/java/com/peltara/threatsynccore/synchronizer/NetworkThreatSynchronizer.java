/*
 * Reconciles network threats such as man-in-the-middle, gateway address change and port scans
 * between the device and the server. A local network threat the server lacks makes syncOpenThreat
 * ask NetworkSecurity for a periodic probe. An open server threat with no matching local one makes
 * syncRemoteThreat map its classification code, fetch the matching assessment details and publish
 * a response through NetworkConnectionStateMetronPublisher. The IThreatDataStore's RESOLVED mark,
 * keyed by threat guid, keeps that response from being sent more than once. Resolved local network
 * threats need no action.
 */
package com.peltara.threatsynccore.synchronizer;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.change.events.threat.Classification;
import com.peltara.networksecurity.NetworkSecurity;
import com.peltara.networksecurity.NetworkSecurityFactory;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentDetails;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentProvider;
import com.peltara.networksecurity.metron.NetworkConnectionStateMetronPublisher;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.db.SyncType;
import com.peltara.threatcore.util.ThreatTypeDetector;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class NetworkThreatSynchronizer extends ThreatSynchronizer {
    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkThreatSynchronizer.class);

    /**
     * Shared empty lists used as the probing results and anomalous properties of MITM events sent
     * from syncRemoteThreat.
     */
    public static final List<AnomalousProperties> noAnomalousProperties = Collections.emptyList();
    public static final List<ProbingResult> noProbingResults = Collections.emptyList();

    public final NetworkConnectionStateMetronPublisher metronPublisher;
    public final NetworkSecurity networkSecurity;
    public final NetworkThreatAssessmentProvider assessmentProvider;
    public final IThreatDataStore threatDataStore;

    public NetworkThreatSynchronizer(Set<ThreatSyncCallback> callbacks,
                                     NetworkConnectionStateMetronPublisher metronPublisher,
                                     NetworkSecurityFactory networkSecurityFactory,
                                     NetworkThreatAssessmentProvider assessmentProvider,
                                     IThreatDataStore threatDataStore) {
        super(callbacks);
        this.metronPublisher = metronPublisher;
        // NetworkSecurity is created once, at construction, and reused for each probe request.
        this.networkSecurity = networkSecurityFactory.create();
        this.assessmentProvider = assessmentProvider;
        this.threatDataStore = threatDataStore;
    }

    @Override
    public final void syncOpenThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // Any server copy means the server already knows the threat; only a local threat with no
        // remote match triggers a probe.
        if (remoteThreat != null) {
            return;
        }

        LOGGER.getClass();

        // A local network threat unknown to the server triggers a new periodic probe
        this.networkSecurity.requestProbing(ProbingTrigger.PERIODIC_CHECK);
    }

    @Override
    public final void syncRemoteThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // Closed server threats need no response.
        if (!remoteThreat.isOpen()) {
            LOGGER.getClass();
            return;
        }

        // When the same guid is held locally, no response is sent from the server side.
        if (localThreat != null && StringUtils.equals(localThreat.getThreatGuid(), remoteThreat.getThreatGuid())) {
            LOGGER.getClass();
            return;
        }

        // The RESOLVED mark, set at the end of this method, stops a repeat on later syncs.
        if (this.threatDataStore.isSynced(remoteThreat.getThreatGuid(), SyncType.RESOLVED)) {
            LOGGER.getClass();
            return;
        }

        final String threatGuid = remoteThreat.getThreatGuid();
        LOGGER.getClass();

        final Classification resolveClassification;
        // Maps the server's classification code to one of three values; example: the value of
        // PORT_SCAN gives PORT_SCAN, while null or a code equal to none of the three falls back to
        // ACTIVE_MITM with an error log.
        final Integer netSecThreatEnum = remoteThreat.getLesClassificationEnum();
        if (netSecThreatEnum == null) {
            LOGGER.error("network l4e_classification_enum from L4E unexpectedly null. Treating as MITM");
            resolveClassification = Classification.ACTIVE_MITM;
        } else if (Classification.ACTIVE_MITM.getValue() == netSecThreatEnum.intValue()) {
            resolveClassification = Classification.ACTIVE_MITM;
        } else if (Classification.GATEWAY_ADDRESS_CHANGE.getValue() == netSecThreatEnum.intValue()) {
            resolveClassification = Classification.GATEWAY_ADDRESS_CHANGE;
        } else if (Classification.PORT_SCAN.getValue() == netSecThreatEnum.intValue()) {
            resolveClassification = Classification.PORT_SCAN;
        } else {
            LOGGER.error("Unexpected network l4e_classification_enum val " +
                netSecThreatEnum.intValue() + ". Treating as MITM");
            resolveClassification = Classification.ACTIVE_MITM;
        }

        final Long assessmentId;
        final Response clientResponse;
        final Long policyVersion;

        // Each classification takes its assessment id, client response and policy version from its
        // own provider call: MITM, ARP spoofing for a gateway address change, or port scan
        // thresholds.
        if (resolveClassification == Classification.ACTIVE_MITM) {
            final NetworkThreatAssessmentDetails mitmDetails = this.assessmentProvider.getMitmAssessmentDetails();
            assessmentId = mitmDetails.getAssessmentId();
            clientResponse = mitmDetails.getClientResponse();
            policyVersion = mitmDetails.getPolicyVersion();
        } else if (resolveClassification == Classification.GATEWAY_ADDRESS_CHANGE) {
            final NetworkThreatAssessmentDetails arpSpoofingDetails =
                this.assessmentProvider.getArpSpoofingAssessmentDetails();
            assessmentId = arpSpoofingDetails.getAssessmentId();
            clientResponse = arpSpoofingDetails.getClientResponse();
            policyVersion = arpSpoofingDetails.getPolicyVersion();
        } else if (resolveClassification == Classification.PORT_SCAN) {
            final NetworkThreatAssessmentDetails portScanDetails =
                this.assessmentProvider.getPortScanThresholdsAssessmentDetails();
            assessmentId = portScanDetails.getAssessmentId();
            clientResponse = portScanDetails.getClientResponse();
            policyVersion = portScanDetails.getPolicyVersion();
        } else {
            assessmentId = null;
            clientResponse = null;
            policyVersion = null;
        }

        // MITM responses go through assembleAndSendToMetron with a PERIODIC_CHECK trigger and no
        // probing results or anomalous properties; the other two use
        // assembleAndSendRemediationEvent with the classification. The RESOLVED mark is set only
        // after the publisher returns, so a throwing send leaves the threat unmarked for the next
        // sync.
        if (resolveClassification == Classification.ACTIVE_MITM) {
            this.metronPublisher.assembleAndSendToMetron(threatGuid,
                                                         noProbingResults,
                                                         ProbingTrigger.PERIODIC_CHECK,
                                                         noAnomalousProperties,
                                                         null,
                                                         false,
                                                         assessmentId,
                                                         clientResponse,
                                                         policyVersion);
        } else {
            this.metronPublisher.assembleAndSendRemediationEvent(threatGuid,
                                                                 resolveClassification,
                                                                 assessmentId,
                                                                 clientResponse,
                                                                         policyVersion);
        }

        // mark response event as having been sent for this threat
        this.threatDataStore.addSyncedThreat(remoteThreat.getThreatGuid(), SyncType.RESOLVED);
    }


    @Override
    public final boolean matchesLocalThreat(IThreatData localThreat) {
        // both network and netsec uris count as network threats
        final String uri = localThreat.getUri();
        return ThreatTypeDetector.isNetworkThreat(uri) || ThreatTypeDetector.isNetSecThreat(uri);
    }

    @Override
    public final boolean matchesRemoteThreat(L4eThreat remoteThreat) {
        // Exact, case-sensitive match on type "network".
        return StringUtils.equals(remoteThreat.getType(), "network");
    }

    @Override
    public final void syncResolvedThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // Nothing to do for resolved local network threats
    }
}
