package com.peltara.safewifi.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.androidcommons.LookoutException;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.NetworkSecurity;
import com.peltara.networksecurity.NetworkSecurityFactory;
import com.peltara.networksecurity.internal.NetworkStatusTracker;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.safewifi.SafeWifi;
import com.peltara.safewifi.SafeWifiListener;
import com.peltara.safewifi.internal.config.VersionedMitmConfig;
import com.peltara.safewifi.internal.config.MitmConfigStore;
import com.peltara.safewifi.internal.config.SafeWifiMitmConfigProvider;
import com.peltara.safewifi.internal.config.SafeWifiMitmConfigRequestTaskExecutor;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.json.JSONException;

/**
 * Top-level controller class.  Controls all aspects of the SafeWifi functionality that is not
 * contained in other classes. Allows the Top-level SafeWifi API {@link com.peltara.safewifi.SafeWifi}
 * to request control into the various features of SafeWifi.
 */
public final class SafeWifiController implements SafeWifi, SafeWifiMitmConfigDownloadListener {

    public final Logger logger = LoggerFactory.getLogger(SafeWifiController.class);

    public boolean started = false;

    public final NetworkSecurity networkSecurity;
    public final NetworkEventHandler networkEventHandler;
    public final NetworkStateListener networkStateListener;

    public final ListenerRegistry listenerRegistry;
    public final SafeWifiMitmConfigProvider configProvider;
    public final SafeWifiMitmConfigRequestTaskExecutor configRequestTaskExecutor;

    public final MitmConfigStore mitmConfigStore;
    public final TaskSchedulerAccessor taskSchedulerAccessor;

    public SafeWifiController(Context context) {
        this(new NetworkSecurityFactory(context).create(),
                new NetworkEventHandler(context), new NetworkChangeReceiver(), new ListenerRegistry(),
                new SafeWifiMitmConfigProvider(context), new SafeWifiMitmConfigRequestTaskExecutor(context),
                MitmConfigStore.getInstance(context), Components.from(AcronComponent.class).taskSchedulerAccessor());
    }

    public SafeWifiController(NetworkSecurity networkSecurity, NetworkEventHandler networkEventHandler,
                       NetworkChangeReceiver networkStateListener, ListenerRegistry listenerNotifier,
                       SafeWifiMitmConfigProvider configProvider,
                       SafeWifiMitmConfigRequestTaskExecutor configRequestTaskExecutor,
                       MitmConfigStore mitmConfigStore, TaskSchedulerAccessor taskSchedulerAccessor) {
        this.networkSecurity = networkSecurity;
        this.networkEventHandler = networkEventHandler;
        this.networkStateListener = networkStateListener;
        this.listenerRegistry = listenerNotifier;
        this.configProvider = configProvider;
        this.configRequestTaskExecutor = configRequestTaskExecutor;
        this.mitmConfigStore = mitmConfigStore;
        this.taskSchedulerAccessor = taskSchedulerAccessor;
    }

    /**
     * Starts a new network security session.
     * This method will cause network security to check the network for threats and will store
     * all state until {@link SafeWifi#stop()} is called.
     *
     * If not yet started and a cached config is available, the SafeWifi module is started.
     * Otherwise this controller is registered to be notified when a config is downloaded.
     * The SafeWifi config download request task is initialized in either case.
     */
    @Override
    public synchronized void start() {
        // Full startup runs only once and only when a cached config can be read. Otherwise,
        // including when already started, this controller is registered for the download callback.
        if (!started && configProvider.readMitmConfig() != null) {
            // Detaching the download listener keeps a later download from re-entering start()
            // through onMitmConfigDownloaded() once initialization has happened.
            configRequestTaskExecutor.setMitmConfigDownloadListener(null);
            networkSecurity.init(configProvider, networkEventHandler, taskSchedulerAccessor);
            networkSecurity.addNetworkStateListener(networkStateListener);
            // Set only after init and listener registration, so stop() undoes exactly what this
            // branch did.
            started = true;
        } else {
            configRequestTaskExecutor.setMitmConfigDownloadListener(this);
        }
        // Runs on every call, whichever branch was taken.
        configRequestTaskExecutor.initialize();
    }

    /**
     * Pauses network security. Networks will no longer be checked until {@link SafeWifi#start()}
     * is called.
     *
     * This method will stop the MITM module
     */
    @Override
    public synchronized void stop() {
        // Always detaches the download listener; otherwise does nothing when not started. Pending
        // config requests are cancelled before network security is shut down.
        configRequestTaskExecutor.setMitmConfigDownloadListener(null);
        if (started) {
            configRequestTaskExecutor.cancelRequests();
            networkSecurity.removeNetworkStateListener(networkStateListener);
            networkSecurity.shutdown();
            started = false;
        }
    }

    @Override
    public void triggerProbe() {
        // Skipped when not started or when a network check is already running, so repeated
        // triggers do not stack probes.
        if (started && !NetworkStatusTracker.getInstance().isCheckingNetworkSecurity()) {
            networkSecurity.requestProbing(ProbingTrigger.PERIODIC_CHECK);
        }
    }

    /**
     * Registers a listener to be notified when network probing completes.
     * The listener will be notified from the main thread.
     *
     * @param listener the listener to notify
     */
    @Override
    public void registerListener(SafeWifiListener listener) {
        // The listener list is a static field of ListenerRegistry. Listeners added here are the
        // ones NetworkEventHandler hands to each notifier, whichever registry instance it holds.
        synchronized (listenerRegistry) {
            ListenerRegistry.listeners.add(listener);
        }
    }

    /**
     * Unregister a probe result listener.
     * The listener will stop receiving notifications from the controller.
     *
     * @param listener the listener to remove
     */
    @Override
    public void unregisterListener(SafeWifiListener listener) {
        synchronized (listenerRegistry) {
            ListenerRegistry.listeners.remove(listener);
        }
    }

    /**
     * Get the current SafeWifi MITM network security configuration version
     *
     * @return the config version id that is currently in use, or "0" if no config is available
     */
    @Override
    public String getMitmConfigVersion() {
        // Loads lazily in three levels: the parsed config, then the cached decrypted JSON, then
        // the encrypted "mitm_config_latest" preference. Each level is used only when the one
        // before it is null.
        MitmConfigStore store = mitmConfigStore;
        if (store.config == null) {
            String configJson = store.configJson;
            if (configJson == null) {
                String encryptedConfig = store.preferences.getString("mitm_config_latest", null);
                if (encryptedConfig != null) {
                    try {
                        configJson = store.encryptor.decryptValue(encryptedConfig);
                        // The decrypted JSON is cached before parsing, so a later call skips
                        // decryption even if parsing fails.
                        store.configJson = configJson;
                    } catch (LookoutException e) {
                        store.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e);
                        // A decrypt failure caches nothing, so the next call reads and decrypts
                        // the preference again.
                        configJson = null;
                    }
                } else {
                    configJson = null;
                }
            }
            if (configJson != null) {
                try {
                    store.config = store.parser.parse(configJson);
                } catch (JSONException e) {
                    // mitmConfig stays null, so this call returns "0" and the next call parses the
                    // cached JSON again.
                    store.logger.error("[safe-wifi] Error parsing saved config.", e);
                }
            }
        }
        VersionedMitmConfig config = store.config;
        return config == null ? "0" : config.version;
    }

    @Override
    public void onConfigDownloaded() {
        // Re-enters the synchronized start(). With a config now readable it takes the init branch,
        // unless already started.
        start();
    }
}
