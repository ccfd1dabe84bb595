/*
 * Holds one weakly referenced listener and tells it whether any of the device's VPN addresses is
 * one the private IP detector does not match. Both publish methods do nothing unless a registered
 * listener is still reachable. One computes the flag from the network info provider; the other
 * passes on the caller's flag unchanged. Registering again replaces the earlier listener.
 */
package com.peltara.vpncore.internal

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonplatform.Components
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.DeviceVpnNetworksPublisher
import com.peltara.vpncore.DeviceVpnNetworksPublisher.DeviceVpnNetworksListener
import com.peltara.vpncore.PrivateIpVpnDetector
import java.lang.ref.WeakReference
import java.net.InetAddress

@ApplicationScope
class DeviceVpnNetworksPublisherImpl(
    private val networkInfoProvider: NetworkInfoProvider = Components.from(AndroidCommonsComponent::class.java).networkInfoProvider(),
    lookoutPrivateIpVpnDetector: PrivateIpVpnDetectorImpl = PrivateIpVpnDetectorImpl()
) : DeviceVpnNetworksPublisher {
    /**
     * Weak, so a listener that nothing else holds can be garbage collected, after which
     * shouldPublish is false and publishing stops.
     */
    private var listenerRef: WeakReference<DeviceVpnNetworksListener>? = null
    private val privateIpVpnDetector: PrivateIpVpnDetector = lookoutPrivateIpVpnDetector
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    override fun registerListener(listener: DeviceVpnNetworksListener) {
        listenerRef = WeakReference(listener)
    }

    override fun unregisterListener() {
        // The reference object stays set but get() returns null, so shouldPublish is false until
        // registerListener runs again.
        listenerRef?.clear()
    }

    override fun shouldPublish(): Boolean {
        return listenerRef?.get() != null
    }

    override fun hasThirdPartyVpnNetworks(): Boolean {
        val allVpnNetworks: List<InetAddress> = networkInfoProvider.allVpnNetworks
        logger.debug("Evaluating VPN addresses: {}", allVpnNetworks)
        // Returns true at the first address the detector does not match; an empty list, or one
        // where every address matches, gives false.
        allVpnNetworks.forEach { hostAddress ->
            if (!privateIpVpnDetector.isThirdPartyVpnAddress(hostAddress)) {
                return true
            } else {
                logger.debug("Acme VPN detected")
            }
        }
        logger.debug("No VPN detected from network addresses")
        return false
    }

    override fun publishVpnNetworkChanges() {
        if (shouldPublish()) {
            logger.debug("Evaluating changes in VPN status per registered VPN network listener(s)")
            listenerRef?.get()?.onVpnNetworksChanged(hasThirdPartyVpnNetworks())
        }
    }

    override fun publishVpnNetworkChanges(hasThirdPartyVpn: Boolean) {
        if (shouldPublish()) {
            logger.debug(
                "Evaluating changes in VPN status (explicit network info status) " +
                    "per registered VPN network listener(s)"
            )
            listenerRef?.get()?.onVpnNetworksChanged(hasThirdPartyVpn)
        }
    }
}
