/*
 * Runs detection cycles under one class-wide lock. A cycle reads the MITM config and sends each
 * selected and targeted HTTPS endpoint through a freshly built pipeline. If the network id changes
 * during a pass, it repeats the whole pass. It then records the Wi-Fi security type, may run a
 * rogue Wi-Fi probe, builds a status from the shared reporter, may start back-channelling,
 * requests a report and publishes the result. The scheduler enters through onRunTask, which stops
 * back-channelling first and probes only when the state machine reports Internet capability.
 */
package com.peltara.networksecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.androidcommons.util.WifiUtils;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkConnectionType;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.NetworkSecurityStatus;
import com.peltara.networksecurity.analysis.RogueWifiAnalyzer;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.networksecurity.deviceconfig.MitmConfigValidator;
import com.peltara.networksecurity.deviceconfig.MitmEndpoint;
import com.peltara.networksecurity.deviceconfig.RandomEndpointSelector;
import com.peltara.networksecurity.deviceconfig.RogueWifiConfig;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.networksecurity.network.NetworkContextGenerator;
import com.peltara.networksecurity.network.NetworkController;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateMachine;
import com.peltara.networksecurity.network.NetworkUtilsFactory;
import com.peltara.networksecurity.probing.ProbeClient;
import com.peltara.networksecurity.probing.WifiProbe;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * The task executor that runs probing cycles to detect MITM attacks.
 *
 * A cycle runs a detection pipeline on each selected HTTPS endpoint of the MITM config.
 *
 * @see MitmConfig
 * @see ProbePipeline
 * @see com.peltara.networksecurity.ProbeConfigException
 */
@ThreadSafe
public final class NetworkSecurityStatusChecker implements TaskExecutor {

    /**
     * Because the lock is static, every checker instance in the process serialises on it. The
     * nested synchronized blocks re-enter the same monitor, which Java permits.
     */
    public static final Object LOCK = new Object();
    public static final Logger LOG = LoggerFactory.getLogger(NetworkSecurityStatusChecker.class);
    public final ProbingTrigger trigger;
    public final MitmConfigProvider configProvider;
    public final MitmConfigValidator mitmConfigValidator;
    public final ProbePipeline.ProbePipelineFactory pipelineFactory;
    /**
     * One instance serves as the report step of every pipeline in a cycle. It also receives the
     * Wi-Fi security type and the rogue Wi-Fi probe, then builds the final status.
     */
    public final SecurityStatusReporter statusReporter;
    public final NetworkChangeHandler statusCollector;
    public final NetworkStateMachine stateMachine;
    public final NetworkContextGenerator contextGenerator;
    public final NetworkController networkController;
    public final ProbingState probingState;
    public final RandomEndpointSelector extraEndpointProvider;
    public final RogueWifiProbe.RogueWifiProbeFactory rogueWifiProbeFactory;
    public final AndroidDeviceInfoUtils deviceInfoUtils;
    public final WifiUtils wifiUtils;

