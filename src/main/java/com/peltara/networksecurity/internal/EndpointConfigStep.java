/*
 * Acts as the first pipeline step: it clears a session's last response and probe history, binds
 * the session to this step's endpoint and always lets the pipeline continue.
 */
package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmEndpoint;

public final class EndpointConfigStep implements ProbePipelineStep {
    public final MitmEndpoint endpoint;

    public EndpointConfigStep(MitmEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public final boolean evaluate(ProbeSession session, MitmConfig config) {
        session.lastResponse = null;
        session.probeHistory.clear();
        session.endpoint = endpoint;
        return true;
    }
}
