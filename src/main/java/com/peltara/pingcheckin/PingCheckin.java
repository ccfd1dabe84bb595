package com.peltara.pingcheckin;

import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The ping check-in: tells the ping check-in service that the device is alive (POST
 * {ping_checkin}/v1/checkin with {"device_guid"}) and hands its answer, {"disassociated": bool},
 * to the callback. A request that fails hands on nothing.
 */
public class PingCheckin {
    public static final String SERVICE_NAME = "ping_checkin";
    private static final Logger LOG = LoggerFactory.getLogger(PingCheckin.class);

    private final LookoutRestClientFactory restClientFactory;
    private final PingCheckinResultCallback callback;

    public PingCheckin(LookoutRestClientFactory restClientFactory, PingCheckinResultCallback callback) {
        this.restClientFactory = restClientFactory;
        this.callback = callback;
    }

    /**
     * Checks the device in; not on the main thread.
     *
     * @return whether the service answered
     */
    public boolean checkIn(String deviceGuid) {
        try {
            byte[] body = new JSONObject().put("device_guid", deviceGuid).toString().getBytes(StandardCharsets.UTF_8);
            LookoutRestResponse response = restClientFactory.getRestClient().dispatchRequest(
                    new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.JSON)
                            .path("/v1/checkin").body(body).build());
            if (response.getHttpStatusCode() != 200) {
                LOG.warn("Ping check-in answered {}", response.getHttpStatusCode());
                return false;
            }
            JSONObject answer = new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
            callback.onCheckinResult(new CheckinResult(answer.optBoolean("disassociated")));
            return true;
        } catch (LookoutRestException | RateLimitException | JSONException e) {
            LOG.warn("Ping check-in failed", e);
            return false;
        }
    }
}
