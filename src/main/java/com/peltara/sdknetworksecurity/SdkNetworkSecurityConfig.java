package com.peltara.sdknetworksecurity;

/**
 * Options of Network-Security; none yet (SdkSecurity passes null).
 */
public final class SdkNetworkSecurityConfig {
}
