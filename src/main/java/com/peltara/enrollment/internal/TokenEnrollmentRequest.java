package com.peltara.enrollment.internal;

import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.RetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrolls the device with an enrollment token (the app's apiKey, or an enterprise activation
 * code) at the "enrollment" service, before any master token exists.
 */
public class TokenEnrollmentRequest extends EnrollmentRequest {

    public static final String SERVICE_NAME = "enrollment";

    public final EnrollmentConfig.EnrollmentType enrollmentType;
    public final String token;

    public TokenEnrollmentRequest(EnrollmentConfig.EnrollmentType enrollmentType, String token,
            AndroidDeviceInfoUtils deviceInfo) {
        super(deviceInfo.getHashedString(deviceInfo.getVendorId()), deviceInfo);
        this.enrollmentType = enrollmentType;
        this.token = token;
    }

    @Override
    public EnrollmentConfig.EnrollmentType getEnrollmentType() {
        return enrollmentType;
    }

    @Override
    public EnrollmentResponseParser getEnrollmentResponseParser() {
        return new EnrollmentResponseParser();
    }

    @Override
    public LookoutRestRequest createLookoutRestRequest() {
        JSONObject body = getBaseJSONObject();
        try {
            body.put("enrollment_token", token == null ? "" : token);
            body.put("enrollment_type", enrollmentType.name());
        } catch (JSONException e) {
            logger.error("Unable to build the enrollment request", e);
        }
        return new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.JSON)
                .body(body.toString().getBytes(LookoutCharsets.UTF_8))
                .omitKeymasterAuthToken(true)
                .setShouldCache(false)
                .retryPolicy(RetryPolicy.NO_RETRY)
                .build();
    }
}
