/*
 * Holds an HTTP response's body bytes, status code and headers. The constructor copies the body
 * and headers and turns null into empty. Getters hand out further copies, although the public
 * final fields still expose the stored array and map directly. toString masks the
 * Content-Signature header and binary bodies for logging.
 */
package com.peltara.restclient;

import com.peltara.androidcommons.util.LookoutCharsets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LookoutRestResponse {
    public final byte[] body;
    /**
     * Declared as a raw HashMap, so toString must cast the values it reads back to String.
     */
    public final HashMap headers;
    public final int httpStatusCode;

    public LookoutRestResponse(byte[] body, int httpStatusCode, Map<String, String> headers) {
        // Cloned so the caller's array and this response do not share state.
        this.body = (body != null) ? body.clone() : new byte[0];
        this.httpStatusCode = httpStatusCode;
        this.headers  = (headers != null) ? new HashMap<String, String>(headers) : new HashMap<String, String>();
    }

    /**
     * If the content type is null or doesn't match a known binary content type,
     * the raw bytes are decoded as a UTF-8 string.
     */
    public static String getBodyStringIgnoreBinaryBodies(String contentType, byte[] rawBody) {
        String body = null;
        if (contentType != null) {
            for (ContentType knownContentType : ContentType.KNOWN_BINARY_CONTENT_TYPES) {
                if (contentType.startsWith(knownContentType.getContentType())
                        || contentType.startsWith("image/")) {
                    body = "** BINARY BODY OMITTED **";
                    break;
                }
            }
        }
        if (body == null) {
            if (rawBody == null) {
                body = "";
            }
            else {
                body = new String(rawBody, LookoutCharsets.UTF_8);
            }
        }
        return body;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LookoutRestResponse other = (LookoutRestResponse) obj;
        if (!Arrays.equals(body, other.body)) {
            return false;
        }
        if (!headers.equals(other.headers)) {
            return false;
        }
        if (httpStatusCode != other.httpStatusCode) {
            return false;
        }
        return true;
    }

    public byte[] getBody() {
        return body.clone();
    }

    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(body);
        result = prime * result + headers.hashCode();
        result = prime * result + httpStatusCode;
        return result;
    }

    @Override
    public String toString() {
        final HashMap<String, String> headersToDebugToString= new HashMap<String, String>(headers);
        if (headersToDebugToString.containsKey("Content-Signature")) {
            headersToDebugToString.put("Content-Signature", " ** Content-Signature removed **");
        }
        // The body's content type is read from the header spelled exactly "Content-Type". A
        // missing header gives null, so the body is decoded as UTF-8 text.
        String bodyString = getBodyStringIgnoreBinaryBodies((String) headers.get("Content-Type"), body);
        return "LookoutRestResponse [mBody=" + bodyString + ", mHttpStatusCode="
                + httpStatusCode + ", mHeaders=" + headersToDebugToString + "]";
    }
}
