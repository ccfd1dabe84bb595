package com.peltara.sdknetworksecurity.internal;

import com.peltara.sdknetworksecurity.SdkNetworkSecurityTrustedNetworkResult;

/**
 * Trusted networks are not supported: the result of every add or remove.
 */
public final class TrustedNetworkResultStub implements SdkNetworkSecurityTrustedNetworkResult {
}
