/*
 * Carries the per-endpoint state of one pipeline run: the endpoint bound by EndpointConfigStep,
 * the last connection result and a history set. probe requires an endpoint, runs the given probe
 * with a five-second timeout, and returns true only for HTTP 200. The class is not thread-safe,
 * and each endpoint in a cycle gets its own instance.
 */
package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.deviceconfig.MitmEndpoint;
import com.peltara.networksecurity.probing.ConnectionResult;
import com.peltara.networksecurity.probing.ProbeBase;
import com.peltara.networksecurity.probing.ProbeClient;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class ProbeSession {
    public static final Logger LOG = LoggerFactory.getLogger(ProbeSession.class);
    /**
     * This is 5 seconds as int milliseconds, 5000, used as the limit for every probe execution.
     */
    public static final int TIMEOUT_MILLIS =
            (int) TimeUnit.SECONDS.toMillis(5L);
    public MitmEndpoint endpoint;
    public final ProbeClient probeClient;

    public ConnectionResult lastResponse;

    public final HashSet probeHistory = new HashSet<>();

    public ProbeSession(ProbeClient probeClient) {
        this.probeClient = probeClient;
    }

    public final boolean probe(ProbeBase probe) {
        if (endpoint == null) {
            throw new IllegalStateException("Endpoint config must be provided before probing");
        }
        // The result is kept in lastResponse so later steps sharing this session can read it.
        lastResponse = probe.execute(TIMEOUT_MILLIS);
        boolean isGoodResponse = lastResponse.responseCode == 200;
        // -1 means no response was received
        boolean hasResponse = lastResponse.responseCode != -1;
        if (hasResponse && !isGoodResponse) {
            int responseCode = lastResponse.responseCode;
            // Codes below 200 or from 300 to 499 are logged as permanent. For example, 404 is
            // logged while 503 returns false silently, as does -1 for no response.
            boolean isPermanentError = responseCode < 200 || (responseCode >= 300 && responseCode < 500);
            if (isPermanentError) {
                LOG.error("{} Encountered non-200 permanent probing response code: {} to {}",
                        "Network Security",
                        lastResponse.responseCode,
                        lastResponse.probedUrl);
            }
        }
        return isGoodResponse;
    }
}
