/*
 * Decides whether another VPN conflicts with this one and publishes that decision as a Boolean
 * stream. isConflictingVpnActive inspects the active network's addresses and priorities, or, when
 * no VPN is active, the third-party VPN networks reported by DeviceVpnNetworksPublisher, and
 * records a flag in the shared VpnConflictState along the way. registerNetworkCallback feeds one
 * PublishSubject from two sources: ConnectivityManager VPN network callbacks and the publisher
 * calling onVpnNetworksChanged. observeConflictState puts a freshly computed value in front of
 * that subject. Each registerNetworkCallback is meant to be paired with unregisterNetworkCallback,
 * and a repeated registration first tears down the previous one.
 */
package com.peltara.vpncore.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonplatform.Components;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.VpnPropertiesProvider;
import com.peltara.net.VpnTunnelStateLocator;
import com.peltara.net.VpnTunnelStateLocator.VpnTunnelState;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.DeviceVpnNetworksPublisher;
import com.peltara.vpncore.DeviceVpnNetworksPublisher.DeviceVpnNetworksListener;
import com.peltara.vpncore.DeviceVpnNetworksPublisherFactory;
import com.peltara.vpncore.PerAppVpnDeconflictionProvider;
import com.peltara.vpncore.PrivateIpVpnDetector;
import com.peltara.vpncore.VpnConflictState;
import com.peltara.vpncore.VpnCoreComponent;

import java.net.InetAddress;
import java.util.NoSuchElementException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Monitors for presence of VPN conflicts.
 */
@ApplicationScope
public final class VpnConflictMonitor implements DeviceVpnNetworksListener {
    private static final Logger LOG = LoggerFactory.getLogger(VpnConflictMonitor.class);

    private final ConnectivityManager connectivityManager;
    private final AndroidVersionUtils versionUtils;
    private final PrivateIpVpnDetector deconflictionPolicy;
    public final NetworkInfoProvider networkInfoProvider;
    private final VpnConstants vpnStateResolver;
    public final Observable<VpnTunnelState> tunnelStateObservable;
    /**
     * Shared VpnConflictState instance; isConflictingVpnActiveImpl writes it in three of its
     * return paths.
     */
    private final VpnConflictState conflictState;
    /**
     * Carries every conflict change; as a PublishSubject it gives subscribers only later values,
     * which is why observeConflictState prepends the current one.
     */
    private final PublishSubject<Boolean> stateSubject;
    /**
     * Kept so unregisterNetworkCallback can hand the same instance back; null while nothing is
     * registered.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    public final PerAppVpnDeconflictionProvider perAppDeconflictionProvider;
    public final VpnPropertiesProvider vpnPropertiesProvider;
    private final DeviceVpnNetworksPublisher networksPublisher;

    /**
     * Production constructor: pulls collaborators from the component graph and singletons, and
     * creates a new PublishSubject for this instance.
     */
    public VpnConflictMonitor(Context context) {
        this(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                Components.from(AndroidCommonsComponent.class).androidVersionUtils(),
                new PrivateIpVpnDetectorImpl(),
                Components.from(AndroidCommonsComponent.class).networkInfoProvider(),
                new VpnConstants(),
                VpnTunnelStateLocator.get(),
                VpnConflictState.holder.getInstance(),
                PublishSubject.create(),
                DeviceVpnNetworksPublisherFactory.Companion.getInstance(),
                Components.from(VpnCoreComponent.class).perAppVpnDeconflictionProvider(),
                LuciInterfaceFactory.get().getVpnPropertiesProvider());
    }

