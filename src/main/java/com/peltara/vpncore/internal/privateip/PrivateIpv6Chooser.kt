/*
 * Builds a unique local IPv6 address (fd00::/8) that does not clash with any address on the
 * current IPv6 links. getPrivateAddress lays out 16 bytes as 0xFD, a 5-byte global ID from
 * generateGlobalId, 8 zero bytes, the 109 leaf byte and the priority byte. It regenerates the
 * global ID while the result matches a link address. It returns :: when there is no IPv6 address
 * or no ID can be made.
 */
package com.peltara.vpncore.internal.privateip

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.util.HashedDeviceGuidProvider
import com.peltara.androidcommons.wrappers.HashUtilsWrapper
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.Components
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.privateip.PrivateIpProvider
import java.net.InetAddress

class PrivateIpv6Chooser(private val networkInfoProvider: NetworkInfoProvider, private val systemWrapper: SystemWrapper,
                         private val hashedDeviceGuidProvider : HashedDeviceGuidProvider, private val hashUtilsWrapper: HashUtilsWrapper) : PrivateIpProvider {

    companion object {
        private const val ANY_LOCAL_ADDRESS_V6 = "::"
        private const val ULA_PREFIX = "fd"
        private const val LEAF_TYPE: Byte = 109
        private const val IP_BYTES = 16
        /**
         * Length of a SHA-1 digest; any other hash length is treated as failure.
         */
        private const val SHA1_BYTES = 20
        private const val DUMMY_GUID = "dummy-guid"
    }

    @Suppress("unused")
    constructor() : this(
            Components.from(AndroidCommonsComponent::class.java)
                    .networkInfoProvider(),
            Components.from(AndroidCommonsComponent::class.java)
                    .systemWrapper(),
            Components.from(AndroidCommonsComponent::class.java)
                    .hashedDeviceGuidProvider(),
            HashUtilsWrapper())
    /**
     * Cached :: address, returned on failure and checked to skip the clash loop.
     */
    val anyLocalAddress: InetAddress by lazy {
        InetAddress.getByName(ANY_LOCAL_ADDRESS_V6)
    }

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun getPrivateAddress(priority: Int): InetAddress {
        // The priority becomes the last byte, so 0 and 255 are refused.
        if (priority < 1 || priority > 254) {
            logger.error("[PrivateIpv6Chooser] Invalid Priority provided while choosing an Ipv6 address")
            throw IllegalArgumentException("Priority cannot be less than 1 and more than 254")
        }

        val ipv6AddressArray = networkInfoProvider.ipv6Addresses
        if (ipv6AddressArray.isEmpty()) {
            logger.debug("[PrivateIpv6Chooser] No Ipv6 addresses for this network interface")
            return anyLocalAddress
        }

        val linkAddreses = networkInfoProvider.allIpv6LinkAddresses
        // Addresses of every IPv6 link, collected to test the chosen address for clashes.
        val usedInetAddress = mutableListOf<InetAddress>()
        val v6LinkAddresses = linkAddreses.filter { link -> link.address != null }
        for (linkAddress in v6LinkAddresses) {
            linkAddress.address.let {
                usedInetAddress.add(it)
            }
        }
        // "fd" is cut into hex pairs and parsed, giving the single byte 0xFD.
        val fixedPrefix: ByteArray = ULA_PREFIX.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // With 1 prefix byte, 5 ID bytes and these 2 bytes, padding is 16 - 8 = 8 zero bytes, so
        // priority 3 ends the address in ...:6d03.
        val leafTypeAndInterface = byteArrayOf(LEAF_TYPE, priority.toByte())
        // 5 bytes are taken by the global ID
        val zeros = ByteArray(IP_BYTES - (fixedPrefix.size + 5 + leafTypeAndInterface.size))
        var inetAddress : InetAddress
        val globalID = generateGlobalId()
        inetAddress = if (globalID.isEmpty()) {
            logger.error("[PrivateIpv6Chooser] Cannot choose a Private IPv6 address since global Id cannot be found" )
            anyLocalAddress
        } else {
            InetAddress.getByAddress(fixedPrefix + globalID + zeros + leafTypeAndInterface)
        }
        // InetAddress equality compares address bytes, so a link already holding this exact
        // address forces a new global ID.
        if (inetAddress != anyLocalAddress) {
            while (true) {
                // Check if address is already present in Ip Table, if it is being used then generate a new address by using a different global ID
                if (!usedInetAddress.contains(inetAddress)) {
                    break
                } else {
                    logger.info("[PrivateIpv6Chooser] The chosen address $inetAddress already exists in the current IP table")
                    // The hash input is the clock millis plus a fixed GUID part, so a new ID
                    // differs from the old one only after the millisecond value changes.
                    val globalID = generateGlobalId()
                    if (globalID.isEmpty()) {
                        logger.error("[PrivateIpv6Chooser] Cannot choose a Private IPv6 address since global Id cannot be found" )
                        // The loop then ends on the next pass unless :: itself is a link address.
                        inetAddress = anyLocalAddress
                    }
                    else{
                        inetAddress = InetAddress.getByAddress(fixedPrefix + globalID + zeros + leafTypeAndInterface)
                    }
                }
            }
        }
        return inetAddress
    }

    // This private address would be a Unique local address (ULA) -begin with fd00::/8

    private fun generateGlobalId(): ByteArray {
        // Hashes the current time in milliseconds joined with the truncated hashed device GUID and
        // returns the last 5 digest bytes; an empty array signals a digest of unexpected length.
        val currentTime = systemWrapper.currentTimeMillis()
        val pid = hashedDeviceGuidProvider.getTruncatedHashedDeviceGuid()
        // falls back to a fixed value when no device GUID is available
        val guid = "$currentTime${pid.ifEmpty { DUMMY_GUID }}"
        val hashedDeviceInstance = hashUtilsWrapper.SHA1(guid.toByteArray())

        if (hashedDeviceInstance.size == SHA1_BYTES) {
            val last5Bytes = ByteArray(5)
            // Copies digest bytes 15..19, the final five of 20.
            System.arraycopy(hashedDeviceInstance, SHA1_BYTES - 5, last5Bytes,0, 5)
            return last5Bytes
        }

        return byteArrayOf()

    }
}
