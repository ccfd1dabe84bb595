/*
 * Tracks a per-type state (mobile, Wi-Fi, VPN) in networkStates and tells registered listeners
 * each time a type's state is written. init seeds every watched type as DISCONNECTED and runs a
 * first onNetworkEvent; later onNetworkEvent calls read the connected networks of the watched
 * types and hand them to reconcileNetworks. reconcileNetworks compares them with the stored
 * snapshots. A new mobile or VPN link goes straight to ACTIVE, while Wi-Fi goes to EVALUATING
 * until onCaptivePortalDetectionResult moves it to CAPTIVE_PORTAL or ACTIVE. All state writes and
 * listener callbacks go through updateNetworkState, and hasInternetCapability and
 * shouldReportSecurityStatus read the stored states back.
 */
package com.peltara.networksecurity.network;

import static com.peltara.networksecurity.network.NetworkStateListener.NetworkStateChangeReason.NETWORK_CHANGED;
import static com.peltara.networksecurity.network.NetworkStateListener.NetworkStateChangeReason.NETWORK_PROPERTY_CHANGED;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.Immutable;
import com.peltara.javacommons.Clock;
import com.peltara.networksecurity.NetworkSecurityFactory;
import com.peltara.networksecurity.network.NetworkStateListener.NetworkState;
import com.peltara.networksecurity.network.NetworkStateListener.NetworkStateChangeReason;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Objects from this class are thread safe. Each atomic operations is guarded with the instance's
 * intrinsic lock or implicitly if the invoked method on the shared object is thread safe (e.g. 
 * {@link ConcurrentHashMap}).
 */
