/*
 * Holds one HTTPS test endpoint with scheme "https" and lists of hashes, TLS versions and Android
 * TLS cipher suite names. Each list is wrapped read-only, or replaced by the shared empty list
 * when null. The lists are exposed through overrides of MitmEndpoint getters that otherwise return
 * empty lists. MitmConfigValidator rejects an endpoint with any empty list, so one null argument
 * here makes the whole config invalid.
 */
package com.peltara.networksecurity.deviceconfig;

import androidx.annotation.NonNull;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class HttpsEndpoint extends MitmEndpoint {
    @NonNull
    public final List<String> hashes;
    @NonNull
    public final List<String> tlsVersions;
    @NonNull
    public final List<String> androidTlsCipherSuites;

    public HttpsEndpoint(String url, List<String> hashes, List<String> tlsVersions,
                         List<String> androidTlsCipherSuites) {
        super(url, "https");

        // The lists are wrapped, not copied, so the caller must not change them afterwards if the
        // object is to stay immutable.
        this.hashes = getNonNullUnmodifiableStringList(hashes);
        this.tlsVersions = getNonNullUnmodifiableStringList(tlsVersions);
        this.androidTlsCipherSuites = getNonNullUnmodifiableStringList(androidTlsCipherSuites);
    }

    @Override
    public List<String> getAndroidTlsCipherSuites() {
        return androidTlsCipherSuites;
    }

    @Override
    public List<String> getHashes() {
        return hashes;
    }

    @Override
    public List<String> getTlsVersions() {
        return tlsVersions;
    }

    @Override
    public String toString() {
        return "HttpsEndpoint{" +
                "mUrl='" + getUrl() + '\'' +
                ", mHashes=" + hashes +
                ", mTlsVersions=" + tlsVersions +
                ", mAndroidTlsCipherSuites=" + androidTlsCipherSuites +
                ", mTlsEndpointType=" + getTlsEndpointType() +
                '}';
    }
}
