package com.peltara.networksecurity.analysis;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmEndpoint;
import com.peltara.networksecurity.internal.ProbePipelineStep;
import com.peltara.networksecurity.internal.ProbeSession;
import com.peltara.networksecurity.probing.CertEntry;
import com.peltara.networksecurity.probing.ConnectionResult;

/**
 * Compares the last probe result of the session with what its endpoint expects and adds the
 * anomalies found to the session: for https, a chain with no SPKI hash of the endpoint or the
 * whitelist (HOST_CERTIFICATE), or a protocol or cipher suite the endpoint does not list
 * (PROTOCOL_PARAMETERS); for http, another content hash or https link count (LINK_PROFILE).
 */
public final class AnalysisStep implements ProbePipelineStep {
    @Override
    @SuppressWarnings("unchecked")
    public boolean evaluate(ProbeSession session, MitmConfig config) {
        ConnectionResult result = session.lastResponse;
        MitmEndpoint endpoint = session.endpoint;
        if (result == null || endpoint == null) {
            return false;
        }
        if ("https".equals(endpoint.getScheme())) {
            boolean known = false;
            for (CertEntry entry : result.certChain) {
                if (entry.hash != null && (endpoint.getHashes().contains(entry.hash)
                        || config.getWhitelistCertificateSpkiHashes().contains(entry.hash))) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                session.probeHistory.add(AnomalousProperties.HOST_CERTIFICATE);
            }
            if ((!endpoint.getTlsVersions().isEmpty() && !endpoint.getTlsVersions().contains(result.tlsProtocol))
                    || (!endpoint.getAndroidTlsCipherSuites().isEmpty()
                    && !endpoint.getAndroidTlsCipherSuites().contains(result.cipherSuite))) {
                session.probeHistory.add(AnomalousProperties.PROTOCOL_PARAMETERS);
            }
        } else {
            boolean hashDiffers = !endpoint.getContentHash().isEmpty()
                    && !endpoint.getContentHash().equals(result.contentHash);
            boolean linksDiffer = endpoint.getNumHttpsLinks() >= 0 && endpoint.getNumHttpsLinks() != result.numHttpsLinks;
            if (hashDiffers || linksDiffer) {
                session.probeHistory.add(AnomalousProperties.LINK_PROFILE);
            }
        }
        return true;
    }
}
