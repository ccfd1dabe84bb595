/*
 * Parses the "active_mitm" JSON into a MitmConfig and joins it with the rogue Wi-Fi settings each
 * time a MitmConfig is requested. Each nested wrapper is a Jackson creator that turns one kind of
 * JSON endpoint into a networksecurity endpoint in its constructor. MitmConfigWrapper collects
 * these into lists, where v2 HTTP/TLS endpoints take precedence over the v1 "endpoints" list, and
 * builds a MitmConfig whose rogue Wi-Fi slot is null. getMitmConfig then rebuilds that MitmConfig
 * with the current RogueWifiLesConfig value. The rogue Wi-Fi data therefore always comes from its
 * own store and cache entry rather than from this JSON.
 */
package com.peltara.deviceconfig.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;
import com.peltara.networksecurity.deviceconfig.HttpEndpoint;
import com.peltara.networksecurity.deviceconfig.HttpsEndpoint;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmEndpoint;
import com.peltara.networksecurity.deviceconfig.TargetedHttpsEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

public class MitmDeviceConfig extends BaseDeviceConfig<MitmDeviceConfig.MitmConfigWrapper> {

    public static final String KEY = "active_mitm";

    /**
     * The default has MITM disabled, null detection actions and empty endpoint and certificate
     * lists, because the creator replaces null lists with empty ones.
     */
    public static final MitmConfigWrapper defaultWrapper = new MitmConfigWrapper(false, null, null, null, null, null, null);

    /**
     * The source of the rogue Wi-Fi part of every MitmConfig this object returns.
     */
    public final RogueWifiLesConfig rogueWifiConfig;

    public MitmDeviceConfig() {
        // Both convenience constructors build their stores from a context and end in the
        // store-taking constructor.
        this(Components.from(AndroidComponent.class).context(), new RogueWifiLesConfig());
    }

    public MitmDeviceConfig(Context context, RogueWifiLesConfig rogueWifiConfig) {
        this(new DeviceConfigDataStore<MitmConfigWrapper>(KEY, MitmConfigWrapper.class, context),
                rogueWifiConfig);
    }

    public MitmDeviceConfig(DeviceConfigDataStore<MitmConfigWrapper> dataStore, RogueWifiLesConfig rogueWifiConfig) {
        super(dataStore, KEY, defaultWrapper);
        this.rogueWifiConfig = rogueWifiConfig;
    }

