/*
 * Runs the root check queued by the filesystem listener: when the scheduler runs the task it
 * starts the TCP and SELinux detectors, and starts the command detector as well only when the
 * configuration says the SELinux rule is active. It also holds the one-to-two-minute latency
 * window that the listener puts on each task.
 */
package com.peltara.rootdetectioncore.internal.fsmdetection;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.rootdetectioncore.internal.DetectionScanner;
import com.peltara.rootdetectioncore.internal.RootDetectionConfig;
import com.peltara.rootdetectioncore.internal.commanddetection.CommandDetector;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetector;
import com.peltara.rootdetectioncore.internal.tcpdetection.TcpDetector;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

public final class RootDetectionFsmTaskExecutor implements TaskExecutor {
    public static final Logger logger = LoggerFactory.getLogger(RootDetectionFsmTaskExecutor.class);

    public final RootDetectionConfig config;
    public final TaskSchedulerAccessor schedulerAccessor;
    public final DetectionScanner tcpDetector;
    public final DetectionScanner selinuxDetector;
    public final DetectionScanner commandDetector;

    /**
     * One minute is 60000 ms and the maximum below is 120000 ms, giving the scheduler a window of
     * one to two minutes after the event.
     */
    public static final long minLatency = TimeUnit.MINUTES.toMillis(1);
    public static final long maxLatency = TimeUnit.MINUTES.toMillis(2);

    public RootDetectionFsmTaskExecutor(
            RootDetectionConfig config,
            TaskSchedulerAccessor schedulerAccessor,
            TcpDetector tcpDetector,
            SelinuxDetector selinuxDetector,
            CommandDetector commandDetector)
    {
        this.config = config;
        this.schedulerAccessor = schedulerAccessor;
        this.tcpDetector = tcpDetector;
        this.selinuxDetector = selinuxDetector;
        this.commandDetector = commandDetector;
    }

    /**
     * Returns null because the task is built without conditions.
     */
    @Override
    public final ExecutionResult onTaskConditionChanged(final ExecutionParams executionParams) {
        // no conditions are set
        return null;
    }

    /**
     * Starts the detectors in the order TCP, SELinux, command and reports RESULT_SUCCESS no matter
     * what they find.
     */
    @Override
    public final ExecutionResult onRunTask(final ExecutionParams executionParams) {

        logger.getClass();

        tcpDetector.start();

        selinuxDetector.start();

        // The command detector is the only one gated by configuration; the other two start on
        // every run.
        if(config.isSelinuxRuleActive()) {
            commandDetector.start();
        }
        return ExecutionResult.RESULT_SUCCESS;
    }

}
