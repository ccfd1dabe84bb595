package com.peltara.safebrowsingcore.lookoutpcp;

import android.util.Base64;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.HashedDeviceGuidProvider;
import com.peltara.androidcommons.util.URLUtils;
import com.peltara.commonplatform.Components;
import com.peltara.pcp.UrlCategorizationRequest;
import com.peltara.pcp.UrlCategorizationResponse;
import com.peltara.restclient.LookoutRestException;
import com.peltara.safebrowsingcore.AuthException;
import com.peltara.safebrowsingcore.CategorizationResult;
import com.peltara.safebrowsingcore.SafeBrowsingApplicationNameProvider;
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent;
import com.peltara.safebrowsingcore.SafeBrowsingException;
import com.peltara.safebrowsingcore.SafeBrowsingMetrics;
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatsStore;
import com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.AuthenticationPlaceholder;
import com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.HmacSigner;
import com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac.HmacKeyException;
import com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac.HmacKeyManager;
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorModel;
import com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorStore;
import com.peltara.safebrowsingcore.lookoutpcp.internal.dns.DnsQueryBuilder;
import com.peltara.safebrowsingcore.lookoutpcp.internal.dns.TxtRecordParser;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.NetworkClient;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker.CircuitBreaker;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker.CircuitBreakerImpl;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import metrics.SafeBrowsingErrorType;

import org.apache.commons.lang3.StringUtils;

/**
 * Complete DNS/TLS request flow.
 * 1) PCP Request is built using request factory
 * 2) PCP Request is signed using request signer
 * 3) Signature is wrapped in an auth header
 * 4) Both elements are formatted into a single string with Base64 encoding
 * 5) Signed Request is placed into a Dns Query
 * 6) Send the Query over TLS to the service
 * 7) Response to DNS/TLS query is base64 encoded protobuf string
 * 8) Protobuf string is extracted from TXT record
 * 9) ProtoBuf is decoded & returned
 * 10) Check that the request is valid and valid response was returned
 */

public final class PcpRawUrlCategorizationClient {

    public static PcpRawUrlCategorizationClient instance;
    public final Logger logger = LoggerFactory.getLogger(PcpRawUrlCategorizationClient.class);

    public final NetworkClient networkClient;
    public final AuthenticationPlaceholder authenticationHelper;
    public final HmacSigner requestSigner;
    public final TxtRecordParser responseDecoder;
    public final DnsQueryBuilder requestFactory;
    public final HmacKeyManager hmacKeyStore;
    public final SafeBrowsingMetrics requestMetrics;
    public final CircuitBreaker circuitBreaker;
    public final SafeBrowsingErrorStore errorStore;
    public final AndroidDeviceInfoUtils deviceInfoUtils;
    public final SafeBrowsingApplicationNameProvider applicationNameProvider;
    public final HashedDeviceGuidProvider hashedDeviceGuidProvider;

    /**
     * Lazily creates the shared client on first call; the class lock keeps concurrent first
     * callers from building two instances.
     */
    public synchronized static PcpRawUrlCategorizationClient getInstance(){
        if(instance == null){
            instance = new PcpRawUrlCategorizationClient();
        }
        return instance;
    }

    public PcpRawUrlCategorizationClient() {
        this(Components.from(SafeBrowsingCoreComponent.class).pcpDnsOverTlsClient(),
                new AuthenticationPlaceholder(),
                Components.from(AndroidCommonsComponent.class).hashedDeviceGuidProvider(),
                Components.from(SafeBrowsingCoreComponent.class).safeBrowsingApplicationNameProvider(),
                new HmacSigner(),
                new TxtRecordParser(),
                new DnsQueryBuilder(),
                new HmacKeyManager(),
                SafeBrowsingStatsStore.getInstance(),
                new CircuitBreakerImpl(),
                SafeBrowsingErrorStore.getInstance(),
                Components.from(AndroidCommonsComponent.class).androidDeviceInfoUtils());
    }

