package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.rootdetectioncore.internal.DetectionScanner;
import com.peltara.rootdetectioncore.internal.RootDetectionRule;
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;

/**
 * Runs the SELinux check. Each start looks up the getenforce rule, opens the netlink session that
 * reports enforcing changes and policy loads (a device part: without its native library only the
 * scan runs) and scans the current state. Scans and reports run one at a time on the scanner
 * thread.
 */
public final class SelinuxDetectionTaskExecutor implements DetectionScanner, SelinuxEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelinuxDetectionTaskExecutor.class);
    private static final RootDetectionRule.DetectionType TYPE = RootDetectionRule.DetectionType.SELINUX_GETENFORCE;

    private final ExecutorService taskExecutor;
    private final ExecutorService scannerExecutor;
    private final SelinuxDetectionScanner scanner;
    private final RootDetectionRuleRegistry ruleRegistry;
    private final SelinuxDetector detector;

    public SelinuxDetectionTaskExecutor(ExecutorService taskExecutor, ExecutorService scannerExecutor,
                                        SelinuxDetectionScanner scanner, RootDetectionRuleRegistry ruleRegistry,
                                        SelinuxDetector detector) {
        this.taskExecutor = taskExecutor;
        this.scannerExecutor = scannerExecutor;
        this.scanner = scanner;
        this.ruleRegistry = ruleRegistry;
        this.detector = detector;
    }

    @Override
    public void start() {
        taskExecutor.submit(() -> {
            RootDetectionRule rule = ruleRegistry.findRule(TYPE);
            if (rule != null && rule.getEnabled()) {
                try {
                    LOGGER.debug("[root-detection] selinux events started with status {}", detector.start2(this));
                } catch (UnsatisfiedLinkError e) {
                    LOGGER.debug("[root-detection] selinux netlink session not available: {}", e.getMessage());
                }
            }
            scannerExecutor.submit(() -> scanner.scan(rule));
        });
    }

    /** Stops the event session and clears the category. */
    @Override
    public void stop() {
        taskExecutor.submit(() -> {
            if (detector.session != null) {
                detector.session.stop();
            }
            scannerExecutor.submit(() -> scanner.report(null, false));
        });
    }

    @Override
    public void onEnforcingChanged(boolean enforcing) {
        scannerExecutor.submit(() -> scanner.report(ruleRegistry.findRule(TYPE), !enforcing));
    }

    @Override
    public void onPolicyLoad(int seqno) {
        scannerExecutor.submit(() -> scanner.scan(ruleRegistry.findRule(TYPE)));
    }

    @Override
    public void onStopped() {
        LOGGER.debug("[root-detection] selinux event reader stopped");
    }
}