public final class ConnectivityStateTracker implements NetworkStateMachine {
    public static final Object LOCK = new Object();
    public static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityStateTracker.class);
    /*
     * Buffer time between getting a connectivity event and evaluating whether a network channge occured.
     */
    public static final int EVALUATION_DELAY_MILLIS =  (int) TimeUnit.SECONDS.toMillis(3L); 
    /**
     * Only these three types are stored or reconciled; connected networks of any other type are
     * dropped in onNetworkEvent.
     */
    public static final Set<Integer> WATCHED_NETWORK_TYPES = Immutable.newSet(new Integer[]{
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_WIFI, 
            ConnectivityManager.TYPE_VPN});

    public final NetworkUtils connectivity;
    public final NetworkController backChannel;
    public final NetworkStateProbe identityFactory;
    /**
     * Keyed by the network type from each snapshot's NetworkIdentity, so each type holds one
     * snapshot and a new write replaces the previous one.
     */
    public final ConcurrentHashMap<Integer, NetworkStateSnapshot> networkStates = new ConcurrentHashMap<>();
    public final Clock clock;
    /**
     * A set, so adding the same listener twice still yields a single notification per state
     * change.
     */
    public final HashSet<NetworkStateListener> listeners = new HashSet<>();
    public final AndroidVersionUtils versionUtils;
    public final NetworkSecurityFactory securityFactory;

    public ConnectivityStateTracker(NetworkUtils connectivity, NetworkController backChannel,
            NetworkStateProbe identityFactory, Clock clock, AndroidVersionUtils versionUtils,
            NetworkSecurityFactory securityFactory) {
        this.connectivity = connectivity;
        this.backChannel = backChannel;
        this.identityFactory = identityFactory;
        this.clock = clock;
        this.versionUtils = versionUtils;
        this.securityFactory = securityFactory;
    }

    public void dumpNetworkStates() {
        LOGGER.debug("Current network state map has {} elements", networkStates.size());
        for(Map.Entry<Integer, NetworkStateSnapshot> entry : networkStates.entrySet()) {
            LOGGER.trace("Network type: [{}] Status: [{}]", entry.getKey(), entry.getValue());
        }
        LOGGER.trace("Everything else: {}", this);
    }

    @Override
    public synchronized void addNetworkStateListener(NetworkStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized NetworkIdentity getNetworkIdentity(int type) {
        return identityFactory.getNetworkIdentity(type);
    }

    @Override
    public void logDebugInfo() {
        dumpNetworkStates();
        LOGGER.debug("Active network info: {}", connectivity.getActiveNetworkInfo());
    }

    @Override
    public synchronized void onNetworkEvent() {
        LOGGER.trace("Filtering for active mobile and wifi networks");
        // If two connected infos share a type, the later one in the list replaces the earlier in
        // the map; only presence per type matters downstream.
        List<NetworkInfo> networkInfoList = connectivity.getNetworkInfoList();
        HashMap<Integer, NetworkInfo> filteredNetworkInfo = new HashMap<>();
        for (NetworkInfo networkInfo : networkInfoList) {
            int type = networkInfo.getType();
            if (networkInfo.isConnected() && WATCHED_NETWORK_TYPES.contains(type)) {
                filteredNetworkInfo.put(type, networkInfo);
            }
        }
        LOGGER.trace("Found {} active mobile and wifi networks", filteredNetworkInfo.size());
        reconcileNetworks(filteredNetworkInfo);
        dumpNetworkStates();
    }

    @Override
    public synchronized void removeNetworkStateListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized boolean hasInternetCapability() {
        // Requires init to have run: before it seeds the map these lookups return null and the
        // field reads below fail.
        NetworkStateSnapshot wifiState = networkStates.get(ConnectivityManager.TYPE_WIFI);
        NetworkStateSnapshot mobileState = networkStates.get(ConnectivityManager.TYPE_MOBILE);
        NetworkState wifiNetworkState = wifiState.state; 
        NetworkState mobileNetworkState = mobileState.state;
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // The active network decides which stored state counts. When no active network is
        // reported, this is false and the Wi-Fi state is used.
        boolean mobileIsActive = (activeNetwork != null
                                && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        if (mobileIsActive) {
            return mobileNetworkState == NetworkState.ACTIVE;
        } else {
            return wifiNetworkState == NetworkState.ACTIVE;
        }
    }

    @Override
    public synchronized void init(NetworkStateListener listener) {
        LOGGER.trace("Initializing {}", listener);

        addNetworkStateListener(listener);

        // Seeding every type as DISCONNECTED matters because reconcileNetworks skips any type with
        // no entry in networkStates.
        for (int type: WATCHED_NETWORK_TYPES) {
            NetworkIdentity identity = identityFactory.getNetworkIdentity(type);
            NetworkStateSnapshot state = new NetworkStateSnapshot(
                    NetworkState.DISCONNECTED, identity, clock);
            networkStates.put(identity.getNetworkType(), state);
        }
        // Runs the first reconciliation, so networks already connected at startup leave
        // DISCONNECTED and listeners hear about them.
        this.onNetworkEvent();
    }

    @Override
    public synchronized void onCaptivePortalDetectionResult(boolean isCaptive) {
        LOGGER.trace("Captive portal result is {}", isCaptive);
        dumpNetworkStates();
        // Like hasInternetCapability, this assumes init has seeded the Wi-Fi entry.
        NetworkStateSnapshot wifiNetwork = networkStates.get(ConnectivityManager.TYPE_WIFI);
        NetworkIdentity wifiIdentity = wifiNetwork.networkIdentity;
        NetworkState wifiState = wifiNetwork.state;
        if (isCaptive) {
            // Only EVALUATING leads to CAPTIVE_PORTAL, and a repeated captive result in
            // CAPTIVE_PORTAL changes nothing.
            switch (wifiState) {
                case EVALUATING:
                    updateNetworkState(wifiIdentity, NetworkState.CAPTIVE_PORTAL, NETWORK_CHANGED);
                    break;
                case CAPTIVE_PORTAL:
                    break;
                default:
                    // Abnormal case: the state is left unchanged and only logged.
                    LOGGER.warn("Received captive portal detection result in unexpected state " + wifiState);
                    break;
            }
        } else if (wifiState != NetworkState.DISCONNECTED) {
            // Any state other than DISCONNECTED, including CAPTIVE_PORTAL and an already ACTIVE
            // state, is written as ACTIVE, so listeners are notified again even when nothing
            // changed.
            updateNetworkState(wifiIdentity, NetworkState.ACTIVE, NETWORK_CHANGED);
            dumpNetworkStates();
        } else {
            LOGGER.warn("Received captive portal detection result in unexpected state " + wifiState);
        }
    }

    @Override
    public boolean shouldReportSecurityStatus() {
        if (!hasInternetCapability()) {
            return false;
        }
        NetworkStateSnapshot wifiState = networkStates.get(ConnectivityManager.TYPE_WIFI);
        boolean backChannelling = backChannel.isBackChannelling();
        NetworkState wifiNetworkState = wifiState.state;

        // Suppression needs all three conditions: back-channelling is on, Wi-Fi is ACTIVE, and
        // mobile is the active network. Otherwise the answer follows hasInternetCapability alone.
        if (backChannelling && wifiNetworkState == NetworkState.ACTIVE) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            boolean mobileIsActive = (activeNetwork != null
                                    && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            if (mobileIsActive) {
                LOGGER.trace("Not reporting security status, we are actively back channelling " +
                        "while mobile is the active network");
                return false;
            }
        }
        return true;
    }
    /**
     * Purpose of this method is to evaluate if the events has reached stability.
     * 
     * @param newStates the connected networks of the watched types, keyed by network type
     */
    public synchronized void reconcileNetworks(HashMap<Integer, NetworkInfo> newStates) {
        boolean hasVpnDisconnected = false;
        for (int type: WATCHED_NETWORK_TYPES) {
            if(!networkStates.containsKey(type) ) {
                continue;
            }
            NetworkStateSnapshot currentState = networkStates.get(type);
            // True whenever the stored state is anything other than DISCONNECTED, meaning the type
            // was already up.
            boolean noPreviousNetwork = currentState.state != NetworkState.DISCONNECTED;

            // A type that was up but is absent from newStates is marked DISCONNECTED. Types
            // already DISCONNECTED produce no notification, so repeated events do not re-notify.
            if (!newStates.containsKey(type)) {
                if (noPreviousNetwork) {
                    updateNetworkState(currentState.networkIdentity, 
                            NetworkState.DISCONNECTED, NETWORK_CHANGED);
                    if (type == ConnectivityManager.TYPE_VPN) {
                        hasVpnDisconnected = true;
                    }
                };
                continue;
            }

            // An already-up mobile or VPN link is left as is. Only Wi-Fi is re-checked, and only
            // after the delay.
            if(noPreviousNetwork) {
                // This check needs to happen only if the network is wifi.
                long previousNetworkTimestamp = currentState.receivedAt;
                long currentTimeMillis = clock.currentTimeMillis();
                // Example with a 3000 ms delay: a snapshot received at 10000 is re-checked at
                // 13500 (gap 3500) but not at 12000 (gap 2000). Because every update writes a new
                // snapshot, a re-check that sets EVALUATING starts a fresh window.
                if((currentState.networkIdentity.getNetworkType() == ConnectivityManager.TYPE_WIFI) &&
                        (currentTimeMillis - previousNetworkTimestamp > EVALUATION_DELAY_MILLIS)) {
                    NetworkIdentity previousNetwork = currentState.networkIdentity;
                    int previousType = previousNetwork.getNetworkType();
                    NetworkState previousNetworkState = currentState.state;
                    NetworkIdentity currentNetIdentity = identityFactory.getNetworkIdentity(previousType);
                    // A changed network name means another Wi-Fi network took the same type slot.
                    // The old identity is announced as DISCONNECTED, which also stops
                    // back-channelling.
                    if (previousNetworkState != NetworkState.DISCONNECTED
                            && !previousNetwork.getNetworkName().equals(currentNetIdentity.getNetworkName())) {
                        updateNetworkState(previousNetwork, NetworkState.DISCONNECTED, NETWORK_CHANGED);
                    }
                    NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                    boolean wifiIsActive = (activeNetwork != null
                                            && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
                    if (wifiIsActive) {
                       // Both writes use the Wi-Fi key, so this EVALUATING snapshot replaces the
                       // DISCONNECTED one just written. If Wi-Fi is not the active network, the
                       // DISCONNECTED state (or the old state, when the name is unchanged)
                       // remains.
                       updateNetworkState(currentNetIdentity, NetworkState.EVALUATING, NETWORK_PROPERTY_CHANGED);
                   }
                }
            } else {
                // Wi-Fi has to pass captive-portal detection before it becomes ACTIVE, while other
                // types are trusted at once.
                NetworkState newState = (type == ConnectivityManager.TYPE_WIFI) ? 
                        NetworkState.EVALUATING :NetworkState.ACTIVE;
                updateNetworkState(identityFactory.getNetworkIdentity(type),newState, NETWORK_CHANGED);
            }
        }
        // Clearing routes after a VPN drop happens only on Lollipop and above. On older versions
        // reconciliation ends after the loop.
        if (versionUtils.isPreLollipop()) {
            return;
        }
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        boolean mobileIsActive = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        // When a VPN went down in this pass and mobile carries traffic, a route clear is requested
        // and mobile is rewritten as ACTIVE so listeners see it again.
        if (hasVpnDisconnected && mobileIsActive) {
            LOGGER.trace("One or more VPNs have disconnected");
            securityFactory.create().requestRouteClearOnVpnDisconnect();
            updateNetworkState(identityFactory.getNetworkIdentity(ConnectivityManager.TYPE_MOBILE), NetworkState.ACTIVE,
                    NETWORK_CHANGED);
        }
    }

    /**
     * Every caller shown holds the instance lock. The snapshot is stored before listeners run, so
     * any state they read back already reflects the change.
     */
    public void updateNetworkState(NetworkIdentity networkIdentity, NetworkState newState, 
            NetworkStateChangeReason changeReason) {
        // We save the new state
        NetworkStateSnapshot previous = new NetworkStateSnapshot(newState, networkIdentity, clock);
        int type = networkIdentity.getNetworkType();
        networkStates.put(type, previous);
        // Any type reaching DISCONNECTED stops back-channelling, not only the type that carries
        // it.
        if(newState == NetworkState.DISCONNECTED) {
            backChannel.stopBackChannelling();
        }
        if (listeners.isEmpty()) {
            LOGGER.warn("No NetworkStateListener registered");
        } else {
            for (NetworkStateListener listener : listeners) {
                // Then send off a notification to the listener
                listener.onNetworkStateChanged(
                        networkIdentity.getNetworkType(),newState, networkIdentity, changeReason);
            }
        }
    }
}