    /**
     * Rebuilds the result on each call, so changes to the rogue Wi-Fi config show up without
     * re-reading the MITM config.
     */
    public MitmConfig getMitmConfig() {
        return getConfig().getMitmConfig(rogueWifiConfig);
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MitmConfigWrapper {
        /**
         * Holds every MITM field parsed from JSON, with a null rogue Wi-Fi configuration.
         */
        public final MitmConfig mMitmConfig;

        @JsonCreator
        public MitmConfigWrapper(
                @JsonProperty("enabled") boolean enabled,
                @JsonProperty("endpoints") List<MitmEndpointWrapperV1> endpointsWrapperV1,
                @JsonProperty("http_endpoints") List<HttpEndpointWrapper> httpEndpointsWrapper,
                @JsonProperty("tls_endpoints") List<HttpsEndpointWrapper> httpsEndpointsWrapper,
                @JsonProperty("targeted_tls_endpoints") List<TargetedHttpsEndpointWrapper> targetedHttpsEndpointsWrapper,
                @JsonProperty("detection_actions") List<Integer> detectionActions,
                @JsonProperty("whitelist_certificates") List<WhitelistCertificate> whitelistCertificateWrappers) {
            // These lists start empty, so an absent or null JSON array yields an empty list, never
            // null.
            List<HttpEndpoint> httpEndpoints = new ArrayList<>();
            List<HttpsEndpoint> httpsEndpoints = new ArrayList<>();
            List<TargetedHttpsEndpoint> targetedHttpsEndpoints = new ArrayList<>();

            if (httpEndpointsWrapper != null) {
                for (HttpEndpointWrapper httpEndpointWrapper : httpEndpointsWrapper) {
                    httpEndpoints.add(httpEndpointWrapper.getHttpEndpoint());
                }
            }
            if (httpsEndpointsWrapper != null) {
                for (HttpsEndpointWrapper httpsEndpointWrapper : httpsEndpointsWrapper) {
                    httpsEndpoints.add(httpsEndpointWrapper.getHttpsEndpoint());
                }
            }
            if (targetedHttpsEndpointsWrapper != null) {
                for (TargetedHttpsEndpointWrapper targetedHttpsEndpointWrapper : targetedHttpsEndpointsWrapper) {
                    targetedHttpsEndpoints.add(targetedHttpsEndpointWrapper.getHttpsEndpoint());
                }
            }

            // The MITM v1 endpoints field is only parsed if no MITM v2 endpoints are present.
            boolean mitmV2EndpointsPresent = !httpEndpoints.isEmpty() || !httpsEndpoints.isEmpty();
            // For example, one http_endpoints entry and two v1 entries yield just that one HTTP
            // endpoint, and the v1 entries are dropped.
            if (!mitmV2EndpointsPresent && endpointsWrapperV1 != null) {
                for (MitmEndpointWrapperV1 endpointWrapperV1 : endpointsWrapperV1) {
                    MitmEndpoint mitmEndpoint = endpointWrapperV1.getMitmEndpoint();
                    // A v1 endpoint is added to the list that matches its runtime type, and one of
                    // neither type is skipped.
                    if (mitmEndpoint instanceof HttpEndpoint) {
                        httpEndpoints.add((HttpEndpoint) mitmEndpoint);
                    } else if (mitmEndpoint instanceof HttpsEndpoint) {
                        httpsEndpoints.add((HttpsEndpoint) mitmEndpoint);
                    }
                }
            }

            // Convert immutable WhitelistCertificate objects to String objects.
            List<String> whitelistCertificates = new ArrayList<>();
            // Each entry keeps only its SPKI hash string.
            if (whitelistCertificateWrappers != null) {
                for (WhitelistCertificate certificateWrapper : whitelistCertificateWrappers) {
                    whitelistCertificates.add(certificateWrapper.getSpkiHash());
                }
            }

            // detectionActions is passed exactly as parsed and may be null; the rogue Wi-Fi
            // argument is null here and is filled in by getMitmConfig.
            mMitmConfig = new MitmConfig(enabled, httpEndpoints, httpsEndpoints, targetedHttpsEndpoints,
                    null, detectionActions, whitelistCertificates);
        }

        /**
         * Copies every parsed field into a new MitmConfig and substitutes only the rogue Wi-Fi
         * configuration taken from the given config.
         */
        public MitmConfig getMitmConfig(RogueWifiLesConfig rogueWifiLesConfig) {
            return new MitmConfig(mMitmConfig.isEnabled(),
                    mMitmConfig.getHttpEndpoints(),
                    mMitmConfig.getHttpsEndpoints(),
                    mMitmConfig.getTargetedHttpsEndpoints(),
                    rogueWifiLesConfig.getRogueWifiConfiguration(),
                    mMitmConfig.getDetectionActions(),
                    mMitmConfig.getWhitelistCertificateSpkiHashes());
        }

        @Override
        public String toString() {
            return "MitmConfigWrapper{" +
                    "mMitmConfig=" + mMitmConfig +
                    '}';
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MitmEndpointWrapperV1 {
        public final MitmEndpoint mMitmEndpoint;

        @JsonCreator
        public MitmEndpointWrapperV1(
                @JsonProperty("url") String url,
                @JsonProperty("hashes") List<String> hashes,
                @JsonProperty("scheme") String scheme,
                @JsonProperty("tls_version") List<String> tlsVersion,
                @JsonProperty("https_links") Integer httpsLinks,
                @JsonProperty("tls_cipher_suite") TlsCipherSuite tlsCipherSuite,
                @JsonProperty("content_hash") String contentHash) {
            // An absent cipher suite object becomes an empty list, but an object with no
            // "android_cipher_suite" still passes null on.
            List<String> cipherSuites = tlsCipherSuite == null ?
                    Collections.<String>emptyList() : tlsCipherSuite.getAndroidCipherSuites();
            // Any scheme other than exactly "http", null included, produces an HTTPS endpoint.
            if ("http".equals(scheme)) {
                mMitmEndpoint = new HttpEndpoint("http://" + url, contentHash, httpsLinks, null);
            } else {
                // For HTTPS endpoints the v1 "hashes" field serves as the certificate hash list.
                mMitmEndpoint = new HttpsEndpoint("https://" + url, hashes, tlsVersion, cipherSuites);
            }
        }

        public MitmEndpoint getMitmEndpoint() {
            return mMitmEndpoint;
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HttpEndpointWrapper {
        public final HttpEndpoint mHttpEndpoint;

        @JsonCreator
        public HttpEndpointWrapper(
                @JsonProperty("url") String url,
                @JsonProperty("content_hash") String contentHash,
                @JsonProperty("https_link_urls") List<String> httpsLinkUrls) {
            // The v2 url is used as given, and the HTTPS link URL list replaces the v1 link count,
            // which is passed as null.
            mHttpEndpoint = new HttpEndpoint(url, contentHash, /*numHttpsLinks=*/null, httpsLinkUrls);
        }

        public HttpEndpoint getHttpEndpoint() {
            return mHttpEndpoint;
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HttpsEndpointWrapper {
        public final HttpsEndpoint mHttpsEndpoint;

        @JsonCreator
        public HttpsEndpointWrapper(
                @JsonProperty("url") String url,
                @JsonProperty("certificate_hashes") List<String> certificateHashes,
                @JsonProperty("tls_version") List<String> tlsVersion,
                @JsonProperty("tls_cipher_suite") TlsCipherSuite tlsCipherSuite) {
            // Handles cipher suites the same way as the v1 wrapper: only a missing object becomes
            // an empty list.
            List<String> cipherSuites = tlsCipherSuite == null ?
                    Collections.<String>emptyList() : tlsCipherSuite.getAndroidCipherSuites();
            // The url is used without adding a scheme, unlike the v1 path.
            mHttpsEndpoint = new HttpsEndpoint(url, certificateHashes, tlsVersion, cipherSuites);
        }

        public HttpsEndpoint getHttpsEndpoint() {
            return mHttpsEndpoint;
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TargetedHttpsEndpointWrapper {
        public final TargetedHttpsEndpoint mHttpsEndpoint;

        @JsonCreator
        public TargetedHttpsEndpointWrapper(
                @JsonProperty("url") String url,
                @JsonProperty("certificate_hashes") List<String> certificateHashes,
                @JsonProperty("tls_version") List<String> tlsVersion,
                @JsonProperty("tls_cipher_suite") TlsCipherSuite tlsCipherSuite) {
            // Parses the same fields as HttpsEndpointWrapper but builds a TargetedHttpsEndpoint,
            // which goes into its own list.
            List<String> cipherSuites = tlsCipherSuite == null ?
                    Collections.<String>emptyList() : tlsCipherSuite.getAndroidCipherSuites();
            mHttpsEndpoint = new TargetedHttpsEndpoint(url, certificateHashes, tlsVersion, cipherSuites);
        }

        public TargetedHttpsEndpoint getHttpsEndpoint() {
            return mHttpsEndpoint;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TlsCipherSuite {
        /**
         * Keeps the parsed list reference as given, which may be null.
         */
        public final List<String> mCipherSuites;

        @JsonCreator
        public TlsCipherSuite(@JsonProperty("android_cipher_suite") List<String> cipherSuites) {
            mCipherSuites = cipherSuites;
        }

        public List<String> getAndroidCipherSuites() {
            return mCipherSuites;
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WhitelistCertificate {
        public final String mSpkiHash;

        @JsonCreator
        public WhitelistCertificate(@JsonProperty("spki_hash") String spkiHash) {
            // The hash string is stored as given and may be null if the JSON field is absent.
            this.mSpkiHash = spkiHash;
        }

        public String getSpkiHash() {
            return this.mSpkiHash;
        }
    }
}