    /**
     * Injection constructor; it takes the concrete PrivateIpVpnDetectorImpl while the field holds
     * it by its interface type.
     */
    public VpnConflictMonitor(
            ConnectivityManager connectivityManager,
            AndroidVersionUtils versionUtils,
            PrivateIpVpnDetectorImpl deconflictionPolicy,
            NetworkInfoProvider networkInfoProvider,
            VpnConstants vpnStateResolver,
            Observable<VpnTunnelState> tunnelStateObservable,
            VpnConflictState conflictState,
            PublishSubject<Boolean> stateSubject,
            DeviceVpnNetworksPublisher networksPublisher,
            PerAppVpnDeconflictionProvider perAppVpnDeconflictionProvider,
            VpnPropertiesProvider vpnPropertiesProvider) {
        this.connectivityManager = connectivityManager;
        this.versionUtils = versionUtils;
        this.deconflictionPolicy = deconflictionPolicy;
        this.networkInfoProvider = networkInfoProvider;
        this.vpnStateResolver = vpnStateResolver;
        this.tunnelStateObservable = tunnelStateObservable;
        this.conflictState = conflictState;
        this.stateSubject = stateSubject;
        this.networksPublisher = networksPublisher;
        this.perAppDeconflictionProvider = perAppVpnDeconflictionProvider;
        this.vpnPropertiesProvider = vpnPropertiesProvider;
    }

    /**
     * Called by DeviceVpnNetworksPublisher once this monitor is its listener; the value is
     * forwarded unchanged, with no recomputation.
     */
    @Override
    public void onVpnNetworksChanged(boolean isConflicted) {
        LOG.debug("[vpn-service] publishing conflict state: " + isConflicted);

        stateSubject.onNext(isConflicted);
    }

    /**
     * Runs synchronously on the calling thread; it may block on the Luci priority lookup and
     * writes conflictState as a side effect.
     */
    public boolean isConflictingVpnActive() {
        boolean isConflictingVpnActive = isConflictingVpnActiveImpl();

        LOG.debug("[vpn-service] Final conflicting VPN status: " + isConflictingVpnActive);

        return isConflictingVpnActive;
    }

    public Observable<Boolean> observeConflictState() {
        // The startWith argument is evaluated when observeConflictState is called, not at
        // subscription time, so a later subscriber first receives the value computed at that call.
        return stateSubject
                .startWith(isConflictingVpnActive())
                .doOnSubscribe(() -> LOG.debug("[vpn-service] conflict state subscribe"))
                .doOnUnsubscribe(() -> LOG.debug("[vpn-service] conflict state unsubscribe"));
    }

    /** Register a network callback to listen for changes to VPN networks */
    public void registerNetworkCallback() {
        // Clearing first keeps repeated registrations from stacking network callbacks or publisher
        // listeners.
        unregisterNetworkCallback();

        // Listen to per-app VPN networks through DeviceVpnNetworksPublisher
        if (perAppDeconflictionProvider.shouldSupportPerAppVpnDeconfliction()) {
            LOG.debug(
                    "[vpn-service] Register with DeviceVpnNetworksPublisher "
                            + "to collect info on conflict VPN");
            // Passing this makes the publisher call onVpnNetworksChanged, which feeds the same
            // subject as the network callback.
            networksPublisher.registerListener(this);
        }

        // Matches any network with VPN transport; NOT_VPN is removed because the builder's default
        // capabilities include it and would exclude VPNs.
        final NetworkRequest request =
                new NetworkRequest.Builder()
                        // Request VPN networks
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .build();

        networkCallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);

                        LOG.debug("[vpn-service] VPN network available: " + network);
                        // On availability only a positive result is pushed; a new VPN that does
                        // not conflict leaves the stream silent.
                        if (isConflictingVpnActive()) {
                            stateSubject.onNext(true);
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);