    /**
     * Create a probing cycle from the parts provided.
     *
     * @param configProvider A provider of the MITM probing configuration
     * @param mitmConfigValidator The validator to apply to the MITM config
     * @param pipelineFactory The factory of probe pipelines
     * @param statusReporter The reporting component of the result of detection
     * @param statusCollector The collector that aggregates the current detection status
     * @param networkController The controller that starts/stops back-channeling
     * @param probingState The current status wrapper for what is being probed
     * @param extraEndpointProvider The mechanism used to select endpoints to probe
     * @param deviceInfoUtils Device info utils
     */
    public NetworkSecurityStatusChecker(ProbingTrigger trigger,
                                        MitmConfigProvider configProvider,
                                        MitmConfigValidator mitmConfigValidator,
                                        ProbePipeline.ProbePipelineFactory pipelineFactory,
                                        SecurityStatusReporter statusReporter,
                                        NetworkChangeHandler statusCollector,
                                        NetworkStateMachine stateMachine,
                                        NetworkContextGenerator contextGenerator,
                                        NetworkController networkController,
                                        ProbingState probingState,
                                        RandomEndpointSelector extraEndpointProvider,
                                        RogueWifiProbe.RogueWifiProbeFactory rogueWifiProbeFactory,
                                        AndroidDeviceInfoUtils deviceInfoUtils,
                                        WifiUtils wifiUtils)
    {
        this.trigger = trigger;
        this.configProvider = configProvider;
        this.mitmConfigValidator = mitmConfigValidator;
        this.pipelineFactory = pipelineFactory;
        this.statusReporter = statusReporter;
        this.statusCollector = statusCollector;
        this.stateMachine = stateMachine;
        this.contextGenerator = contextGenerator;
        this.networkController = networkController;
        this.probingState = probingState;
        this.extraEndpointProvider = extraEndpointProvider;
        this.rogueWifiProbeFactory = rogueWifiProbeFactory;
        this.deviceInfoUtils = deviceInfoUtils;
        this.wifiUtils = wifiUtils;
    }

    /**
     * Most parts come from checked module getters, which throw if the module is not initialized.
     * The state machine falls back to a default instead.
     */
    public NetworkSecurityStatusChecker(ProbingTrigger trigger,
                                        NetworkSecurityModule module) {
        this(trigger,
                module.getConfigProvider(),
                new MitmConfigValidator(),
                new ProbePipeline.ProbePipelineFactory(module.getContext()),
                new SecurityStatusReporter(trigger, new ConnectionPool2()),
                module.getProbingScheduler(),
                module.getStateMachine(),
                new NetworkContextGenerator(module.getContext()),
                new NetworkUtilsFactory(module.getContext()).createNetworkController(),
                new ProbingState(module),
                new RandomEndpointSelector(),
                new RogueWifiProbe.RogueWifiProbeFactory(module.getContext()),
                new AndroidDeviceInfoUtils(module.getContext()),
                new WifiUtils(module.getContext()));
    }

