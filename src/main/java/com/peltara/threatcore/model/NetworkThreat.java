package com.peltara.threatcore.model;

import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.change.events.threat.Classification;

import java.util.List;

/**
 * A network threat as the network security handler found it, to be written to the threat store.
 */
public class NetworkThreat {
    public static final Long DEFAULT_ASSESSMENT_ID = 0L;

    public enum NetworkType {
        NETWORK_TYPE_WIFI,
        NETWORK_TYPE_MOBILE,
        NETWORK_TYPE_VPN
    }

    public final String threatGuid;
    public final NetworkType networkType;
    public final String networkName;
    public final int networkId;
    public final Iso8601Date detectedAt;
    public final List<Classification> classifications;
    public final Long assessmentId;
    public final String clientResponse;
    public final Long policyVersion;
    public final com.peltara.bluffdale.enums.NetworkType networkTechType;
    public final Boolean vpnPresent;
    public final Boolean connected;
    public final Boolean proxyConfigured;
    public final String proxyConfiguration;
    public final Integer proxyPort;
    public final String proxyType;
    public final List<String> dnsEntries;
    public final String vpnConfiguration;
    public final String accessPointHostName;
    public final List<AnomalousProperties> anomalousProperties;

    public NetworkThreat(String threatGuid, NetworkType networkType, String networkName, int networkId,
                         Iso8601Date detectedAt, List<Classification> classifications, Long assessmentId,
                         String clientResponse, Long policyVersion,
                         com.peltara.bluffdale.enums.NetworkType networkTechType, Boolean vpnPresent,
                         Boolean connected, Boolean proxyConfigured, String proxyConfiguration,
                         Integer proxyPort, String proxyType, List<String> dnsEntries,
                         String vpnConfiguration, String accessPointHostName,
                         List<AnomalousProperties> anomalousProperties) {
        this.threatGuid = threatGuid;
        this.networkType = networkType;
        this.networkName = networkName;
        this.networkId = networkId;
        this.detectedAt = detectedAt;
        this.classifications = classifications;
        this.assessmentId = assessmentId;
        this.clientResponse = clientResponse;
        this.policyVersion = policyVersion;
        this.networkTechType = networkTechType;
        this.vpnPresent = vpnPresent;
        this.connected = connected;
        this.proxyConfigured = proxyConfigured;
        this.proxyConfiguration = proxyConfiguration;
        this.proxyPort = proxyPort;
        this.proxyType = proxyType;
        this.dnsEntries = dnsEntries;
        this.vpnConfiguration = vpnConfiguration;
        this.accessPointHostName = accessPointHostName;
        this.anomalousProperties = anomalousProperties;
    }
}
