/*
 * Runs a check inside a separately bound service and publishes what that service reports through a
 * RootDetectionResultPublisher. start queues a bind on the executor, but only when the
 * ISOLATED_PROCESS_MOUNT_POINT_MAGISK rule exists and is enabled. The system then calls
 * onServiceConnected, which wraps the binder, registers a callback that forwards the remote side's
 * log lines into this logger, and queues the scan. The scan publishes a map from the rule's
 * assessment id to the evidence string and unbinds. stop unregisters the callback and queues an
 * unbind that publishes null. The service field is shared by the binder callbacks and stop.
 */
package com.peltara.rootdetectioncore.internal.processdetection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.peltara.androidcommons.util.NamedThreadFactory;
import com.peltara.commonplatform.Components;
import com.peltara.os.OsComponent;
import com.peltara.os.OsFeatureGroupProvider;
import com.peltara.rootdetectioncore.internal.DetectionScanner;
import com.peltara.rootdetectioncore.internal.RootDetectionRule;
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IsolatedProcessDetector implements DetectionScanner, ServiceConnection {
    public final Context context;
    public final ExecutorService executor;
    public final RootDetectionRuleRegistry ruleProvider;
    public final RootDetectionResultPublisher resultPublisher;
    public final Logger logger;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; stop reads it to decide
     * whether the callback can be unregistered.
     */
    public IsolatedProcessService service = null;
    public final OsFeatureGroupProvider featureGroupProvider;
    /**
     * Registered with the remote service on connect and unregistered in stop, so remote log lines
     * only reach this logger while a connection is held.
     */
    public final IsolatedProcessLogCallback.Stub serviceCallback
        = new IsolatedProcessLogCallback.Stub() {
        /**
         * Callback invoked when the remote process logs a message with an Android log level
         */
        @Override
        public void log(String message, int level) {

            // DEBUG and INFO both become debug, and WARN becomes warn; every other level, such as
            // Log.VERBOSE or Log.ERROR, falls to the default and is logged as an error.
            switch (level) {
                case Log.DEBUG:
                case Log.INFO:
                    logger.debug(message);
                    break;
                case Log.WARN:
                    logger.warn(message);
                    break;
                default:
                    logger.error(message);
                    break;
            }
        }
    };

    /**
     * First task queued by start; it decides whether a bind happens at all, and the later steps
     * are driven by the connection callbacks on the detector.
     */
    public static final class BindServiceTask implements Runnable {
        public final Context context;
        public final ServiceConnection connection;
        public final RootDetectionRuleRegistry ruleProvider;
        public final Logger logger;
        public final RootDetectionResultPublisher resultPublisher;

        /**
         * Constructor
         *
         * @param context Android context
         * @param connection {@link ServiceConnection} invoked by on success
         * @param ruleProvider Root {@link RootDetectionRuleRegistry}
         * @param logger {@link Logger}
         * @param resultPublisher {@link RootDetectionResultPublisher}
         */
        public BindServiceTask(Context context,
            ServiceConnection connection,
            RootDetectionRuleRegistry ruleProvider,
            Logger logger,
            RootDetectionResultPublisher resultPublisher)
        {
            this.context = context;
            this.connection = connection;
            this.ruleProvider = ruleProvider;
            this.logger = logger;
            this.resultPublisher = resultPublisher;
        }

        @Override
        public void run() {
            RootDetectionRule rule =
                ruleProvider.findRule(RootDetectionRule.DetectionType.ISOLATED_PROCESS_MOUNT_POINT_MAGISK);
            // Without an enabled rule no bind is attempted, and an empty map is published so that
            // a result is still delivered for this start call.
            if (rule == null || !rule.getEnabled()) {
                resultPublisher.publishResults(Collections.<Long, String>emptyMap());
                return;
            }

            logger.debug("[root-detection] bind to remote process");

            // A failed bind is only logged; no connection callback follows and nothing is
            // published for this start call.
            if (!context.bindService(new Intent(context,
                                                IsolatedProcessRootDetectionService.class),
                    connection, 0x01/*BIND_AUTO_CREATE*/)) {
                logger.error("[root-detection] failed to bind to remote process");
            }
        }
    }

    /**
     * Queued by onServiceConnected with the service wrapper captured at that moment, so a later
     * disconnect does not change the instance this task calls.
     */
    public static final class RemoteScanTask implements Runnable {
        public final Context context;
        public final IsolatedProcessService service;
        public final RootDetectionResultPublisher resultPublisher;
        public final ServiceConnection connection;
        public final RootDetectionRuleRegistry ruleProvider;
        public final Logger logger;
        public final OsFeatureGroupProvider featureGroupProvider;

        /**
         * Constructor
         *
         * @param context Android context
         * @param service {@link IsolatedProcessService}
         * @param resultPublisher {@link RootDetectionResultPublisher}
         * @param connection {@link ServiceConnection} used to request unbinding the service
         * @param ruleProvider Root {@link RootDetectionRuleRegistry}
         * @param logger {@link Logger}
         * @param featureGroupProvider {@link OsFeatureGroupProvider}
         */
        public RemoteScanTask(Context context,
            IsolatedProcessService service,
            RootDetectionResultPublisher resultPublisher,
            ServiceConnection connection,
            RootDetectionRuleRegistry ruleProvider,
            Logger logger,
            OsFeatureGroupProvider featureGroupProvider)
        {
            this.context = context;
            this.service = service;
            this.resultPublisher = resultPublisher;
            this.connection = connection;
            this.ruleProvider = ruleProvider;
            this.logger = logger;
            this.featureGroupProvider = featureGroupProvider;
        }

        @Override
        public void run() {
            try {
                RootDetectionRule rule =
                    ruleProvider.findRule(RootDetectionRule.DetectionType.ISOLATED_PROCESS_MOUNT_POINT_MAGISK);
                // The rule is looked up again when the task runs; a missing or disabled rule
                // publishes an empty map, and the finally block still unbinds.
                if (rule == null || !rule.getEnabled()) {
                    resultPublisher.publishResults(Collections.<Long, String>emptyMap());
                    return;
                }

                Map<Long, String> results = new HashMap<>();
                // A null or empty evidence string leaves the map empty. Any other value is stored
                // under the rule's assessment id, for example a single entry mapping that id to
                // "x".
                String evidence = service.scan(featureGroupProvider.isEnabled());
                if (evidence != null && !evidence.isEmpty()) {
                    results.put(rule.getAssessmentId(), evidence);
                }
                resultPublisher.publishResults(results);
            } catch (RemoteException e) {
                // No result is published when the remote call fails; the connection is still
                // released by the finally block.
                logger.error("[root-detection] communication with remote process failed :", e);
            } finally {
                // Unbinding runs on every path out of the scan, so the UnbindServiceTask queued by
                // stop can find the connection already gone.
                logger.debug("[root-detection] unbind remote process");
                context.unbindService(connection);
            }
        }
    }

    /**
     * Queued by stop; on the executor it runs after any bind or scan tasks that were submitted
     * before it.
     */
    public static final class UnbindServiceTask implements Runnable {
        public final Context context;
        public final ServiceConnection connection;
        public final RootDetectionResultPublisher resultPublisher;
        public final Logger logger;

        /**
         * Constructor
         *
         * @param context Android context
         * @param connection {@link ServiceConnection} used to request unbinding the service
         * @param resultPublisher {@link RootDetectionResultPublisher}
         */
        public UnbindServiceTask(Context context,
            ServiceConnection connection,
            RootDetectionResultPublisher resultPublisher,
            Logger logger)
        {
            this.context = context;
            this.connection = connection;
            this.resultPublisher = resultPublisher;
            this.logger = logger;
        }

        @Override
        public void run() {
            logger.debug("[root-detection] unbind remote process");
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // connection was already unbound after a completed scan
            }
            // Publishes null, which is distinct from the empty map published when the rule is
            // missing or disabled.
            resultPublisher.publishResults((Map<Long, String>)null);
        }
    }

    /**
     * Constructor
     *  @param context Detector creates new threads and needs Context
     * @param ruleProvider {@link RootDetectionRuleRegistry} used to determine if mount detection is supported
     */
    public IsolatedProcessDetector(Context context, RootDetectionRuleRegistry ruleProvider)
    {
        // The single-thread executor runs the bind, scan and unbind tasks one at a time in
        // submission order.
        this(
            context,
            Executors.newSingleThreadExecutor(
                new NamedThreadFactory("com.peltara.rootdetectioncore.internal.processdetection.c")),
            ruleProvider,
            new RootDetectionResultPublisher(context),
            LoggerFactory.getLogger(IsolatedProcessDetector.class),
            Components.from(OsComponent.class)
                .providesOsFeatureGroupProvider()
        );
    }

    /**
     * Constructor
     */
    public IsolatedProcessDetector(Context context,
        ExecutorService executor,
        RootDetectionRuleRegistry ruleProvider,
        RootDetectionResultPublisher resultPublisher,
        Logger logger,
        OsFeatureGroupProvider featureGroupProvider)
    {
        this.context = context;
        this.executor = executor;
        this.resultPublisher = resultPublisher;
        this.ruleProvider = ruleProvider;
        this.logger = logger;
        this.featureGroupProvider = featureGroupProvider;
    }

    @Override
    public void start() {
        // Only queues work, so the caller's thread never blocks on rule lookup or binding.
        executor.submit(new BindServiceTask(context, this, ruleProvider, logger, resultPublisher));
    }

    @Override
    public void stop() {
        // The service is null before any connection and after a disconnect; in that case there is
        // nothing to unregister.
        if (service != null) {
            try {
                service.unregisterLogCallback(serviceCallback);
            } catch (RemoteException e) {
                // noop
            }
        }
        // The unbind is queued rather than done here so it runs after tasks already on the
        // executor.
        executor.submit(new UnbindServiceTask(context, this, resultPublisher, logger));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logger.debug("[root-detection] service connected");
        IsolatedProcessService remoteService;
        // queryLocalInterface returns the implementation object when the service lives in this
        // process; otherwise the Proxy sends each call over the binder.
        if (service == null) {
            remoteService = null;
        } else {
            // Use the local implementation when bound in-process, otherwise talk to the remote binder
            IInterface localInterface = service.queryLocalInterface(
                "com.peltara.rootdetectioncore.internal.processdetection.IIsolatedProcessRootDetectionService");
            if (localInterface instanceof IsolatedProcessService) {
                remoteService = (IsolatedProcessService) localInterface;
            } else {
                remoteService = new IsolatedProcessService.Stub.Proxy(service);
            }
        }
        this.service = remoteService;
        try {
            // A failed registration is ignored and the scan is still queued; only the remote log
            // forwarding is lost.
            this.service.registerLogCallback(serviceCallback);
        } catch (RemoteException e) {
            // noop
        }
        executor.submit(new RemoteScanTask(context, this.service, resultPublisher, this, ruleProvider, logger, featureGroupProvider));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.debug("[root-detection] service disconnected");
        // Only the reference is dropped; no unbind or publish happens here.
        service = null;
    }
}