    public PcpRawUrlCategorizationClient(NetworkClient dnsOverTlsClient,
                                  AuthenticationPlaceholder authenticationHelper,
                                  HashedDeviceGuidProvider hashedDeviceGuidProvider,
                                  SafeBrowsingApplicationNameProvider applicationNameProvider,
                                  HmacSigner requestSigner,
                                  TxtRecordParser responseDecoder,
                                  DnsQueryBuilder requestFactory,
                                  HmacKeyManager hmacKeyStore,
                                  SafeBrowsingStatsStore requestMetrics,
                                  CircuitBreakerImpl circuitBreaker,
                                  SafeBrowsingErrorStore errorStore,
                                  AndroidDeviceInfoUtils deviceInfoUtils) {
        this.applicationNameProvider = applicationNameProvider;
        this.hashedDeviceGuidProvider = hashedDeviceGuidProvider;
        this.networkClient = dnsOverTlsClient;
        this.authenticationHelper = authenticationHelper;
        this.requestSigner = requestSigner;
        this.responseDecoder = responseDecoder;
        this.requestFactory = requestFactory;
        this.requestMetrics = requestMetrics;
        this.hmacKeyStore = hmacKeyStore;
        this.circuitBreaker = circuitBreaker;
        this.errorStore = errorStore;
        this.deviceInfoUtils = deviceInfoUtils;

    }

