/*
 * Base for one enrollment call to the server. A subclass supplies the REST request, the enrollment
 * type and the response parser, and dispatchRequest uses them in that order against a
 * LookoutRestClient. Failures from request creation, transport and rate limiting come back as an
 * EnrollmentResult carrying an error type. The shared body parameters identify the device by the
 * given androidId and by hashed identifiers from AndroidDeviceInfoUtils.
 */
package com.peltara.enrollment.internal;

import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.JSONObjectFactory;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.enrollment.EnrollmentException;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EnrollmentRequest {

  public static final Logger logger = LoggerFactory.getLogger(EnrollmentRequest.class);

  public final String androidId;
  public final AndroidDeviceInfoUtils deviceInfo;
  public final NetworkChecker networkChecker;
  protected final JSONObjectFactory mJsonObjectFactory;

  public JSONObject getBaseJSONObject() {
    // Subclasses can start a request body from this; the parameter map is wrapped as unmodifiable
    // before the factory receives it.
    return mJsonObjectFactory.createJSONObject(Collections.unmodifiableMap(createAndroidIdParameters()));
  }

  public EnrollmentRequest(String androidId, AndroidDeviceInfoUtils deviceInfo) {
    // Looks up the application Context through Components when the request is constructed; the
    // network checker uses it to classify transport failures.
    this(androidId, deviceInfo, new JSONObjectFactory(),
        new NetworkChecker(Components.from(AndroidComponent.class).context()));
  }

  public EnrollmentRequest(String androidId, AndroidDeviceInfoUtils deviceInfo, 
      JSONObjectFactory objectFactory, NetworkChecker networkChecker) {
    this.androidId = androidId;
    this.deviceInfo = deviceInfo;
    this.mJsonObjectFactory = objectFactory;
    this.networkChecker = networkChecker;
  }

  public abstract EnrollmentConfig.EnrollmentType getEnrollmentType();

  public abstract EnrollmentResponseParser getEnrollmentResponseParser();

  public abstract LookoutRestRequest createLookoutRestRequest() throws EnrollmentException;

  /**
   * Passed to the client on each dispatch; subclasses override it to replace the default of 0.
   */
  public long getRequestTimeout() {
    return 0L;
  }

  public Map<String, Object> createAndroidIdParameters() {
    Map<String, Object> parameters = new HashMap<>();

    // A null, empty or whitespace-only androidId leaves out both equipment_id keys rather than
    // sending a blank ID.
    if (!StringUtils.isBlank(androidId)) {
      parameters.put("equipment_id_type", "android_id_sha256");
      parameters.put("equipment_id", androidId);
    }

    // Both sets must be non-null because isEmpty is called on them; an empty set adds nothing.
    Set<String> hashedEquipmentIds = deviceInfo.getHashedAllEquipmentIds();
    Set<String> hashedSerialNumbers = deviceInfo.getHashedSerialNumbers();

    JSONObject fallbackIds = new JSONObject();
    try {
      if (!hashedEquipmentIds.isEmpty()) {
        fallbackIds.putOpt("imei_sha2", new JSONArray(hashedEquipmentIds));
      }

      if (!hashedSerialNumbers.isEmpty()) {
        fallbackIds.putOpt("android_serial_number_sha2", new JSONArray(hashedSerialNumbers));
      }

      // fallback_equipment_ids is sent only when at least one list was added. For example, one
      // hashed serial number and no hashed equipment IDs give fallback_equipment_ids =
      // {android_serial_number_sha2: [that hash]}.
      if (fallbackIds.has("imei_sha2") || fallbackIds.has("android_serial_number_sha2")) {
        parameters.put("fallback_equipment_ids", fallbackIds);
      }
    } catch (JSONException e) {
      // Log the exception instead of failing the request.
      logger.error("JSONException while assembling fallback device identifiers", e);
    }

    return parameters;
  }

  /**
   * Checks if the HTTP status code is a 2xx status code.
   *
   * @param httpStatusCode The HTTP status code of the response.
   * @return if the status code is a 2xx status code.
   */
  public static boolean isSuccessCode(int httpStatusCode) {
    // Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, 302 / 100 = 3 fails
    // and 199 / 100 = 1 fails.
    return httpStatusCode / 100 == 2;
  }

  public EnrollmentResult dispatchRequest(LookoutRestClient client) {
    LookoutRestRequest request = null;
    LookoutRestResponse response = null;
    try {
      request = createLookoutRestRequest();
      response = client.dispatchRequest(request, getRequestTimeout());
      return getEnrollmentResponseParser().parse(getEnrollmentType(), response);

    } catch (EnrollmentException exception) {
      return EnrollmentResult.builder().errorType(exception.getErrorType()).build();

    } catch (LookoutRestException exception) {
      // A transport failure while the network is up is reported as a timeout, and with no network
      // it is reported as no connectivity.
      if (networkChecker.isNetworkAvailable()) {
        return EnrollmentResult.builder().errorType(EnrollmentResult.ErrorType.CONNECTION_TIMEOUT).build();
      } else {
        return EnrollmentResult.builder().errorType(EnrollmentResult.ErrorType.NO_CONNECTIVITY).build();
      }

    } catch (RateLimitException exception) {
      logger.warn("[Enrollment] dispatchRequest: rate limited.", exception);
      // The load-shed wait time is passed on as text in retryAfterValue, so the caller knows how
      // long to wait before retrying.
      return EnrollmentResult.builder()
          .retryAfterValue(
              String.valueOf(exception.getLoadShedPolicy().getWaitTime()))
          .errorType(EnrollmentResult.ErrorType.RATE_LIMITED).build();

    } finally {
      // Runs on every exit, including after a successful parse and when an unchecked exception
      // escapes. It logs the base URL and response whenever no response arrived or the status was
      // not 2xx.
      if (response == null || !isSuccessCode(response.getHttpStatusCode())) {
        logger.warn("[Enrollment] dispatchRequest: {}", request != null ? request.getBaseUrl() : null);
        logger.error("[Enrollment] dispatchResponse: {}", response);
      }
    }
  }
}