                        LOG.debug("[vpn-service] VPN network lost: " + network);
                        // Mirrors onAvailable: a lost network emits false only once the recheck
                        // finds no conflict left.
                        if (!isConflictingVpnActive()) {
                            stateSubject.onNext(false);
                        }
                    }
                };

        // From here on, each VPN network change reruns isConflictingVpnActive inside onAvailable
        // or onLost.
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /** Unregister the registered network callback to stop listening for changes to VPN networks */
    public void unregisterNetworkCallback() {
        // De-register the network callback to stop listening to VPN network changes
        if (networkCallback != null) {
            try {
                // ConnectivityManager throws IllegalArgumentException for a callback it does not
                // hold; that is logged and the field is cleared regardless.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException iae) {
                LOG.error("[vpn-service] Error while unregistering network callback", iae);
            }
            networkCallback = null;
        }

        // Runs even when no callback was registered, so the publisher listener is dropped on every
        // call.
        networksPublisher.unregisterListener();
    }

    private boolean isConflictingVpnActiveImpl() {
        if (networkInfoProvider.isActiveNetworkTypeVpn()) {
            // The active network is a VPN: inspect its addresses to decide whether it conflicts.
            final LinkProperties props = networkInfoProvider.getActiveNetworkLinkProperties();

            // Before Lollipop an active VPN is never reported as conflicting, and no address is
            // examined.
            if (versionUtils.isPreLollipop()) {
                LOG.debug("[vpn-service] Possible Lookout VPN pre-Lollipop");
                return false;
            }

            // Null LinkProperties fall through to the final false.
            if (props != null) {
                // The first usable address decides: each branch below returns, except an
                // IllegalArgumentException, which moves on to the next address; if every address
                // is skipped or fails, the result is false.
                for (LinkAddress addr : props.getLinkAddresses()) {
                    final InetAddress inetAddress = addr.getAddress();
                    // Skip loopback and link-local addresses
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress())
                        continue;

                    try {
                        // Fetched inside the try, so it shares the per-address
                        // IllegalArgumentException handling.
                        final int localPriority =
                                vpnPropertiesProvider.providesVpnDeconflictionPriority();

                        // Third-party address: a conflict only when its getLastOctet value is
                        // lower than the local priority; e.g. 5 against local priority 10 gives
                        // true, 12 against 10 gives false.
                        if (deconflictionPolicy.isThirdPartyVpnAddress(inetAddress)) {
                            final int ipastoPrio = deconflictionPolicy.getLastOctet(inetAddress);

                            LOG.debug(
                                    "[vpn-service] 3rd party vpn ip address found smaller than Lookout:"
                                            + ipastoPrio
                                            + " < "
                                            + localPriority);

                            conflictState.setConflicting(true);

                            return ipastoPrio < localPriority;
                        }

                        // An address on a link that does not match the underlying network counts
                        // as a conflict unless it equals one of the two fixed host addresses
                        // below, which fall through to the Luci priority check.
                        if (!networkInfoProvider.matchesUnderlyingNetwork(props)) {
                            final String hostAddress = addr.getAddress().getHostAddress();
                            final String l2tpVpn = "172.17.2.1";
                            final String knoxVpn = "fd6d:f85a:c650::6dfa";
                            if (!l2tpVpn.equals(hostAddress) && !knoxVpn.equals(hostAddress)) {
                                conflictState.setConflicting(false);
                                LOG.debug(
                                        "[vpn-service] Conflicting VPN "
                                                + props.getInterfaceName()
                                                + " "
                                                + props.getLinkAddresses());
                                return true;
                            }
                        }

                        LOG.debug("[vpn-service] possible Lookout VPN");

                        // Stays 0 when the Luci priority stream completes empty, because
                        // toBlocking().first() then throws NoSuchElementException; with 0 any
                        // positive local priority reports a conflict.
                        int luciPriority = 0;
                        try {
                            // Blocks the calling thread until the first priority value arrives.
                            luciPriority =
                                    vpnStateResolver.getLuciPriority().toBlocking().first();
                        } catch (NoSuchElementException noSuchElementException) {
                            LOG.error(
                                    "[vpn-service] Luci deconfliction does not report any result",
                                    noSuchElementException);
                        }

                        conflictState.setConflicting(true);
                        LOG.debug(
                                "[vpn-service] possible conflicted vpn. Luci priority:"
                                        + luciPriority
                                        + " < "
                                        + localPriority);
                        // E.g. Luci priority 3 with local priority 7 reports a conflict; 7 against
                        // 7 does not.
                        return luciPriority < localPriority;
                    } catch (IllegalArgumentException iae) {
                        LOG.error(
                                "[vpn-service] Invalid IP address found", iae);
                    }
                }
                return false;
            }
            return false;
        }

        // Without a VPN as the active network, only third-party per-app VPNs can conflict.
        return perAppDeconflictionProvider.shouldSupportPerAppVpnDeconfliction()
                && networksPublisher.hasThirdPartyVpnNetworks();
    }
}