    /**
     * Encapsulates PCP request/response in DNS/TLS protocol
     * @param rawUrl URL in raw String format
     * @return categorization result for the URL
     * @throws SafeBrowsingException when the request is not attempted or fails
     */
    public final synchronized CategorizationResult categorize(String rawUrl)
            throws SafeBrowsingException{

        long startTime = System.currentTimeMillis();

        //If the circuit breaker is trip then we need to make sure that we do not make
        //a request.
        if (circuitBreaker.isRequestAllowed() == false) {
            // This is thrown before the try block, so a blocked request does not trip the breaker
            // again, records no error and adds no duration metric.
            throw new SafeBrowsingException(
                    String.format("Request for categorization of %s is not attempted as the system is in backoff state.  " +
                            "It will be available for retrying at %s.  It is in backoff state because '%s'",
                            rawUrl, new Date(circuitBreaker.getRetryAtMillis()), circuitBreaker.getTripReason()));

        }

        //Make the request & then check the response
        UrlCategorizationResponse pcpResponse;
        // Every catch below rethrows, so the method returns this only after it has been set on the
        // success path.
        CategorizationResult categorizationResult = null;
        // Only a timeout clears this flag, so every other failure still reports its duration in
        // the finally block.
        boolean shouldNotifyResult = true;
        String compactDeviceInfoCountry = "";
        try {


            //Get URL components & build up our new object
            URI processedURI = new URI(rawUrl);
            String urlHostname = processedURI.getHost();
            String urlScheme = processedURI.getScheme();
            String urlPath = processedURI.getPath();
            // Missing URI parts become empty strings. For example, "example.com" with no scheme
            // parses with a null host and the path "example.com", so the domain is sent empty.
            if (urlHostname == null){
                urlHostname = "";
            }
            if (urlScheme == null) {
                urlScheme = "";
            } else if (urlScheme.equals("dns")) {
                //The dns scheme is sent as an empty scheme
                urlScheme = "";
            }
            if (urlPath == null){
                urlPath = "";
            }

            //Create the PCP Payload
            // The User Agent field is the application name
            hmacKeyStore.getKey();
            String compactHashedDeviceGuid = hashedDeviceGuidProvider.getTruncatedHashedDeviceGuid();
            applicationNameProvider.getApplicationName();
            UrlCategorizationRequest pcpRequest = new UrlCategorizationRequest.Builder()
                    .domain(urlHostname)
                    .device_guid_hash(compactHashedDeviceGuid)
                    .scheme(urlScheme)
                    .path(urlPath)
                    .user_agent(applicationNameProvider.getApplicationName())
                    .build();

            //Base64 version of the ProtoBuf goes into the DNS query
            String rawPbBase64 = Base64.encodeToString(pcpRequest.toByteArray(), Base64.NO_WRAP);


            //Sign the request & wrap it in our auth header

            String hmacSignature;
            try {
                hmacSignature = requestSigner.sign(pcpRequest);
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                recordError(SafeBrowsingErrorType.SB_ERROR_VENDOR, e.getMessage());
                throw new SafeBrowsingException("Cannot create signature", e);
            }
            // For a signature "abc", this gives "hs256 null:abc".
            String signedPayload = "hs256 null:" + hmacSignature;
            //Combine the auth'd payload & the PCP payload into a DNS query
            byte[] dnsQuery;
            try{
                dnsQuery = requestFactory.buildQuery(urlHostname, rawPbBase64, signedPayload);

            } catch (RuntimeException e) {
                throw new SafeBrowsingException("PcpByteRequestFactory exception!", e);
            }

            // sendRequest retries once after restarting the connection, so a failure reaching the
            // handlers below has happened twice.
            byte[] responseFromClient = sendRequest(dnsQuery);
            //Extract the PCP response
            pcpResponse = parseResponse(responseFromClient);
            //Check the response & process it
            checkResponseStatus(pcpResponse);


            //Get or use 'default' values if some elements are missing from the PCP response
            String urlNoScheme = URLUtils.removeScheme(rawUrl);
            // Absent optional fields fall back to the response's declared defaults instead of
            // passing nulls into the result.
            List<Long> categoriesArray = pcpResponse.categories == null ? UrlCategorizationResponse.DEFAULT_CATEGORIES : pcpResponse.categories;
            boolean cascadeValue = pcpResponse.cascade == null ? UrlCategorizationResponse.DEFAULT_CASCADE : pcpResponse.cascade;
            Double reputationValue = pcpResponse.reputation == null ? UrlCategorizationResponse.DEFAULT_REPUTATION : pcpResponse.reputation;

            //Create our client neutral response
            categorizationResult = new CategorizationResult(categoriesArray, urlNoScheme, cascadeValue, reputationValue);

            //We've been successful, make sure our circuit breaker knows it & allows additional
            //connections.
            circuitBreaker.reset();

        } catch (SocketTimeoutException e) {

            // An empty or null country is reported as "Unknown", giving for example "Request timed
            // out, country: Unknown".
            String country = deviceInfoUtils.getCountry();
            compactDeviceInfoCountry = "Request timed out, country: " + (StringUtils.isEmpty(country) ? "Unknown": country);

            //Increment metrics aumont & don't flag as a successful request
            requestMetrics.incrementTimeoutCount();
            // Timeouts go into the timeout count instead of the request-duration metric.
            shouldNotifyResult = false;

            //Trip the circuit breaker so that the back off grows
            String tripMsg = e.getMessage();
            circuitBreaker.trip(tripMsg);

            //Log, record error, throw
            logger.warn(compactDeviceInfoCountry, e);
            // The country is read again here for the stored error, separately from the logged
            // message.
            String errorCountry = deviceInfoUtils.getCountry();
            recordError(SafeBrowsingErrorType.SB_ERROR_DNS_OVER_TLS, "country: " + (StringUtils.isEmpty(errorCountry) ? "Unknown": errorCountry) + " " + e.getMessage());
            throw new SafeBrowsingException(String.format("Timeout when querying for %s", rawUrl), e);

        } catch (HmacKeyException e) {
            logger.error("HMAC key exception", e);

            //Trip the circuit breaker so that the back off grows
            String tripMsg = e.getMessage();
            circuitBreaker.trip(tripMsg);

           //Log, record error, throw
            recordError(SafeBrowsingErrorType.SB_ERROR_HMAC_KEY_RETREIVAL, e.getMessage());
            throw new SafeBrowsingException(String.format("HMAC key exception"), e);
        } catch (UnknownHostException e) {
            logger.warn("UnknownHost exception", e);

            //Trip the circuit breaker so that the back off grows
            String tripMsg = e.getMessage();
            circuitBreaker.trip(tripMsg);

            //Log, record error, throw
            recordError(SafeBrowsingErrorType.SB_ERROR_DNS_OVER_TLS, e.getMessage());
            throw new SafeBrowsingException(String.format("UnknownHost when querying for %s: %s", rawUrl, e.getMessage()), e);

        } catch (SocketException e) {
            logger.warn("SocketException exception", e);

            //Trip the circuit breaker so that the back off grows
            String tripMsg = e.getMessage();
            circuitBreaker.trip(tripMsg);

            //Log & record error, throw
            recordError(SafeBrowsingErrorType.SB_ERROR_DNS_OVER_TLS, e.getMessage());
            throw new SafeBrowsingException(String.format("Socket closed when querying for %s: %s", rawUrl,e.getMessage()), e);
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Unexpected error", e);

            //Trip the circuit breaker so that the back off grows
            String tripMsg = e.getMessage();
            circuitBreaker.trip(tripMsg);

            //Log & record error, throw
            recordError(SafeBrowsingErrorType.SB_ERROR_UNKNOWN, e.getMessage());
            throw new SafeBrowsingException(String.format("Unexpected error when querying for %s: %s", rawUrl, e.getMessage()), e);

        } finally {
            if (shouldNotifyResult){
                // Converts milliseconds to seconds, so 1500 ms is recorded as 1.5.
                float duration = System.currentTimeMillis() - startTime;
                float durationInSecs = duration / 1000.0f;
                requestMetrics.recordNetworkRequest(durationInSecs);

            }
        }
        return categorizationResult;

    }

