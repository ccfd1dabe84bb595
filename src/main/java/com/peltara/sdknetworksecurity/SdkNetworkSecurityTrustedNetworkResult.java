package com.peltara.sdknetworksecurity;

/**
 * Result of adding or removing a trusted network.
 */
public interface SdkNetworkSecurityTrustedNetworkResult {
}
