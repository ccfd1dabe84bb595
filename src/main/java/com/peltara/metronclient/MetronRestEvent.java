package com.peltara.metronclient;

import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;

/**
 * A telemetry request and the answer it got.
 */
public class MetronRestEvent {
    public final LookoutRestRequest request;
    public final LookoutRestResponse response;

    public MetronRestEvent(LookoutRestRequest request, LookoutRestResponse response) {
        this.request = request;
        this.response = response;
    }

    public LookoutRestRequest getRequest() {
        return request;
    }

    public LookoutRestResponse getResponse() {
        return response;
    }
}
