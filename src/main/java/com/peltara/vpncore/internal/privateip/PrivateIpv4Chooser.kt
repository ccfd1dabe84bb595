package com.peltara.vpncore.internal.privateip

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.util.CIDRUtils
import com.peltara.commonplatform.Components
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.privateip.PrivateIpProvider
import java.net.InetAddress

class PrivateIpv4Chooser(private val networkInfoProvider: NetworkInfoProvider): PrivateIpProvider {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(PrivateIpv4Chooser::class.java)
        /**
         * Packs the octets in the order network, subnet, fixed 109, peerId; toByte keeps the low 8
         * bits, so 0..255 map straight to octets, e.g. (172, 16, 7) gives 172.16.109.7.
         */
        private fun buildPrivateIpv4Address(network:Int, subnet: Int, peerId: Int) : InetAddress {
            val host = 109
            val privateIpv4Address = ByteArray(4)
            privateIpv4Address[0] = network.toByte()
            privateIpv4Address[1] = subnet.toByte()
            privateIpv4Address[2] = host.toByte()
            privateIpv4Address[3] = peerId.toByte()
            return InetAddress.getByAddress(privateIpv4Address)
        }
    }
    @Suppress("unused")
    constructor() : this(
        Components.from(AndroidCommonsComponent::class.java)
            .networkInfoProvider()
    )

    override fun getPrivateAddress(priority: Int): InetAddress {

        // The priority becomes the last octet, so 0 and 255 are refused.
        if (priority < 1 || priority > 254) {
            logger.error("[PrivateIpChooser] Invalid Priority provided while choosing an Ipv4 address")
            throw IllegalArgumentException("Priority cannot be less than 1 or more than 254")
        }

        val listOfIpv4AddressesPresent = networkInfoProvider.ipv4Addresses
        // With no IPv4 address at all, the all-zeros address is returned instead of throwing.
        if (listOfIpv4AddressesPresent.isEmpty()) {
            logger.debug("[PrivateIpv4Chooser] No Ipv4 addresses for this network interface")
            return InetAddress.getByName("0.0.0.0")
        }

        val linkAddresses = networkInfoProvider.allIpv4LinkAddresses
        // Candidate families keyed by first octet with their default second octet; mutableMapOf
        // keeps insertion order, so 10 is preferred over 172, and 172 over 192.
        val availablePrefixes = mutableMapOf<Int,Int>()
        availablePrefixes[10] = 0
        availablePrefixes[172] = 16
        availablePrefixes[192] = 168
        val cidrRangesList = mutableListOf<String>()

        linkAddresses.forEach { linkAddresses ->
            val inetAddress = linkAddresses.address
            val inetAddressAsBytes = inetAddress?.address

            // Links with no address or with a non-4-byte address are skipped.
            if (inetAddress != null && inetAddressAsBytes != null && inetAddressAsBytes.size == 4) {
                val address = inetAddress.hostAddress
                logger.info("[PrivateIpv4Chooser] IP address of this network Interface $address")

                var prefixLength = linkAddresses.prefixLength

                // Byte is signed, so 192 is stored as -64; masking with 0xFF restores the 0..255
                // value before comparing.
                val firstByte = (inetAddressAsBytes[0].toInt() and 0xFF)
                if (firstByte == 10 || firstByte == 172 || firstByte == 192) {
                    val cidrRange = "$address/$prefixLength"
                    cidrRangesList.add(cidrRange)
                    // Any link in 172.x or 192.x counts as using that whole family; its CIDR text
                    // is kept for the fallback scan below.
                    availablePrefixes.remove(firstByte)
                }

            }
        }
        //If no CIDR block is available for the private address
        if (availablePrefixes.isEmpty()) {
            logger.info("[PrivateIpv4Chooser] Cannot choose a private IPv4 address as available cidr for this network interface is not usable ")
            // Fallback starts with every 10.x second octet (0..255) and every 172.x second octet
            // (16..31) as free.
            var subnetBlock10 = mutableListOf<Int>()
            var subnet = 0
            while (subnet <= 255) {
                subnetBlock10.add(subnet)
                subnet++
            }
            var subnetBlock172 = mutableListOf<Int>()
            val hostSubnet = 16
            subnet = hostSubnet
            while (subnet <= 31) {
                subnetBlock172.add(subnet)
                subnet++
            }

            cidrRangesList.forEach {
                //get available subnets from the list
                val cidrUtils = CIDRUtils(it)
                val startaddress = cidrUtils.startAddress?.split(".")

                val endAddress = cidrUtils.endAddress?.split(".")

                val addressRange = startaddress?.get(0)?.toInt()
                if (addressRange==10)  {
                    val start = startaddress?.get(1)?.toInt()
                    val end = endAddress?.get(1)?.toInt()
                    if ((start != null) && (end != null)) {
                        val rangeUsed = (IntRangeCheck(start,end))
                        subnetBlock10.removeAll(rangeUsed)
                    }
                }

                if (addressRange==172) {
                    val start = startaddress?.get(1)?.toInt()
                    val end = endAddress?.get(1)?.toInt()
                    if ((start != null) && (end != null)) {
                        val rangeUsed = (IntRangeCheck(start,end))
                        subnetBlock172.removeAll(rangeUsed)
                    }
                }
            }
            // The lowest free 10.x second octet wins, then 172.x; if both lists are empty the
            // result stays 0.0.0.0.
            var inetAddress = InetAddress.getByName("0.0.0.0")
            if (subnetBlock10.isNotEmpty()) {
                val availableExchange = subnetBlock10[0]
                inetAddress = buildPrivateIpv4Address(10,availableExchange,priority)
            } else if (subnetBlock172.isNotEmpty()) {
                val availableExchange = subnetBlock172[0]
                inetAddress = buildPrivateIpv4Address(172,availableExchange,priority)
            }

            logger.warn("[PrivateIpChooser] Could not choose a private IPv4 address from the current network configuration")
            logger.trace("address: {}", inetAddress)
            return inetAddress
        }

        // Keys and values iterate in the same order, so index 0 pairs a first octet with its own
        // second octet; links only in 10.x and 192.168.x leave 172, giving 172.16.109.priority.
        val chosenNetworkAddress = availablePrefixes.keys.elementAt(0)
        val chosenPrefix = availablePrefixes.values.elementAt(0)
        val inetAddress = buildPrivateIpv4Address(chosenNetworkAddress,chosenPrefix,priority)

        logger.trace("address: {}", inetAddress)
        return inetAddress

    }
}
