package com.peltara.restclient.keymaster;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;

import java.util.Collections;

/**
 * The device's credential towards keymaster, which trades it for per-service tokens:
 * POST {keymaster}/token with {"service": name} and the credential in Auth-Token; the answer is
 * {"service": name, "token": value}.
 */
public abstract class KeymasterAuthToken {
    public static final String AUTH_TOKEN_HEADER = "Auth-Token";

    public abstract boolean supportsAuthenticatedCalls();

    protected abstract String credential();

    public LookoutRestRequest createDeviceTokenRequest(String keymasterUrl, String service) {
        JsonObject body = new JsonObject();
        body.addProperty("service", service);
        return new LookoutRestRequest.Builder("keymaster", HttpMethod.POST, ContentType.JSON)
                .baseUrl(keymasterUrl)
                .path("/token")
                .headers(Collections.singletonMap(AUTH_TOKEN_HEADER, credential()))
                .omitKeymasterAuthToken(true)
                .pathLoggingDisabled()
                .body(body.toString().getBytes(LookoutCharsets.UTF_8))
                .build();
    }

    public String parseResponse(LookoutRestResponse response, String service) throws LookoutRestException {
        try {
            JsonObject json = JsonParser.parseString(new String(response.getBody(), LookoutCharsets.UTF_8))
                    .getAsJsonObject();
            if (json.has("service") && !service.equals(json.get("service").getAsString())) {
                throw new LookoutRestException("Keymaster answered for another service");
            }
            return json.get("token").getAsString();
        } catch (RuntimeException e) {
            throw new LookoutRestException("Unable to parse keymaster token for " + service, e);
        }
    }
}
