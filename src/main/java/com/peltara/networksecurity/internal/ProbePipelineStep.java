package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.deviceconfig.MitmConfig;

/**
 * A stage of a probe pipeline; false stops the pipeline.
 */
public interface ProbePipelineStep {
    boolean evaluate(ProbeSession session, MitmConfig config);
}
