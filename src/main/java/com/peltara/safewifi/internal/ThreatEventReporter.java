/*
 * Converts a network security status plus a MITM threat state into telemetry messages sent through
 * the Metron event sender. Each call first sends a NetworkConnectionState with the probing
 * results, trigger, anomalies, threat guid and assessment values. An ACTIVE state also sends an
 * anomalous-TLS detection event with threat classes mapped from the anomalies, and a CLEARED state
 * also sends a remediation event; any other state sends only the connection state. The threat guid
 * is used as the event guid, linking detection and remediation.
 */
package com.peltara.safewifi.internal;

import com.peltara.androidcommons.util.DateUtils;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.MiTMThreatState;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.enums.ThreatClass;
import com.peltara.bluffdale.messages.security.AnomalousTLSDetectionEvent;
import com.peltara.bluffdale.messages.security.AnomalousTLSRemediationEvent;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.bluffdale.messages.security.TLSEventContext;
import com.peltara.bluffdale.messages.types.NetworkConnectionState;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.networksecurity.NetworkSecurityStatus;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public final class ThreatEventReporter {

    public static final Logger LOG = LoggerFactory.getLogger(ThreatEventReporter.class);

    /**
     * Anomalous properties with no entry here are logged and left out of a detection event's
     * threat classes.
     */
    public static final HashMap<AnomalousProperties, ThreatClass> THREAT_CLASS_MAP;
    public final MetronEventSender eventSender;

    static {
        THREAT_CLASS_MAP = new HashMap<AnomalousProperties, ThreatClass>();
        THREAT_CLASS_MAP.put(AnomalousProperties.HOST_CERTIFICATE, ThreatClass.ANOMALOUS_HOST_CERTIFICATE);
        THREAT_CLASS_MAP.put(AnomalousProperties.LINK_PROFILE, ThreatClass.ANOMALOUS_LINK_PROFILE);
        THREAT_CLASS_MAP.put(AnomalousProperties.PROTOCOL_PARAMETERS, ThreatClass.ANOMALOUS_PROTOCOL_PARAMETERS);
        THREAT_CLASS_MAP.put(AnomalousProperties.ROOT_OF_TRUST, ThreatClass.ANOMALOUS_ROOT_OF_TRUST);
        THREAT_CLASS_MAP.put(AnomalousProperties.PINNED_CONNECTION, ThreatClass.ANOMALOUS_PINNED_CERT);
        THREAT_CLASS_MAP.put(AnomalousProperties.PROXY_PRESENT, ThreatClass.ANOMALOUS_PROXY_PRESENT);
        THREAT_CLASS_MAP.put(AnomalousProperties.IP_ENDPOINT, ThreatClass.ANOMALOUS_IP_ENDPOINT);
        THREAT_CLASS_MAP.put(AnomalousProperties.VPN_PRESENT, ThreatClass.ANOMALOUS_VPN_PRESENT);
        THREAT_CLASS_MAP.put(AnomalousProperties.WIFI_BSSID, ThreatClass.ANOMALOUS_WIFI_BSSID);
        THREAT_CLASS_MAP.put(AnomalousProperties.WIFI_SSID, ThreatClass.ANOMALOUS_WIFI_SSID);
        THREAT_CLASS_MAP.put(AnomalousProperties.WIFI_AP_HOST, ThreatClass.ANOMALOUS_WIFI_AP_HOST);
    }

    /**
     * Injection constructor; takes the event sender from the Metron component.
     */
    @Inject
    public ThreatEventReporter() {
        this(Components.from(MetronSenderComponent.class).metronEventSender());
    }

    public ThreatEventReporter(MetronEventSender eventSender) {
        this.eventSender = eventSender;
    }

    public void reportThreatState(String deviceGuid, String threatGuid, NetworkSecurityStatus status,
                                  MiTMThreatState state, long assessmentId,
                                  Response clientResponse, long policyVersion) {
        List<ProbingResult> probingResults = status.getProbingResults();
        ProbingTrigger probingTrigger = status.getProbingTrigger();
        List<AnomalousProperties> anomalousProperties = status.getAnomalousProperties();
        NetworkContext networkContext = status.getNetworkContext();

        NetworkConnectionState.Builder network = new NetworkConnectionState.Builder();
        // The threat state goes in as a one-element list, and the assessment id, client response
        // and policy version are those supplied by the caller.
        network.probing_results(probingResults).trigger(probingTrigger)
               .anomalous_properties(anomalousProperties)
               .threat_state(Collections.singletonList(state))
               .threat_guid(threatGuid)
               .assessment_id(assessmentId)
               .client_response(clientResponse)
               .client_policy_version(policyVersion);

        // The network context is optional; a null context leaves the field unset.
        if (networkContext != null) {
            network.network_context(networkContext);
        }

        // Sent before any detection or remediation event, for every state.
        eventSender.send(network.build());

        if (state == MiTMThreatState.ACTIVE) {
            AnomalousTLSDetectionEvent.Builder anomalousTlsEvent = new AnomalousTLSDetectionEvent.Builder();
            // The timestamp is taken at send time in the server ISO-8601 format, not from the
            // threat's detection time.
            anomalousTlsEvent.device_guid(deviceGuid)
                             .event_guid(threatGuid)
                             .timestamp(DateUtils.dateToServerIso8601(new Date()));

            List<ThreatClass> threatClasses = new ArrayList<ThreatClass>();

            // Keeps the anomaly order and any duplicates, e.g. [HOST_CERTIFICATE, VPN_PRESENT]
            // gives [ANOMALOUS_HOST_CERTIFICATE, ANOMALOUS_VPN_PRESENT]; an empty anomaly list
            // gives an empty class list.
            for (AnomalousProperties anomalousProperty: anomalousProperties) {
                if (THREAT_CLASS_MAP.containsKey(anomalousProperty)) {
                    threatClasses.add(THREAT_CLASS_MAP.get(anomalousProperty));
                } else {
                    LOG.warn("Network Security [safe-wifi] Did not find mapping for anomalousProperty(" +
                            anomalousProperty.toString() + ") to ThreatClass");
                }
            }

            anomalousTlsEvent.threat_classes(threatClasses);

            // The detection event carries the same probing results and, if present, network
            // context as the connection state.
            TLSEventContext.Builder tlsContext = new TLSEventContext.Builder();
            tlsContext.probing_results(probingResults);
            if (networkContext != null) {
                tlsContext.network_context(networkContext);
            }

            anomalousTlsEvent.context(tlsContext.build());

            eventSender.send(anomalousTlsEvent.build());
        }

        if (state == MiTMThreatState.CLEARED) {
            // Carries only the device guid, the threat guid and the current time; no threat
            // classes or context.
            AnomalousTLSRemediationEvent.Builder remediationEvent = new AnomalousTLSRemediationEvent.Builder();
            remediationEvent.device_guid(deviceGuid)
                            .event_guid(threatGuid)
                            .timestamp(DateUtils.dateToServerIso8601(new Date()));
            eventSender.send(remediationEvent.build());
        }
    }
}
