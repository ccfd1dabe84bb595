/*
 * Immutable Wire protobuf message holding an ARP scan result: an optional NetworkThreatState at
 * tag 1 and a repeated list of ArpIndicator messages at tag 2. The constructor stores an immutable
 * copy of the list, and the builder's copy constructor takes a fresh mutable copy through
 * copyArpIndicators. This keeps edits to a builder from reaching a built message. Builder setters
 * pass the list through checkForNulls, and build performs no required-field check. Equality and
 * hashing cover both fields.
 */
package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.enums.NetworkThreatState;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import detection.detection_contexts.ArpIndicator;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Contains network threats discovered by performing arp scans.
 */
public final class ArpThreat extends Message {

    /**
     * These defaults are not applied here: an unset threat_state stays null rather than becoming
     * ACTIVE_THREAT.
     */
    public static final NetworkThreatState DEFAULT_THREAT_STATE = NetworkThreatState.ACTIVE_THREAT;
    public static final List<ArpIndicator> DEFAULT_ARP_INDICATORS = Collections.emptyList();

    /**
     * This indicates what state the threat is currently in.
     * Type:  ENUM
     * Label: NONE
     */
    @ProtoField(tag = 1, type = ENUM)
    public final NetworkThreatState threat_state;

    /**
     * This contains a list of detected arp indicators.
     * Type:  MESSAGE
     * Label: REPEATED
     */
    @ProtoField(label = REPEATED, messageType = ArpIndicator.class, tag = 2)
    public final List<ArpIndicator> arp_indicators;

    public ArpThreat(ArpThreat.Builder builder) {
        this(builder.threat_state, builder.arp_indicators);
        setBuilder(builder);
    }

    public ArpThreat(NetworkThreatState threat_state, List<ArpIndicator> arp_indicators) {
        this.threat_state = threat_state;
        // Copied through immutableCopyOf so the message is unaffected if the caller or builder
        // later changes the list it passed in.
        this.arp_indicators = immutableCopyOf(arp_indicators);
    }

    /**
     * Raw-typed wrapper over Message.copyOf, used by the builder's copy constructor to obtain a
     * list it may modify.
     */
    public static List copyArpIndicators(List list) {
        return copyOf(list);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ArpThreat)) return false;
        ArpThreat o = (ArpThreat) other;
        return equals(threat_state, o.threat_state)
                && equals(arp_indicators, o.arp_indicators);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = threat_state != null ? threat_state.hashCode() : 0;
            // A null list contributes 1, the same value the List contract gives an empty list, so
            // null and empty lists hash alike. For example, a null threat_state with a null list
            // gives 0 * 37 + 1 = 1.
            result = result * 37 + (arp_indicators != null ? arp_indicators.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ArpThreat> {

        public NetworkThreatState threat_state;
        public List<ArpIndicator> arp_indicators;

        public Builder() {
        }

        public Builder(ArpThreat message) {
            super(message);
            if (message == null) return;
            this.threat_state = message.threat_state;
            // Takes a copy rather than the message's own list, so changes made through the builder
            // do not alias the built message.
            this.arp_indicators = ArpThreat.copyArpIndicators(message.arp_indicators);
        }

        /**
         * This indicates what state the threat is currently in.
         * Type:  ENUM
         * Label: NONE
         */
        public Builder threat_state(NetworkThreatState threat_state) {
            this.threat_state = threat_state;
            return this;
        }

        /**
         * This contains a list of detected arp indicators.
         * Type:  MESSAGE
         * Label: REPEATED
         */
        public ArpThreat.Builder arp_indicators(List<ArpIndicator> arp_indicators) {
            // checkForNulls rejects a list that contains null elements; the list itself is stored
            // without copying until build.
            this.arp_indicators = checkForNulls(arp_indicators);
            return this;
        }

        @Override
        public ArpThreat build() {
            // No required fields, so build always succeeds, even with both fields null.
            return new ArpThreat(this);
        }
    }

}