    /**
     * Create a detection cycle, executing a probe of MITM attacks.
     */
    public final void runProbingCycle() {
        synchronized (LOCK) {
            MitmConfig config = configProvider.readMitmConfig();
            // The cycle ends early only when both MITM probing and rogue Wi-Fi are off. With only
            // rogue Wi-Fi on, the probe loop is skipped but the Wi-Fi and status steps below still
            // run.
            if (!config.isEnabled() && !config.getRogueWifiConfig().isRogueWifiEnabled()) {
                 return;
            }
            // An invalid config skips endpoint probing for this cycle but not the Wi-Fi and status
            // steps.
            boolean shouldProbe = mitmConfigValidator.isValid(config) && config.isEnabled();
            NetworkContext networkContext = null;
            boolean shouldReport = false;
            int networkType = 0;
            // -1 marks a network id that has not been read yet
            int networkId = -1;

            // While probing we want to ensure this device has not switched networks mid-probe.
            // Upon detecting a network switch we will restart the probe from the beginning.
            while (shouldProbe) {
                // Context, id and type are re-read on each pass, so the check at the end of the
                // pass compares against the network this pass actually probed.
                networkContext = contextGenerator.getNetworkContext();
                networkId = contextGenerator.getNetworkId();
                networkType = deviceInfoUtils.getNetworkType();
                if (networkContext == null) {
                    LOG.error("Network Security NetworkContext is null prior to probing. Skip probing due to connection lost");
                    // The probing flag is cleared before returning so a lost connection does not
                    // leave the shared status marked as probing.
                    probingState.status.probing = false;
                    return;
                }
                // Only the mobile carrier type maps to 0. Every other connection type is passed to
                // the state machine as 1.
                int connectionType = networkContext.network_type == NetworkConnectionType.NETWORK_CONNECTION_TYPE_MOBILE_CARRIER
                        ? 0
                        : 1;
                NetworkIdentity networkIdentity = stateMachine.getNetworkIdentity(connectionType);
                // The last pass's value decides below whether onNewNetworkState is published. A
                // cycle that never enters the loop keeps this false and publishes nothing.
                shouldReport = stateMachine.shouldReportSecurityStatus();
                probingState.status.probing = true;
                if (shouldReport) {
                    probingState.eventPublisher.onProbingStarted(networkIdentity, trigger);
                }
                // Selector-chosen endpoints come before the config's targeted ones. The list is
                // rebuilt and the selector called again on each pass.
                final List<MitmEndpoint> httpsEndpoints = new ArrayList<>();
                // Add selected HTTPS endpoints
                httpsEndpoints.addAll(extraEndpointProvider.selectEndpoints(config));
                // Add pre-determined TLS endpoints
                httpsEndpoints.addAll(config.getTargetedHttpsEndpoints());
                for (MitmEndpoint ep : httpsEndpoints) {
                    // A new pipeline per endpoint gives each endpoint its own probe, analyzer and
                    // endpoint step, while the report step is always the shared statusReporter.
                    ProbePipeline probePipeline =
                            pipelineFactory.createPipeline(ep, statusReporter);
                    new MitmConfigValidator();
                    // Each endpoint gets a fresh session, which EndpointConfigStep then resets and
                    // binds to the endpoint.
                    ProbeSession ps = new ProbeSession(new ProbeClient());
                    // createPipeline returns null on a malformed URL or a probe config error. Only
                    // that endpoint is skipped, and the rest still run.
                    if (probePipeline == null) {
                        LOG.warn("Network Security Skip probing " + ep.getScheme() + " due to failure to create pipeline");
                        continue;
                    }
                    // The pipeline's boolean result is ignored. A failing step only stops the
                    // remaining steps for that endpoint.
                    probePipeline.evaluate(ps, config);
                }
                // For example, an id of 7 before the pass and 9 after it restarts the whole pass
                // on the new network, while 7 and 7 ends the loop.
                int latestNetworkId = contextGenerator.getNetworkId();
                shouldProbe = (latestNetworkId != networkId);
                if (shouldProbe) {
                    LOG.warn("Network Security network changed from networkId " + networkId + " -> " + latestNetworkId);
                }
            }

            // The context can be null here only if the loop never ran, because a null context
            // inside the loop returns. The values needed for the status are read here instead.
            if (networkContext == null) {
                networkContext = contextGenerator.getNetworkContext();
                networkType = deviceInfoUtils.getNetworkType();
            }
            // An id of -1 here likewise means the loop did not run.
            if (networkId == -1) {
                networkId = contextGenerator.getNetworkId();
            }
            // A lost connection ends the cycle with no status built, matching the probe loop.
            if (networkContext == null) {
                LOG.error("Network Security NetworkContext is null. Skip status check due to connection lost");
                probingState.status.probing = false;
                return;
            }

            if (networkContext != null) {
                // Every connection that is not a mobile carrier counts as Wi-Fi here, so the
                // security type is queried for any such network.
                boolean isWifi = networkContext.network_type ==
                        NetworkConnectionType.NETWORK_CONNECTION_TYPE_MOBILE_CARRIER ?
                        false : true;
                if (isWifi) {
                    // Record Wi-Fi security type.
                    WifiSecurityType wifiSecurityType = wifiUtils.getWifiSecurityType();
                    statusReporter.recordWifiSecurityType(wifiSecurityType);

                    // The rogue Wi-Fi probe runs only on such a connection with rogue Wi-Fi
                    // enabled. It reports into the same statusReporter before the status is built.
                    if (config.getRogueWifiConfig().isRogueWifiEnabled()) {
                        RogueWifiConfig rogueWifiConfig = config.getRogueWifiConfig();
                        // This uses the WifiUtils from AndroidCommonsComponent, not the injected
                        // wifiUtils field.
                        WifiUtils probeWifiUtils = Components.from(AndroidCommonsComponent.class).wifiUtils();
                        WifiProbe wifiProbe = new WifiProbe(probeWifiUtils);
                        RogueWifiAnalyzer rogueWifiAnalyzer = new RogueWifiAnalyzer();
                        RogueWifiProbe rogueWifiProbe = new RogueWifiProbe(
                                statusReporter, rogueWifiConfig, wifiProbe, rogueWifiAnalyzer);
                        rogueWifiProbe.run();
                    }
                }
            }
            // The status is built only after the endpoint passes and Wi-Fi steps, using the
            // context, id and type of the last pass or of the fallback reads above.
            NetworkSecurityStatus result =
                    statusReporter.buildStatus(networkContext, networkId, networkType);

            // Back-channelling starts only when the status asks for it and the config provider
            // allows it. onRunTask stops it again before the next run.
            if (result.shouldBackChannel() && configProvider.isBackChannelAllowed()) {
                networkController.startBackChannelling();
            }
            probingState.status.probing = false;
            ProbingTrigger probingTrigger =  result.getProbingTrigger();
            // The report code is 17 when a VPN is flagged, otherwise 1 for any network that is not
            // a mobile carrier and 0 for a mobile carrier. The VPN check wins even on Wi-Fi.
            int reportCode = 0;
            // The type and name are taken from the context stored in the result, not from the
            // local networkContext.
            NetworkContext capturedNetworkContext = result.getNetworkContext();
            if (result.getAnomalousProperties().contains(AnomalousProperties.VPN_PRESENT)) {
                reportCode = 17;
            } else if (capturedNetworkContext.network_type !=
                    NetworkConnectionType.NETWORK_CONNECTION_TYPE_MOBILE_CARRIER) {
                reportCode = 1;
            }
            String network_name = capturedNetworkContext.network_name;
            probingState.reportRequester.requestReport(probingTrigger,
                    reportCode,
                    network_name);
            probingState.status.probing = false;
            // This is published only when the last pass saw shouldReport as true, matching the
            // onProbingStarted call inside the loop.
            if (shouldReport) {
                probingState.eventPublisher.onNewNetworkState(result);
            }
        }
    }

