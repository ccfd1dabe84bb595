package com.peltara.networksecurity.internal;

import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.messages.security.HostCertificate;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.networksecurity.NetworkSecurityStatus;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.TlsEndpointType;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.networksecurity.probing.CertEntry;
import com.peltara.networksecurity.probing.ConnectionResult;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okio.ByteString;

/**
 * Last stage of each probe pipeline: collects the probing results and anomalies of a cycle, then
 * builds its NetworkSecurityStatus (with the proxy and VPN the network context shows).
 */
public final class SecurityStatusReporter implements ProbePipelineStep {
    public final ProbingTrigger trigger;
    public final ConnectionPool2 pool;
    public final List<ProbingResult> probingResults = new ArrayList<>();
    public final Set<AnomalousProperties> anomalies = new LinkedHashSet<>();
    public boolean targetedMitm;
    public WifiSecurityType wifiSecurityType;

    public SecurityStatusReporter(ProbingTrigger trigger, ConnectionPool2 pool) {
        this.trigger = trigger;
        this.pool = pool;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean evaluate(ProbeSession session, MitmConfig config) {
        ConnectionResult result = session.lastResponse;
        List<HostCertificate> chain = new ArrayList<>();
        for (CertEntry entry : result.certChain) {
            HostCertificate.Builder builder = new HostCertificate.Builder()
                    .spki_hash(ByteString.of((entry.hash != null ? entry.hash : "").getBytes(StandardCharsets.UTF_8)));
            try {
                builder.encoded_certificate(ByteString.of(entry.certificate.getEncoded()));
            } catch (CertificateEncodingException e) {
                builder.encoded_certificate(ByteString.EMPTY);
            }
            chain.add(builder.build());
        }
        probingResults.add(new ProbingResult.Builder().endpoint(result.probedUrl).certificate_chain(chain).build());
        anomalies.addAll(session.probeHistory);
        if (!session.probeHistory.isEmpty() && session.endpoint.getTlsEndpointType() == TlsEndpointType.TARGETED) {
            targetedMitm = true;
        }
        return true;
    }

    public synchronized void addAnomalies(List<AnomalousProperties> found) {
        anomalies.addAll(found);
    }

    public synchronized void recordWifiSecurityType(WifiSecurityType type) {
        wifiSecurityType = type;
    }

    public synchronized NetworkSecurityStatus buildStatus(NetworkContext context, int networkId, int networkType) {
        Set<AnomalousProperties> all = new LinkedHashSet<>(anomalies);
        if (context != null && context.vpn_configuration != null) {
            all.add(AnomalousProperties.VPN_PRESENT);
        }
        if (context != null && context.proxy_config != null && context.proxy_config.address != null
                && !context.proxy_config.address.isEmpty()) {
            all.add(AnomalousProperties.PROXY_PRESENT);
        }
        return new NetworkSecurityStatus(trigger, new ArrayList<>(probingResults), new ArrayList<>(all), context,
                networkId, networkType, targetedMitm, wifiSecurityType);
    }
}
