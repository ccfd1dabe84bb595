package com.peltara.enrollment.internal;

import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.enrollment.EnrollmentException;
import com.peltara.restclient.LookoutRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the enrollment service's answer: the issued device GUID and tokens on success, the error
 * type otherwise (a refused token is an auth error).
 */
public class EnrollmentResponseParser {

    public EnrollmentResult parse(EnrollmentConfig.EnrollmentType type, LookoutRestResponse response)
            throws EnrollmentException {
        int status = response.getHttpStatusCode();
        if (status == 400 || status == 401 || status == 403) {
            throw new EnrollmentException(EnrollmentResult.ErrorType.AUTH_ERROR, "Enrollment refused: " + status);
        }
        if (!EnrollmentRequest.isSuccessCode(status) || response.getBody() == null) {
            throw new EnrollmentException(EnrollmentResult.ErrorType.SERVER_ERROR, "Enrollment failed: " + status);
        }
        try {
            JSONObject json = new JSONObject(new String(response.getBody(), LookoutCharsets.UTF_8));
            String deviceGuid = json.optString("device_guid", null);
            String keymasterToken = json.optString("keymaster_token", null);
            if (deviceGuid == null || keymasterToken == null) {
                throw new EnrollmentException(EnrollmentResult.ErrorType.SERVER_ERROR, "Enrollment answer incomplete");
            }
            return EnrollmentResult.builder()
                    .enrollmentType(type)
                    .deviceGuid(deviceGuid)
                    .keymasterToken(keymasterToken)
                    .tenantName(json.optString("tenant_name", null))
                    .tenantGuid(json.optString("tenant_guid", null))
                    .accessToken(json.optString("access_token", null))
                    .refreshToken(json.optString("refresh_token", null))
                    .dualEnrollmentCode(json.optString("dual_enrollment_code", null))
                    .build();
        } catch (JSONException e) {
            throw new EnrollmentException(EnrollmentResult.ErrorType.SERVER_ERROR, "Unreadable enrollment answer");
        }
    }
}
