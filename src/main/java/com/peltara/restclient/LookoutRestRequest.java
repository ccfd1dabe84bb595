/*
 * Turns a mutable Builder into a request description that a REST client can send. The constructor
 * copies the builder's settings. It fills in defaults for the body, retry policy and content type,
 * and either folds the parameters into the path as a URL-encoded query string or keeps them in a
 * map. After construction only the headers (putHeader) and the base URL (setBaseUrl) can change,
 * so those two fields use a ConcurrentHashMap and a volatile reference. equals and hashCode use
 * the same set of fields. toString masks binary bodies, the path when path logging is off, and the
 * Auth-Token header value.
 */
package com.peltara.restclient;

import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class LookoutRestRequest {
    private static final String AUTH_TOKEN = "Auth-Token";
    private static final Logger sLogger = LoggerFactory.getLogger(LookoutRestRequest.class);
    /**
     * Copied into every request's mVersion, and equals treats requests with different versions as
     * unequal.
     */
    private static final int CURRENT_LOOKOUT_REST_REQUEST_VERSION = 4;

    final static String NAME_VALUE_SEPARATOR = "=";
    final static char QUERY_PARAM_SEPARATOR = '&';
    /**
     * URLEncoder.encode takes a charset name rather than a Charset, so the name is looked up once
     * here.
     */
    final static String UTF_8_CHARSET = LookoutCharsets.UTF_8.name();

    /**
     * Stays empty when the builder chose urlParams, because those parameters end up in mPath
     * instead.
     */
    private final Map<String, String> mParams = new HashMap<String, String>();
    /**
     * Concurrent because putHeader can add entries after construction. ConcurrentHashMap rejects
     * null keys and values with NullPointerException, and that applies to builder headers copied
     * in by putAll too.
     */
    private final Map<String, String> mHeaders = new ConcurrentHashMap<String, String>();
    private final int mVersion;
    private final String mServiceName;
    private final HttpMethod mMethod;
    private final String mEventName;
    private final String mEventGuid;
    private final String mPath;
    private final byte[] mBody;
    private final RetryPolicy mRetryPolicy;
    private final boolean mShouldGzip;
    private final boolean mOmitKeymasterAuthToken;
    private final boolean mPathLoggingEnabled;
    private final boolean mShouldCache;

    private final com.peltara.restclient.ContentType mContentType;

    private String mAdminAccessToken;
    /**
     * Volatile so that a setBaseUrl on one thread is seen by readers on other threads.
     */
    private volatile String mBaseUrl;

    public LookoutRestRequest(Builder builder) {
        mVersion = CURRENT_LOOKOUT_REST_REQUEST_VERSION;
        mServiceName = builder.getServiceName();
        mMethod = builder.getHttpMethod();
        mBaseUrl = builder.getBaseUrl();
        mEventName = builder.getEventName();
        mEventGuid = builder.getEventGuid();
        mAdminAccessToken = builder.getAdminAccessToken();

        // Query-string case: it needs urlParams plus a non-empty map. For example, path
        // "/v1/items" with {"q": "a b"} becomes "/v1/items?q=a+b", and a null path becomes
        // "?q=a+b". An empty map with urlParams falls into the next branch and leaves the path
        // unchanged.
        if (builder.getParamsAsUrl() && builder.getParams() != null && !builder.getParams().isEmpty()) {
            String path = (builder.getPath() == null) ? "" : builder.getPath();
            mPath = path + '?' + generateUrlEncodedParams(builder.getParams());
        }
        else if (builder.getParams() != null) {
            mPath = builder.getPath();
            // The entries are copied, so later changes to the builder's map do not reach this
            // request.
            mParams.putAll(builder.getParams());
        }
        else {
            mPath = builder.getPath();
        }

        // A null body becomes an empty array, so getBody, toString and Arrays.equals never see
        // null. A non-null array is stored as given.
        mBody = builder.getBody() == null ? new byte[0] : builder.getBody();
        mRetryPolicy = builder.getRetryPolicy() == null ? new RetryPolicy() : builder.getRetryPolicy();
        mShouldGzip = builder.getShouldGzip();

        if (builder.getHeaders() != null) {
            // Content-Type must come from the builder's content type argument. A headers map that
            // contains that exact key makes construction fail with IllegalArgumentException before
            // any header is copied.
            if (builder.getHeaders().containsKey("Content-Type")) {
                throw new IllegalArgumentException("Can't set Content-Type via headers.  Use the builder argument instead.");
            } else {
                mHeaders.putAll(builder.getHeaders());
            }
        }

        // DeleteRequestBuilder and GetRequestBuilder pass null, so their requests get URL_ENCODED
        // here.
        mContentType = builder.getContentType() == null? com.peltara.restclient.ContentType.URL_ENCODED: builder.getContentType();
        mOmitKeymasterAuthToken = builder.getOmitKeymasterAuthToken();
        mPathLoggingEnabled = builder.getPathLoggingEnabled();
        mShouldCache = builder.getShouldCache();
    }

    public static int getCurrentLookoutRestRequestVersion() {
        return CURRENT_LOOKOUT_REST_REQUEST_VERSION;
    }

    /**
     * Joins the entries as name=value pairs with '&' in the map's iteration order, which a HashMap
     * does not fix. An entry with a null name is skipped, and a null value writes the bare name
     * with no '='. For example, {"q": "a&b", "flag": null} can give "q=a%26b&flag".
     */
    private static String generateUrlEncodedParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                String name = entry.getKey();
                String value = entry.getValue();

                if (name == null) {
                    continue;
                }
                name = URLEncoder.encode(name, UTF_8_CHARSET);
                if (value != null) {
                    value = URLEncoder.encode(value, UTF_8_CHARSET);
                }

                // The separator goes in only before a second or later written pair, so skipped or
                // failed entries leave no stray '&'.
                if (sb.length() > 0) {
                    sb.append(QUERY_PARAM_SEPARATOR);
                }

                sb.append(name);
                if (value != null) {
                    sb.append(NAME_VALUE_SEPARATOR);
                    sb.append(value);
                }
            } catch (UnsupportedEncodingException e) {
                // Both encodes run before anything is appended, so a failed entry is logged and
                // left out entirely.
                sLogger.error("Unable to encode " + entry);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LookoutRestRequest other = (LookoutRestRequest) obj;
        if (mVersion != other.mVersion) {
            return false;
        }
        if (mBaseUrl == null) {
            if (other.mBaseUrl != null)
                return false;
        } else if (!mBaseUrl.equals(other.mBaseUrl))
            return false;
        if (!Arrays.equals(mBody, other.mBody)) {
            return false;
        }
        if (mShouldGzip != other.mShouldGzip) {
            return false;
        }
        if (mContentType == null) {
            if (other.mContentType != null) {
                return false;
            }
        } else if (!mContentType.equals(other.mContentType)) {
            return false;
        }
        // mHeaders and mParams are final and set at construction, so in practice only the else
        // branches run.
        if (mHeaders == null) {
            if (other.mHeaders != null) {
                return false;
            }
        } else if (!mHeaders.equals(other.mHeaders)) {
            return false;
        }
        if (mMethod != other.mMethod) {
            return false;
        }
        if (mParams == null) {
            if (other.mParams != null) {
                return false;
            }
        } else if (!mParams.equals(other.mParams)) {
            return false;
        }
        if (mPath == null) {
            if (other.mPath != null) {
                return false;
            }
        } else if (!mPath.equals(other.mPath)) {
            return false;
        }
        if (mAdminAccessToken == null) {
            if (other.mAdminAccessToken != null) {
                return false;
            }
        } else if (!mAdminAccessToken.equals(other.mAdminAccessToken)) {
            return false;
        }
        if (mRetryPolicy == null) {
            if (other.mRetryPolicy != null) {
                return false;
            }
        } else if (!mRetryPolicy.equals(other.mRetryPolicy)) {
            return false;
        }
        if (mServiceName == null) {
            if (other.mServiceName != null) {
                return false;
            }
        } else if (!mServiceName.equals(other.mServiceName)) {
            return false;
        }
        if (mEventName == null) {
            if (other.mEventName != null) {
                return false;
            }
        } else if (!mEventName.equals(other.mEventName)) {
            return false;
        }
        if (mEventGuid == null) {
            if (other.mEventGuid != null) {
                return false;
            }
        } else if (!mEventGuid.equals(other.mEventGuid)) {
            return false;
        }
        return true;
    }

    public String getAdminAccessToken() {
        return mAdminAccessToken;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Returns the stored array itself, so writing to it changes this request's body, equals result
     * and hash.
     */
    public byte[] getBody() {
        return mBody;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getEventGuid() {
        return mEventGuid;
    }

    public String getEventName() {
        return mEventName;
    }

    /**
     * Returns a copy. To change this request's headers, use putHeader.
     */
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(mHeaders);
    }

    public HttpMethod getHttpMethod() {
        return mMethod;
    }

    public Map<String, String> getParams() {
        return new HashMap<String, String>(mParams);
    }

    public String getPath() {
        return mPath;
    }

    public boolean getPathLoggingEnabled() {
        return mPathLoggingEnabled;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * False for both a null and an empty base URL.
     */
    public boolean hasBaseUrl() {
        return !StringUtils.isEmpty(getBaseUrl());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = mVersion;
        result = prime * result + ((mServiceName == null) ? 0 : mServiceName.hashCode());
        result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
        result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
        result = prime * result + ((mHeaders == null) ? 0 : mHeaders.hashCode());
        result = prime * result + ((mContentType == null) ? 0 : mContentType.hashCode());
        result = prime * result + ((mBody == null) ? 0 : Arrays.hashCode(mBody));
        result = prime * result + ((mBaseUrl == null) ? 0 : mBaseUrl.hashCode());
        result = prime * result + ((mEventName == null) ? 0 : mEventName.hashCode());
        result = prime * result + ((mEventGuid == null) ? 0 : mEventGuid.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mAdminAccessToken == null) ? 0 : mAdminAccessToken.hashCode());
        result = prime * result + ((mRetryPolicy == null) ? 0 : mRetryPolicy.hashCode());
        result = prime * result + (mShouldGzip ? 1 : 0);
        return result;
    }

    public boolean omitKeymasterAuthToken() {
        return mOmitKeymasterAuthToken;
    }

    /**
     * Changes this request in place, and that change also affects equals and hashCode. A null key
     * or value throws NullPointerException from the concurrent map.
     */
    public void putHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public boolean shouldGzip() {
        return mShouldGzip;
    }

    @Override
    public String toString() {
        String body;

        // Binary content types print a marker instead of the bytes. Everything else is decoded as
        // UTF-8, including a null content type.
        if (mContentType != null && mContentType.isBinary()) {
            body = "** BINARY BODY OMITTED **";
        }
        else {
            body = new String(mBody, LookoutCharsets.UTF_8);
        }

        // don't log the path if path logging is disabled
        String path;
        if (mPathLoggingEnabled) {
            path = mPath;
        }
        else {
            path = "** PATH OMITTED **";
        }

        // don't log the auth token value
        Map<String, String> headers = new HashMap<String, String>(mHeaders);
        // Masks only the value of the header spelled exactly "Auth-Token", and only in the copy
        // that gets printed. The stored headers keep the real token.
        if (headers.containsKey(AUTH_TOKEN)) {
            headers.put(AUTH_TOKEN, "** AUTH TOKEN OMITTED **");
        }

        return "LookoutRestRequest [mServiceName=" + mServiceName + " mEventName=" + mEventName
                + " mEventGuid=" + mEventGuid + ", mMethod=" + mMethod + ", mParams=" + mParams
                + ", mHeaders=" + headers + ", mContentType=" + mContentType + ", mBody=" + body
                + ", mBaseUrl=" + mBaseUrl + ", mPath=" + path + ", mRetryPolicy=" + mRetryPolicy
                + ", mCompressionAlgorithm=" + mShouldCache + "]";
    }

    /**
     * Fluent builder. Service name, HTTP method and content type are fixed by the constructor, and
     * the other public fields are set through the chainable methods. Defaults are no gzip, path
     * logging on, caching on, and params not in the URL. build can be called more than once, and
     * each request copies the parameter and header maps but shares the body array.
     */
    public static class Builder {
        public final String serviceName;
        public final HttpMethod httpMethod;
        public final ContentType contentType;

        public byte[] body;
        public RetryPolicy retryPolicy;
        public Map<String, String> headers;
        public Map<String, String> params;
        public String path;
        public boolean shouldGzip = false;
        public boolean omitKeymasterAuthToken;
        public boolean paramsAsUrl;
        public boolean pathLoggingEnabled = true;
        public boolean shouldCache = true;
        public String eventName;
        public String eventGuid;
        public String baseUrl;
        public String adminAccessToken;

        public Builder(String serviceName, HttpMethod httpMethod, ContentType contentType) {
            this.serviceName = serviceName;
            this.httpMethod = httpMethod;
            this.contentType = contentType;
        }

        /**
         * Sets the admin access token for the request.
         * @param adminAccessToken The admin access token for the request.
         * @return this Builder
         */
        public Builder adminAccessToken(String adminAccessToken) {
            this.adminAccessToken = adminAccessToken;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * The request constructor does the validation, so a Content-Type entry in the headers only
         * fails here.
         */
        public LookoutRestRequest build() {
            return new LookoutRestRequest(this);
        }

        public Builder event(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder eventGuid(String eventGuid) {
            this.eventGuid = eventGuid;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder omitKeymasterAuthToken(boolean omitAuthToken) {
            this.omitKeymasterAuthToken = omitAuthToken;
            return this;
        }

        /**
         * params and urlParams write the same field and flip paramsAsUrl, so whichever is called
         * last decides where the parameters go.
         */
        public Builder params(Map<String, String> params) {
            this.params = params;
            paramsAsUrl = false;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * Disables logging of the request's path
         *
         * @return this Builder
         */
        public Builder pathLoggingDisabled() {
            this.pathLoggingEnabled = false;
            return this;
        }

        public Builder retryPolicy(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * Configures whether the request should be cached.
         */
        public Builder setShouldCache(boolean shouldCache) {
            this.shouldCache = shouldCache;
            return this;
        }

        public Builder tryGzip() {
            shouldGzip = true;
            return this;
        }

        /**
         * The map is URL-encoded into the path at build time, and only if it is non-null and
         * non-empty.
         */
        public Builder urlParams(Map<String, String> params) {
            this.params = params;
            paramsAsUrl = true;
            return this;
        }
        
        String getServiceName() {
            return serviceName;
        }
        
        HttpMethod getHttpMethod() {
            return httpMethod;
        }
        
        RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }
        
        boolean getShouldGzip() {
            return shouldGzip;
        }
        
        Map<String, String> getHeaders() {
            return headers;
        }
        
        ContentType getContentType() {
            return contentType;
        }
        
        boolean getOmitKeymasterAuthToken() {
            return omitKeymasterAuthToken;
        }
        
        boolean getPathLoggingEnabled() {
            return pathLoggingEnabled;
        }
        
        boolean getShouldCache() {
            return shouldCache;
        }
        
        String getEventName() {
            return eventName;
        }
        
        String getEventGuid() {
            return eventGuid;
        }
        
        String getBaseUrl() {
            return baseUrl;
        }
        
        String getAdminAccessToken() {
            return adminAccessToken;
        }
        
        boolean getParamsAsUrl() {
            return paramsAsUrl;
        }
        
        Map<String, String> getParams() {
            return params;
        }
        
        String getPath() {
            return path;
        }
        
        byte[] getBody() {
            return body;
        }
    }

    /**
     * The null content type is replaced with URL_ENCODED when the request is built.
     */
    public static class DeleteRequestBuilder extends Builder {

        public DeleteRequestBuilder(String serviceName) {
            super(serviceName, HttpMethod.DELETE, null);
        }
    }

    /**
     * The null content type is replaced with URL_ENCODED when the request is built.
     */
    public static class GetRequestBuilder extends Builder {

        public GetRequestBuilder(String serviceName) {
            super(serviceName, HttpMethod.GET, null);
        }
    }
}