    /**
     * Passes silently for SUCCESS, NOT_FOUND, a null status and any status not listed. It throws
     * for error statuses. AUTH_ERROR first discards the HMAC key so it is not reused.
     */
    public final void checkResponseStatus(UrlCategorizationResponse pcpResponse)
            throws AuthException, SafeBrowsingException {
        UrlCategorizationResponse.RequestStatus statusCode = pcpResponse.status_code;
        if (statusCode != null) {
            switch (statusCode) {
                case SUCCESS:
                case NOT_FOUND:
                    return;

                case UNEXPECTED_ERROR:
                case BAD_REQUEST:
                    throw new SafeBrowsingException("Unexpected status code received: " + pcpResponse.status_code +
                            ".  Message: " + pcpResponse.status_message);
                case AUTH_ERROR:
                    // Drop the cached and stored HMAC key
                    synchronized (hmacKeyStore) {
                        hmacKeyStore.cachedKey = null;
                        hmacKeyStore.preferencesStore.preferences.remove("hmackey");
                    }
                    throw new AuthException("status code received: " + statusCode + ".  Message: " + pcpResponse.status_message);
                default:
                    logger.warn("{} Unexpected status code: {}", "[SafeBrowsing.PcpRawUrlCategorizationClient]",statusCode);
                    return;
            }
        }
    }

    /**
     * Stores the error to the Error Table
     *
     * @param errorType type of SafeBrowsing Error
     * @param debugMessage message to be stored for debugging purpose
     */
    public final void recordError(SafeBrowsingErrorType errorType, String debugMessage) {
        // A null type is rejected before the network client or store is touched.
        if (errorType == null) {
            throw new NullPointerException("Null type");
        }
        String servingTierHostName = networkClient.getServingTierHostName();
        String servingTierIp = networkClient.getServingTierIp();
        SafeBrowsingErrorModel errorModel = new SafeBrowsingErrorModel(errorType, debugMessage,
                servingTierHostName, servingTierIp, 1, null);
        // When the error table is absent, the error is only logged and nothing is stored.
        synchronized (errorStore.lock) {
            if (errorStore.errorTable == null) {
                SafeBrowsingErrorStore.logger.error("{} No DB operation performed, SafeBrowsingErrorDetectionTable is null",
                        "[SafeBrowsingErrorStore]");
            } else {
                errorStore.errorTable.saveError(errorModel);
            }
        }
    }

    /**
     * Any failure on the first attempt stops and restarts the connection, then retries exactly
     * once. A failure on the retry propagates to the caller.
     */
    public final byte[] sendRequest(byte[] request) throws LookoutRestException, SafeBrowsingException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        //Send request to the service endpoint
        byte[] responseBytes;
        try {
            responseBytes = networkClient.executeQuery(request);
        } catch (Exception e) {
            networkClient.stopConnection();
            networkClient.startConnection();
            responseBytes = networkClient.executeQuery(request);
        }
        return responseBytes;
    }

    /**
     * A protobuf parse failure does not throw. It yields a synthetic UNEXPECTED_ERROR response,
     * which checkResponseStatus then rejects. Malformed Base64 is not caught here and propagates
     * from Base64.decode.
     */
    public final UrlCategorizationResponse parseResponse(byte[] responseFromClient) {
        // Parse the response content from the client.
        // The content of a successful response is the PCP PB String.
        //Extract the Base64 encoded PCP response from the TXT portion of the DNS response
        String rawBase64Response = responseDecoder.parseTxtRecord(responseFromClient);

        //Decode the Base64 string into a byte[] that can be turned into our protoBuf
        byte[] pcpResponse = Base64.decode(rawBase64Response, Base64.DEFAULT);

        Wire wire = new Wire();

        try {
            return wire.parseFrom(pcpResponse, UrlCategorizationResponse.class);
        } catch (IOException e) {
            recordError(SafeBrowsingErrorType.SB_ERROR_CONFIG_INVALID, e.getMessage());

            // The status must stay UNEXPECTED_ERROR so that checkResponseStatus turns this
            // placeholder into a failure instead of an uncategorized success.
            return new UrlCategorizationResponse(
                    UrlCategorizationResponse.RequestStatus.UNEXPECTED_ERROR,
                    UrlCategorizationResponse.DEFAULT_CATEGORIES,
                    UrlCategorizationResponse.DEFAULT_CASCADE,
                    "",
                    "Cannot Parse UrlCategorizationResponse " + e.getMessage(),
                    UrlCategorizationResponse.DEFAULT_REPUTATION,
                    UrlCategorizationResponse.DEFAULT_CASCADE_TYPE,
                    UrlCategorizationResponse.DEFAULT_DEVICE_RESPONSE,
                    null);
        }
    }
}
