/*
 * Waits for Core-Security to report a successful start on an enrolled device, then sets up network
 * protection. start() returns at once in ON_DEVICE mode and otherwise runs once until a
 * disassociation. It fetches the NetworkSecurity instance, subscribes this object to the
 * core-security observable, joins the startup registry for three task types, creates the shared
 * listener and launches a worker thread with a runnable given this instance. A coreInitSuccess
 * notification calls startIfEnrolled(), which starts enterprise probing or SafeWifi and marks the
 * module configured. A deviceDisassociated notification undoes this, and start(), update() and the
 * setup block all lock this single instance.
 */
package com.peltara.sdknetworksecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.networksecurity.NetworkSecurity;
import com.peltara.networksecurity.NetworkSecurityComponent;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.safewifi.SafeWifi;
import com.peltara.safewifi.SafeWifiComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdknetworksecurity.SdkNetworkSecurity;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * The Singleton class that waits until Core-Security has completed its initialization and the device is
 * enrolled. Once both are done, the Network-Security module is started.
 */
public final class NetworkSecurityInitializer implements Observer {

    /**
     * Set true only at the end of start() and reset by a disassociation, so a second start() call
     * just logs and returns.
     */
    public boolean started = false;
    /**
     * Assigned in start() and used by startIfEnrolled() in ENTERPRISE mode; if it is still null
     * there, the resulting exception is caught and logged as a setup failure.
     */
    public NetworkSecurity networkSecurity;
    /**
     * Becomes true only after the mode-specific setup finishes without throwing, so a failed setup
     * is tried again on the next call.
     */
    public boolean configured = false;
    /**
     * One listener per start(), passed to the enterprise event handler or registered with
     * SafeWifi; the same instance is unregistered on disassociation.
     */
    public NetworkProbeListener listener;
    public static final Logger logger = LoggerFactory.getLogger(NetworkSecurityInitializer.class);
    public final StateObserver stateObserver = new StateObserver();
    /**
     * Eagerly created shared instance; its fields are the module's whole start state.
     */
    public static final NetworkSecurityInitializer INSTANCE = new NetworkSecurityInitializer();

