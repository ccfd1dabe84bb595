/*
 * Builds network connection state messages and hands each one to the event sender held in its
 * field. There are two paths. The remediation path reports an ARP or port-scan threat as cleared.
 * The probe path carries probing results, the trigger, anomalous properties, network context and a
 * single MiTM threat state. The overload that takes a NetworkSecurityStatus only unpacks it and
 * delegates to the full probe method. Both paths set assessment id, client response and policy
 * version only when they are non-null, then build the message and send it once.
 */
package com.peltara.networksecurity.metron;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.MiTMThreatState;
import com.peltara.bluffdale.enums.NetworkThreatState;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.bluffdale.messages.types.ArpThreat;
import com.peltara.bluffdale.messages.types.NetworkConnectionState;
import com.peltara.bluffdale.messages.types.PortScanThreat;
import com.peltara.change.events.threat.Classification;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.networksecurity.NetworkSecurityStatus;

import java.util.Collections;
import java.util.List;

/**
 * NetworkConnectionStateMetronPublisher is an organizing class for building and publishing network connection state
 * events to Metron
 * <p>
 * It builds on top of the <code>NetworkConnectionState</code> entity type and is what ultimately publishes the
 * events on behalf of the other module classes
 */
public class NetworkConnectionStateMetronPublisher {
    /**
     * Every message built by this class ends up in a single send call on this sender.
     */
    public final MetronEventSender metronEventSender;

    /**
     * Looks the sender up from the MetronSenderComponent registry; the second constructor lets a
     * caller supply its own sender instead.
     */
    public NetworkConnectionStateMetronPublisher() {
        this(Components.from(MetronSenderComponent.class).metronEventSender());
    }

    public NetworkConnectionStateMetronPublisher(final MetronEventSender metronEventSender) {
        this.metronEventSender = metronEventSender;
    }

    /**
     * Reports that a gateway address change or a port scan has been remediated. The trigger is
     * always PROBING_TRIGGER_UNKNOWN, and the threat carries CLEARED_THREAT with an empty list.
     */
    public void assembleAndSendRemediationEvent(String threatGuid, Classification classification, Long assessmentId,
                                         Response response, Long clientPolicyVersion) {
        NetworkConnectionState.Builder builder =
                new NetworkConnectionState.Builder()
                                          .threat_guid(threatGuid)
                                          .trigger(ProbingTrigger.PROBING_TRIGGER_UNKNOWN);
        // The classification decides which threat field is filled. A null classification makes the
        // enum switch throw NullPointerException before anything is sent.
        switch(classification) {
            case GATEWAY_ADDRESS_CHANGE:
                builder.threat_arp(
                        new ArpThreat(NetworkThreatState.CLEARED_THREAT, Collections.emptyList()));
                break;

            case PORT_SCAN:
                builder.threat_port_scan(
                        new PortScanThreat(NetworkThreatState.CLEARED_THREAT, Collections.emptyList()));
                break;

            case ACTIVE_MITM:
                // A MiTM state is only carried by assembleAndSendToMetron, as a MiTMThreatState
                // list, so this path refuses ACTIVE_MITM and sends nothing.
                throw new RuntimeException("MITM remediation should be handled in another method");

            // Any classification without a case throws here, before the message is built. A new
            // classification needs its own case to be reported.
            default:
                throw new RuntimeException("You didn't plan for me!");
        }

        // Null optional arguments are left unset on the builder rather than passed through.
        if (assessmentId != null) {
            builder.assessment_id(assessmentId);
        }

        if (response != null) {
            builder.client_response(response);
        }

        if (clientPolicyVersion != null) {
            builder.client_policy_version(clientPolicyVersion);
        }

        NetworkConnectionState state = builder.build();
        metronEventSender.send(state);
    }

    /**
     * Wraps the given <code>probingResults</code>, <code>targetedMitm</code>, <code>networkContext</code> and
     * <code>probingTrigger</code> into a <code>NetworkConnectionState</code> proto message and sends it to metron
     *
     * @param networkSecurityStatus the <code>NetworkSecurityStatus</code> result from the probe. It gives access to
     *                              the networkContext and probingTrigger values
     * @param targetedMitm          flag indicating if we detected an active SSL terminated MITM attack
     */
    public void assembleAndSendToMetron(String threatGuid, NetworkSecurityStatus networkSecurityStatus,
                                        boolean targetedMitm, Long assessmentId, Response response,
                                        Long clientPolicyVersion) {
        // Pulls the probing results, trigger, anomalous properties and network context out of the
        // status, so networkSecurityStatus must not be null.
        assembleAndSendToMetron(threatGuid, networkSecurityStatus.getProbingResults(),
                networkSecurityStatus.getProbingTrigger(), networkSecurityStatus.getAnomalousProperties(),
                networkSecurityStatus.getNetworkContext(), targetedMitm,
                assessmentId, response, clientPolicyVersion);
    }

    public void assembleAndSendToMetron(String threatGuid,
                                        List<ProbingResult> probingResults,
                                        ProbingTrigger probingTrigger,
                                        List<AnomalousProperties> anomalousProperties,
                                        NetworkContext networkContext,
                                        boolean targetedMitm,
                                        Long assessmentId,
                                        Response response,
                                        Long clientPolicyVersion) {
        NetworkConnectionState.Builder builder = new NetworkConnectionState.Builder();
        builder.probing_results(probingResults);
        // A missing trigger becomes PROBING_TRIGGER_UNKNOWN, the same value the remediation path
        // uses.
        builder.trigger(probingTrigger == null ? ProbingTrigger.PROBING_TRIGGER_UNKNOWN : probingTrigger);
        // Unlike the trigger, the anomalous properties and probing results go to the builder
        // exactly as given, null included.
        builder.anomalous_properties(anomalousProperties);

        // The threat_state list always holds exactly one entry. For example, targetedMitm true
        // gives [ACTIVE] and false gives [CLEARED].
        final MiTMThreatState threatState =
                targetedMitm ? MiTMThreatState.ACTIVE : MiTMThreatState.CLEARED;
        builder.threat_state(Collections.singletonList(threatState));
        builder.threat_guid(threatGuid);

        // Network context can be null
        if (networkContext != null) {
            builder.network_context(networkContext);
        }

        if (assessmentId != null) {
            builder.assessment_id(assessmentId);
        }

        if (response != null) {
            builder.client_response(response);
        }

        if (clientPolicyVersion != null) {
            builder.client_policy_version(clientPolicyVersion);
        }

        // The message is built only after every optional field has been decided, and it is sent
        // exactly once per call.
        NetworkConnectionState networkConnectionState = builder.build();
        metronEventSender.send(networkConnectionState);
    }
}
