/*
 * Chains four steps for one endpoint: endpoint setup, probe, analysis and status reporting. The
 * steps run in order on a shared ProbeSession, and the chain stops at the first step that returns
 * false. The nested factory parses the endpoint URL, builds the probe against the module's current
 * network context, and adds an analyzer. It returns null instead of a pipeline when the URL or
 * probe configuration is rejected.
 */
package com.peltara.networksecurity.internal;

import android.content.Context;

import com.peltara.networksecurity.ProbeConfigException;
import com.peltara.networksecurity.analysis.AnalysisStep;
import com.peltara.networksecurity.analysis.AnalyzerFactory;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmEndpoint;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.networksecurity.network.NetworkContextGenerator;
import com.peltara.networksecurity.probing.Connector;
import com.peltara.networksecurity.probing.ProbeBase;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ProbePipeline implements ProbePipelineStep {

    public static final Logger LOG = LoggerFactory.getLogger(ProbePipeline.class);
    public final List<ProbePipelineStep> stages;

    public ProbePipeline(EndpointConfigStep endpointConfigStep,
                         ProbeBase probe,
                         AnalysisStep analysisStep,
                         SecurityStatusReporter reportStep) {
        // EndpointConfigStep goes first so the session is reset and bound to its endpoint before
        // the probe step receives it.
        List<ProbePipelineStep> stagesBuilder = new LinkedList<>();
        stagesBuilder.add(endpointConfigStep);
        stagesBuilder.add(probe);
        stagesBuilder.add(analysisStep);
        stagesBuilder.add(reportStep);
        // The list is wrapped read-only, so the step order cannot change after construction.
        this.stages = Collections.unmodifiableList(stagesBuilder);
    }

    @Override
    public final boolean evaluate(ProbeSession session, MitmConfig config) {
        for (ProbePipelineStep pipelineEvaluator : stages) {
            // Once a step fails, the later steps are skipped, including the report step.
            if (!pipelineEvaluator.evaluate(session, config)) {
                return false;
            }
        }
        return true;
    }

    public static final class ProbePipelineFactory {
        public final Context context;
        public final Connector probeFactory;
        public final AnalyzerFactory analyzerFactory;

        public ProbePipelineFactory(Context context) {
            this(context, new Connector(), new AnalyzerFactory());
        }

        public ProbePipelineFactory(Context context,
                                    Connector probeFactory,
                                    AnalyzerFactory analyzerFactory) {
            this.context = context;
            this.probeFactory = probeFactory;
            this.analyzerFactory = analyzerFactory;
        }

        public final ProbePipeline createPipeline(MitmEndpoint mitmEndpoint,
                                                  SecurityStatusReporter statusReporter) {
            try {
                // A malformed URL string throws MalformedURLException, which the catch below turns
                // into a null pipeline.
                URL url = new URL(mitmEndpoint.getUrl());
                // TLS versions and cipher suites are read but not passed on to the probe
                mitmEndpoint.getTlsVersions();
                mitmEndpoint.getAndroidTlsCipherSuites();
                NetworkSecurityModule module = NetworkSecurityModule.getInstance();
                // This throws IllegalStateException if the module is not initialized. That
                // exception is not caught here and reaches the caller.
                module.checkInitialized();
                Context moduleContext = module.context;
                // The network context is read at build time, so each endpoint's probe carries the
                // context current when its pipeline was created.
                ProbeBase probe = Connector.createProbe(url, null, null,
                        new NetworkContextGenerator(moduleContext).getNetworkContext(),
                        new ConnectionPool2());
                // The analyzer gets the factory's own context, while the probe's network context
                // comes from the module's context.
                AnalysisStep analyzer = AnalyzerFactory.create(context);
                return new ProbePipeline(new EndpointConfigStep(mitmEndpoint),
                        probe,
                        analyzer,
                        statusReporter);
            } catch (MalformedURLException | ProbeConfigException error) {
                // The error is logged and swallowed. The caller treats null as "skip this
                // endpoint."
                LOG.error("Network Security Failed to create detection pipeline", error);
                return null;
            }
        }
    }
}