    public final synchronized void start() {
        // In ON_DEVICE mode nothing is subscribed, registered or started.
        if (com.peltara.commonplatform.Components.from(CoreSecurityComponent.class)
                .sdkMode() == SdkMode.ON_DEVICE) {
            return;
        }
        if (started) {
            logger.trace("Network-Security is already initialized");
            return;
        }
        networkSecurity = com.peltara.commonplatform.Components
                .from(NetworkSecurityComponent.class).networkSecurity();

        // The subscription happens before the worker thread is launched and before started is set.
        Components.from(CoreSecurityComponent.class).coreSecurityObservable().addObserver(this);
        HashSet<SdkCoreSecurityStartupTaskRegistry.TaskType> taskTypes = new HashSet<>();
        taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_CHECK_IN);
        taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_DATA);
        taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.POLICY_FILE_FETCH);
        // These three task types must match the set that startIfEnrolled() later initializes.
        Components.from(CoreSecurityComponent.class).sdkCoreSecurityStartupTaskRegistry().addMembership(
                taskTypes,
                SdkCoreSecurityStartupTaskRegistry.MemberType.SDK_NETWORK_SECURITY);
        listener = new NetworkProbeListener(this);
        // Set only after every step above succeeds, so an exception earlier leaves it false and a
        // later start() tries again.
        started = true;
        logger.trace("Network-Security module is started");
        Thread initializerThread = new Thread(new NetworkProbeRunnable(this));
        initializerThread.setPriority(Thread.MAX_PRIORITY);
        initializerThread.setName("acme_sdk_network_init_thread");
        initializerThread.start();
    }

    public final void startIfEnrolled() {
        EnrollmentDatastore enrollmentDatastore = com.peltara.commonplatform.Components.from(EnrollmentComponent.class).enrollmentDatastore();
        // A missing datastore counts as not enrolled, and the mode check mirrors the early return
        // in start().
        boolean enrolled = enrollmentDatastore != null && enrollmentDatastore.isEnrolled();
        if (enrolled && com.peltara.commonplatform.Components.from(CoreSecurityComponent.class).sdkMode() != SdkMode.ON_DEVICE) {
            HashSet<SdkCoreSecurityStartupTaskRegistry.TaskType> taskTypes = new HashSet<>();
            taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_CHECK_IN);
            taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_DATA);
            taskTypes.add(SdkCoreSecurityStartupTaskRegistry.TaskType.POLICY_FILE_FETCH);
            // The task types are initialized before the lock is taken.
            Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager().initializeTasks(taskTypes);
            // The lock is the same monitor used by start() and update(); update() already holds it
            // when it calls here, which Java's reentrant monitors allow.
            synchronized (NetworkSecurityInitializer.this) {
                // Enrollment is checked again under the lock because it may have changed since the
                // check above.
                if (!com.peltara.commonplatform.Components.from(EnrollmentComponent.class)
                        .enrollmentDatastore().isEnrolled()) {
                    logger.error("Attempt to start Network-Security module before enrollment is blocked");
                } else if (!configured) {
                    try {
                        SdkMode sdkMode = com.peltara.commonplatform.Components.from(CoreSecurityComponent.class).sdkMode();
                        // ENTERPRISE mode wires the MITM config, an event handler wrapping the app
                        // context and listener, and the scheduler, then asks for a periodic probe;
                        // every other mode uses SafeWifi with the same listener.
                        if (SdkMode.ENTERPRISE.equals(sdkMode)) {
                            MitmConfigProvider configProvider = com.peltara.commonplatform.Components
                                    .from(NetworkSecurityComponent.class).mitmConfigProvider();
                            TaskSchedulerAccessor taskSchedulerAccessor = com.peltara.commonplatform.Components
                                    .from(AcronComponent.class).taskSchedulerAccessor();
                            Context applicationContext = com.peltara.commonplatform.Components
                                    .from(AndroidComponent.class).context();
                            networkSecurity.init(configProvider,
                                    new NetworkSecurityEventHandler(applicationContext,listener),
                                    taskSchedulerAccessor);
                            networkSecurity.requestProbing(ProbingTrigger.PERIODIC_CHECK);
                        } else {
                            SafeWifi safeWifi = com.peltara.commonplatform.Components.from(SafeWifiComponent.class).safeWifi();
                            safeWifi.registerListener(listener);
                            safeWifi.start();
                        }
                        configured = true;
                    } catch (Exception e) {
                        // configured stays false, so the next coreInitSuccess repeats the setup.
                        logger.warn(
                                "Failure setting up Network-Security module: ", e);
                    }
                } else {
                    logger.trace(
                            "Attempt to re-start an already started Network-Security");
                }
            }
        }
    }


    @Override
    public final synchronized void update(Observable observable, Object o) {
        // Payloads that are not NotificationType values are ignored.
        if (o instanceof CoreSecurityObservable.NotificationType) {
            CoreSecurityObservable.NotificationType event = (CoreSecurityObservable.NotificationType) o;
            logger.debug("NetworkSecInit: Received event {}", event);
            if (event == CoreSecurityObservable.NotificationType.coreInitSuccess) {
                startIfEnrolled();
            } else if (event == CoreSecurityObservable.NotificationType.deviceDisassociated) {
                // SafeWifi is stopped on disassociation whatever the SDK mode, and both flags are
                // cleared so start() and setup can run again.
                SafeWifi safeWifi =
                        com.peltara.commonplatform.Components
                                .from(SafeWifiComponent.class).safeWifi();
                safeWifi.unregisterListener(listener);
                safeWifi.stop();
                started = false;
                configured = false;
                // Clears the public static listener, so no SDK-level network callbacks remain
                // after disassociation.
                SdkNetworkSecurity.sSdkNetworkSecurityListener = null;
            }
        }
    }
}
