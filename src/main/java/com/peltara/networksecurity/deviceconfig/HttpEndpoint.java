/*
 * Holds one plain-HTTP test endpoint with scheme "http", a content hash, a count of HTTPS links
 * and a list of expected URLs. The constructor normalises each input, so a null becomes "",
 * DEFAULT_INT or the shared empty list. The getters override MitmEndpoint's placeholder defaults,
 * so code holding a plain MitmEndpoint reference reads these values.
 */
package com.peltara.networksecurity.deviceconfig;

import androidx.annotation.NonNull;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class HttpEndpoint extends MitmEndpoint {
    public final String contentHash;
    public final int numHttpsLinks;
    @NonNull
    public final List<String> expectedUrls;

    public HttpEndpoint(String url, String contentHash, Integer numHttpsLinks, List<String> expectedUrls) {
        super(url, "http");

        this.contentHash = getNonNullString(contentHash);
        // A null count becomes -1. MitmConfigValidator rejects that unless expectedUrls is
        // non-empty with no empty entries.
        this.numHttpsLinks = numHttpsLinks != null? numHttpsLinks : DEFAULT_INT;
        // Collections.unmodifiableList wraps the caller's list without copying it, so later
        // changes to that list still show through.
        this.expectedUrls = getNonNullUnmodifiableStringList(expectedUrls);
    }

    @Override
    public String getContentHash() {
        return contentHash;
    }

    @Override
    public List<String> getExpectedUrls() {
        return expectedUrls;
    }

    @Override
    public int getNumHttpsLinks() {
        return numHttpsLinks;
    }

    @Override
    public String toString() {
        return "HttpEndpoint{" +
                "mUrl='" + getUrl() + '\'' +
                ", mNumHttpsLinks=" + numHttpsLinks +
                ", mExpectedUrls=" + expectedUrls +
                '}';
    }
}
