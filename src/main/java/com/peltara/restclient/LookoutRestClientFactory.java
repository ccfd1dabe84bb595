package com.peltara.restclient;

public interface LookoutRestClientFactory {
    LookoutRestClient getRestClient();
}
