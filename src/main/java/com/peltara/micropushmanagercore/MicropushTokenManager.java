package com.peltara.micropushmanagercore;

import com.google.gson.JsonObject;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Registers the device's push token with the micropush service when it changed.
 */
public class MicropushTokenManager {

    static final String SERVICE = "micropush";
    private static final Logger LOG = LoggerFactory.getLogger(MicropushTokenManager.class);

    private final MicropushTokenDatastore datastore;
    private final LookoutRestClientFactory restClientFactory;

    public MicropushTokenManager(MicropushTokenDatastore datastore, LookoutRestClientFactory restClientFactory) {
        this.datastore = datastore;
        this.restClientFactory = restClientFactory;
    }

    public synchronized void registerToken() {
        PushToken pushToken = datastore.getToken();
        if (pushToken.token == null || !pushToken.changed) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", pushToken.token);
        body.addProperty("certificate_id", datastore.getCertificateIdentifier());
        try {
            LookoutRestResponse response = restClientFactory.getRestClient().dispatchRequest(
                    new LookoutRestRequest.Builder(SERVICE, HttpMethod.PUT, ContentType.JSON)
                            .path("/token")
                            .body(body.toString().getBytes(LookoutCharsets.UTF_8))
                            .build());
            if (response.getHttpStatusCode() / 100 == 2) {
                datastore.saveToken(pushToken.token);
            } else {
                LOG.warn("[MicropushTokenManager] token registration refused: {}", response.getHttpStatusCode());
            }
        } catch (Exception e) {
            LOG.warn("[MicropushTokenManager] token registration failed", e);
        }
    }
}
