/*
 * Adapts the NetworkSecurity interface onto a shared NetworkSecurityModule. init builds the
 * service dispatcher, component registry, schedulers, monitors and connectivity tracker from the
 * context and passes them to the module, then queues a device-config update for
 * NetworkSecurityService. The probing, route-clearing and shutdown calls first read the module's
 * running flag under the module's lock and return quietly when it is false. Listener add and
 * remove go straight to the module's state machine with no running check. The module object is the
 * only lock used, so the wiring in init and every running read are serialised on it.
 */
package com.peltara.networksecurity;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.core.app.LookoutJobIntentServiceEnqueuer;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.androidcommons.intent.IntentFactory;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.WifiUtils;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.javacommons.Clock;
import com.peltara.networksecurity.android.AndroidComponentRegistry;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.networksecurity.internal.AppContextHolder;
import com.peltara.networksecurity.internal.ConnectionStateMonitor;
import com.peltara.networksecurity.internal.CaptivePortalScheduler;
import com.peltara.networksecurity.internal.NetworkChangeHandler;
import com.peltara.networksecurity.internal.NetworkSecurityModule;
import com.peltara.networksecurity.internal.NetworkSecurityService;
import com.peltara.networksecurity.internal.ServiceDispatcher;
import com.peltara.networksecurity.network.ConnectivityHelper;
import com.peltara.networksecurity.network.ConnectivityStateTracker;
import com.peltara.networksecurity.network.NetworkSecurityProvider;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.networksecurity.network.NetworkStateProbe;
import com.peltara.networksecurity.network.NetworkUtilsFactory;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class NetworkSecurityImpl implements NetworkSecurity {
    public static final Logger logger = LoggerFactory.getLogger(NetworkSecurityImpl.class);
    public final Context context;
    /**
     * Doubles as the lock for all synchronized blocks here and holds the running flag and the
     * serviceLauncher dispatcher read after init.
     */
    public final NetworkSecurityModule securityCore;

    public NetworkSecurityImpl(Context context, NetworkSecurityModule securityCore) {
        this.context = context;
        this.securityCore = securityCore;
    }

    @Override
    public final void addNetworkStateListener(NetworkStateListener listener) {
        // No running check here, so listeners can be registered before init or after shutdown.
        securityCore.getStateMachine().addNetworkStateListener(listener);
    }

    @Override
    public final void removeNetworkStateListener(NetworkStateListener listener) {
        securityCore.getStateMachine().removeNetworkStateListener(listener);
    }

    @Override
    public final void init(MitmConfigProvider mitmConfigProvider,
            NetworkSecurityEventPublisher probingEventPublisher,
            TaskSchedulerAccessor taskSchedulerAccessor) {
        // The wiring and initialize call sit inside the module lock, so a running read in another
        // method waits until init's block has finished.
        synchronized (securityCore) {
            ServiceDispatcher serviceDispatcher = new ServiceDispatcher(new IntentFactory(context),
                    new LookoutJobIntentServiceEnqueuer(context), securityCore);
            AndroidComponentRegistry componentRegistry = new AndroidComponentRegistry(context,
                    new AndroidVersionUtils());
            NetworkChangeHandler probingScheduler = new NetworkChangeHandler(context,
                    securityCore, taskSchedulerAccessor, new AppContextHolder(context));
            CaptivePortalScheduler captivePortalScheduler = new CaptivePortalScheduler(taskSchedulerAccessor);
            ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor(probingScheduler);
            ConnectivityHelper connectivityHelper = new ConnectivityHelper(context);
            // the connectivity state tracker is shared and created only once
            if (NetworkSecurityProvider.networkSecurity == null) {
                // The null check and assignment on this static field are both inside the module
                // lock. Implementations that share one module object therefore create one tracker
                // between them.
                NetworkSecurityProvider.networkSecurity = new ConnectivityStateTracker(
                        new NetworkUtilsFactory(context).getNetworkUtils(),
                        new NetworkUtilsFactory(context).createNetworkController(),
                        new NetworkStateProbe(new WifiUtils(context),
                                (TelephonyManager) context.getSystemService("phone"), context),
                        new Clock(), new AndroidVersionUtils(), new NetworkSecurityFactory(context));
            }
            // Reads the static field back, so a tracker created by an earlier init is reused
            // instead of building a new one.
            ConnectivityStateTracker stateTracker = NetworkSecurityProvider.networkSecurity;
            securityCore.initialize(context, mitmConfigProvider, probingEventPublisher, serviceDispatcher,
                    componentRegistry, probingScheduler, captivePortalScheduler, connectionStateMonitor,
                    connectivityHelper, stateTracker);
        }
        // Runs after the lock is released. The intent below is built from the module's
        // serviceLauncher, not from the local serviceDispatcher.
        securityCore.checkInitialized();
        ServiceDispatcher dispatcher = securityCore.serviceLauncher;
        Intent intent = dispatcher.intentFactory.createServiceIntent(NetworkSecurityService.class,
                "com.peltara.networksecurity.device_config_update");
        // Queues a NetworkSecurityService job whose intent carries the device_config_update
        // action.
        dispatcher.workEnqueuer.enqueueWork(NetworkSecurityService.class, intent);
    }

    @Override
    public final void requestProbing(ProbingTrigger trigger) {
        boolean running;
        // Only the read of running is locked. The check and the dispatch after it run without the
        // lock.
        synchronized (securityCore) {
            running = securityCore.running;
        }
        if (!running) {
            // requests are ignored while not running
            return;
        }
        securityCore.checkInitialized();
        // Hands the trigger to the dispatcher, which decides how the probe is scheduled.
        securityCore.serviceLauncher.requestProbing(trigger);
    }

    @Override
    public final void requestRouteClearOnVpnDisconnect() {
        boolean running;
        synchronized (securityCore) {
            running = securityCore.running;
        }
        if (!running) {
            return;
        }
        securityCore.checkInitialized();
        ServiceDispatcher dispatcher = securityCore.serviceLauncher;
        // Builds the intent the same way as in init, but with the clear_route action.
        Intent intent = dispatcher.intentFactory.createServiceIntent(NetworkSecurityService.class,
                "com.peltara.networksecurity.clear_route");
        dispatcher.workEnqueuer.enqueueWork(NetworkSecurityService.class, intent);
    }

    @Override
    public final void shutdown() {
        boolean running;
        synchronized (securityCore) {
            running = securityCore.running;
        }
        if (!running) {
            return;
        }
        // stop is only called when running was true at the time of the read, and it runs outside
        // the lock.
        securityCore.stop();
    }
}
