package com.peltara.micropushmanagercore;

import com.google.gson.JsonObject;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

/**
 * Registers the device's push token with the micropush service (POST {micropush}/v1/push_token,
 * JSON {"push_token", "certificate_identifier"}), so that the server can push to the device.
 */
public class MicropushTokenManager {
    public static final String SERVICE_NAME = "micropush";
    private static final Logger LOGGER = LoggerFactory.getLogger(MicropushTokenManager.class);

    public final MicropushTokenDatastore datastore;
    public final LookoutRestClientFactory restClientFactory;

    public MicropushTokenManager(MicropushTokenDatastore datastore, LookoutRestClientFactory restClientFactory) {
        this.datastore = datastore;
        this.restClientFactory = restClientFactory;
    }

    /**
     * Sends the token when there is one and it changed; a failed send only logs. Must run off the
     * main thread.
     */
    public void registerToken() {
        PushToken token = datastore.getToken();
        if (token == null || token.getToken() == null || !token.isChanged()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("push_token", token.getToken());
        body.addProperty("certificate_identifier", datastore.getCertificateIdentifier());
        try {
            LookoutRestResponse response = restClientFactory.getRestClient().dispatchRequest(
                    new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.JSON)
                            .path("/v1/push_token").body(body.toString().getBytes(StandardCharsets.UTF_8)).build());
            if (response.getHttpStatusCode() / 100 != 2) {
                LOGGER.warn("Push token registration answered {}", response.getHttpStatusCode());
            }
        } catch (LookoutRestException | RateLimitException e) {
            LOGGER.warn("Push token registration failed", e);
        }
    }
}
