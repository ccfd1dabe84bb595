package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.MiTMThreatState;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message with the state of the current network: probing results, anomalies and threats.
 */
public final class NetworkConnectionState extends Message {

    public static final List<ProbingResult> DEFAULT_PROBING_RESULTS = Collections.emptyList();
    public static final ProbingTrigger DEFAULT_TRIGGER = ProbingTrigger.PROBING_TRIGGER_UNKNOWN;
    public static final List<AnomalousProperties> DEFAULT_ANOMALOUS_PROPERTIES = Collections.emptyList();
    public static final List<MiTMThreatState> DEFAULT_THREAT_STATE = Collections.emptyList();
    public static final String DEFAULT_THREAT_GUID = "";
    public static final Long DEFAULT_ASSESSMENT_ID = 0L;
    public static final Response DEFAULT_CLIENT_RESPONSE = Response.NO_ACTION;
    public static final Long DEFAULT_CLIENT_POLICY_VERSION = 0L;

    @ProtoField(label = REPEATED, messageType = ProbingResult.class, tag = 1)
    public final List<ProbingResult> probing_results;

    @ProtoField(tag = 2, type = ENUM)
    public final ProbingTrigger trigger;

    @ProtoField(label = REPEATED, enumType = AnomalousProperties.class, tag = 3, type = ENUM)
    public final List<AnomalousProperties> anomalous_properties;

    @ProtoField(label = REPEATED, enumType = MiTMThreatState.class, tag = 4, type = ENUM)
    public final List<MiTMThreatState> threat_state;

    @ProtoField(tag = 5, type = STRING)
    public final String threat_guid;

    @ProtoField(tag = 6, type = INT64)
    public final Long assessment_id;

    @ProtoField(tag = 7, type = ENUM)
    public final Response client_response;

    @ProtoField(tag = 8, type = INT64)
    public final Long client_policy_version;

    @ProtoField(messageType = NetworkContext.class, tag = 9)
    public final NetworkContext network_context;

    @ProtoField(messageType = ArpThreat.class, tag = 10)
    public final ArpThreat threat_arp;

    @ProtoField(messageType = PortScanThreat.class, tag = 11)
    public final PortScanThreat threat_port_scan;

    public NetworkConnectionState(Builder builder) {
        this(builder.probing_results, builder.trigger, builder.anomalous_properties, builder.threat_state, builder.threat_guid, builder.assessment_id, builder.client_response, builder.client_policy_version, builder.network_context, builder.threat_arp, builder.threat_port_scan);
        setBuilder(builder);
    }

    public NetworkConnectionState(List<ProbingResult> probing_results, ProbingTrigger trigger, List<AnomalousProperties> anomalous_properties, List<MiTMThreatState> threat_state, String threat_guid, Long assessment_id, Response client_response, Long client_policy_version, NetworkContext network_context, ArpThreat threat_arp, PortScanThreat threat_port_scan) {
        this.probing_results = immutableCopyOf(probing_results);
        this.trigger = trigger;
        this.anomalous_properties = immutableCopyOf(anomalous_properties);
        this.threat_state = immutableCopyOf(threat_state);
        this.threat_guid = threat_guid;
        this.assessment_id = assessment_id;
        this.client_response = client_response;
        this.client_policy_version = client_policy_version;
        this.network_context = network_context;
        this.threat_arp = threat_arp;
        this.threat_port_scan = threat_port_scan;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NetworkConnectionState)) return false;
        NetworkConnectionState o = (NetworkConnectionState) other;
        return equals(probing_results, o.probing_results)
                && equals(trigger, o.trigger)
                && equals(anomalous_properties, o.anomalous_properties)
                && equals(threat_state, o.threat_state)
                && equals(threat_guid, o.threat_guid)
                && equals(assessment_id, o.assessment_id)
                && equals(client_response, o.client_response)
                && equals(client_policy_version, o.client_policy_version)
                && equals(network_context, o.network_context)
                && equals(threat_arp, o.threat_arp)
                && equals(threat_port_scan, o.threat_port_scan);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = probing_results != null ? probing_results.hashCode() : 1;
            result = result * 37 + (trigger != null ? trigger.hashCode() : 0);
            result = result * 37 + (anomalous_properties != null ? anomalous_properties.hashCode() : 1);
            result = result * 37 + (threat_state != null ? threat_state.hashCode() : 1);
            result = result * 37 + (threat_guid != null ? threat_guid.hashCode() : 0);
            result = result * 37 + (assessment_id != null ? assessment_id.hashCode() : 0);
            result = result * 37 + (client_response != null ? client_response.hashCode() : 0);
            result = result * 37 + (client_policy_version != null ? client_policy_version.hashCode() : 0);
            result = result * 37 + (network_context != null ? network_context.hashCode() : 0);
            result = result * 37 + (threat_arp != null ? threat_arp.hashCode() : 0);
            result = result * 37 + (threat_port_scan != null ? threat_port_scan.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<NetworkConnectionState> {

        public List<ProbingResult> probing_results;
        public ProbingTrigger trigger;
        public List<AnomalousProperties> anomalous_properties;
        public List<MiTMThreatState> threat_state;
        public String threat_guid;
        public Long assessment_id;
        public Response client_response;
        public Long client_policy_version;
        public NetworkContext network_context;
        public ArpThreat threat_arp;
        public PortScanThreat threat_port_scan;

        public Builder() {
        }

        public Builder(NetworkConnectionState message) {
            super(message);
            if (message == null) return;
            this.probing_results = copyOf(message.probing_results);
            this.trigger = message.trigger;
            this.anomalous_properties = copyOf(message.anomalous_properties);
            this.threat_state = copyOf(message.threat_state);
            this.threat_guid = message.threat_guid;
            this.assessment_id = message.assessment_id;
            this.client_response = message.client_response;
            this.client_policy_version = message.client_policy_version;
            this.network_context = message.network_context;
            this.threat_arp = message.threat_arp;
            this.threat_port_scan = message.threat_port_scan;
        }

        public Builder probing_results(List<ProbingResult> probing_results) {
            this.probing_results = checkForNulls(probing_results);
            return this;
        }

        public Builder trigger(ProbingTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder anomalous_properties(List<AnomalousProperties> anomalous_properties) {
            this.anomalous_properties = checkForNulls(anomalous_properties);
            return this;
        }

        public Builder threat_state(List<MiTMThreatState> threat_state) {
            this.threat_state = checkForNulls(threat_state);
            return this;
        }

        public Builder threat_guid(String threat_guid) {
            this.threat_guid = threat_guid;
            return this;
        }

        public Builder assessment_id(Long assessment_id) {
            this.assessment_id = assessment_id;
            return this;
        }

        public Builder client_response(Response client_response) {
            this.client_response = client_response;
            return this;
        }

        public Builder client_policy_version(Long client_policy_version) {
            this.client_policy_version = client_policy_version;
            return this;
        }

        public Builder network_context(NetworkContext network_context) {
            this.network_context = network_context;
            return this;
        }

        public Builder threat_arp(ArpThreat threat_arp) {
            this.threat_arp = threat_arp;
            return this;
        }

        public Builder threat_port_scan(PortScanThreat threat_port_scan) {
            this.threat_port_scan = threat_port_scan;
            return this;
        }

        @Override
        public NetworkConnectionState build() {
            return new NetworkConnectionState(this);
        }
    }
}
