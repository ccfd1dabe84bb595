package com.peltara.vpncore.internal

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.IPUtils
import com.peltara.commonplatform.Components
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.PrivateIpVpnDetector
import java.net.InetAddress

/**
 * Recognizes the app's own VPN addresses among private IP addresses.
 */
class PrivateIpVpnDetectorImpl(
    private val ipUtils: IPUtils = Components.from(AndroidCommonsComponent::class.java).ipUtils(),
) : PrivateIpVpnDetector {
    private val logger = LoggerFactory.getLogger(PrivateIpVpnDetectorImpl::class.java)

    /**
     * Returns true if the address is a private IP whose second to last octet is 109 and whose
     * last octet is one of 16, 18, 20, 22, 200, 202, 250 or 252.
     * @param inetAddress The IP address to check
     */
    override fun isThirdPartyVpnAddress(inetAddress: InetAddress): Boolean {
        var isThird = false
        // A non-private address is never matched and is still logged with match false.
        if (ipUtils.isPrivateIp(inetAddress)) {
            val address = inetAddress.address
            // Indexing from the end covers both 4-byte IPv4 and 16-byte IPv6 addresses.
            val secondLastOctet = ipUtils.getUnsignedValueAtIndex(address, address.size - 2)
            val thirdOctet: Int = getLastOctet(inetAddress)
            // For example, an address ending 109.20 matches and one ending 109.21 does not. The
            // values 200, 202, 250 and 252 need the octet read as 0..255, since a raw Kotlin Byte
            // holds them as negatives.
            isThird =
                (secondLastOctet == 109 && (
                    (thirdOctet == 20) || (thirdOctet == 22) || (thirdOctet == 200) ||
                        (thirdOctet == 202) || (thirdOctet == 250) || (thirdOctet == 252)
                        || (thirdOctet == 16) || (thirdOctet == 18)
                    ))
            if (isThird) {
                logger.debug("Acme VPN detected, IP: {}", inetAddress)
            }
        }
        logger.debug("VPN address checked, IP: {}, match: {}", inetAddress, isThird)
        return isThird
    }

    override fun getLastOctet(inetAddress: InetAddress): Int {
        val inetAddress = inetAddress.address
        return ipUtils.getUnsignedValueAtIndex(inetAddress, inetAddress.size - 1)
    }
}