    /**
     * Run the probing cycle only if the network has Internet capability, then notify the
     * status collector.
     */
    public final void runIfNetworkAvailable() {
        synchronized (LOCK) {
            // Without Internet capability, neither the cycle nor the status collection runs.
            if (stateMachine.hasInternetCapability()) {
                runProbingCycle();
                // collect also runs after the cycle's early returns, such as a lost connection or
                // disabled config.
                statusCollector.collect();
            }
        }
    }

    @Override
    public final ExecutionResult onRunTask(ExecutionParams executionParams) {
        // Holding LOCK across both calls keeps another cycle from starting back-channelling
        // between this stop and the new probe.
        synchronized (LOCK) {
            // stop back-channelling before probing
            networkController.stopBackChannelling();
            runIfNetworkAvailable();
        }
        // Success is reported whether or not a cycle actually ran.
        return ExecutionResult.RESULT_SUCCESS;
    }

    @Override
    public final ExecutionResult onTaskConditionChanged(ExecutionParams paramExecutionParams) {
        return null;
    }

    public static class Factory implements TaskExecutorFactory {

        @Override
        public final TaskExecutor createTaskExecutor(Context context) {
            // Returning null skips this scheduled run while the module is not running.
            if (!NetworkSecurityModule.getInstance().isRunning()) {
                LOG.warn("Network Security Skipping NetworkSecurityStatus scheduled check because Runtime is not enabled");
                return null;
            }
            // Each scheduled run builds a new checker with the PERIODIC_CHECK trigger. The static
            // LOCK still keeps those checkers from overlapping.
            return new NetworkSecurityStatusChecker(ProbingTrigger.PERIODIC_CHECK, NetworkSecurityModule.getInstance());
        }
    }
}
