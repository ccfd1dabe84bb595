/*
 * Base type for the endpoints in a MITM config. It keeps a non-null url and scheme and supplies
 * default getters returning empty lists, -1, "" or LOOKOUT. HttpEndpoint and HttpsEndpoint
 * override the getters for the fields they carry. Callers such as the validator can therefore read
 * any getter on any endpoint without null checks. The two helpers normalise constructor input for
 * this class and its subclasses.
 */
package com.peltara.networksecurity.deviceconfig;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class MitmEndpoint {
    public static final String WILD_CARD = "***";
    /**
     * Marks an absent int. The validator's >= 0 test treats it as unset.
     */
    public static final int DEFAULT_INT = -1;

    /**
     * This single immutable empty list is returned by every default list getter and by
     * getNonNullUnmodifiableStringList for a null argument.
     */
    public static final List<String> EMPTY_LIST = Collections.emptyList();

    @NonNull public final String url;
    @NonNull public final String scheme;

    public MitmEndpoint(String url, String scheme) {
        this.url = getNonNullString(url);
        this.scheme = getNonNullString(scheme);
    }

    @NonNull
    public TlsEndpointType getTlsEndpointType() {
        return TlsEndpointType.LOOKOUT;
    }

    @NonNull
    public List<String> getAndroidTlsCipherSuites() {
        return EMPTY_LIST;
    }

    @NonNull
    public List<String> getHashes() {
        return EMPTY_LIST;
    }

    @NonNull
    public List<String> getTlsVersions() {
        return EMPTY_LIST;
    }

    public int getNumHttpsLinks() {
        return DEFAULT_INT;
    }

    @NonNull
    public List<String> getExpectedUrls() {
        return EMPTY_LIST;
    }

    @NonNull
    public String getContentHash() {
        return "";
    }

    public String getNonNullString(String s) {
        return s != null ? s : "";
    }

    @NonNull
    public List<String> getNonNullUnmodifiableStringList(List<String> strings) {

        // A non-null list is wrapped, not copied, so the result reflects later changes made by
        // whoever holds the original.
        return strings != null ? Collections.unmodifiableList(strings) : EMPTY_LIST;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getScheme() {
        return scheme;
    }
}
