package com.peltara.restclient;

import com.peltara.restclient.discovery.DiscoveryEndpointData;
import com.peltara.restclient.rate.RateLimitException;

public interface LookoutRestClient {
    LookoutRestResponse dispatchRequest(LookoutRestRequest request) throws LookoutRestException, RateLimitException;

    LookoutRestResponse dispatchRequest(LookoutRestRequest request, long timeoutMillis)
            throws LookoutRestException, RateLimitException;

    boolean supportsAuthenticatedLookoutCalls();

    DiscoveryEndpointData getDiscoveryEndpointData(String serviceName) throws LookoutRestException;

    void clearTokenStoreUsingServiceName(String serviceName);
}
