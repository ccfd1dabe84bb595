/*
 * Decides whether a MitmConfig is usable by checking its HTTP endpoints first, and its HTTPS
 * endpoints only when every HTTP endpoint passed. Each loop stops at the first failing endpoint
 * and logs one warning through reportInvalid. The method then logs the whole config as an error
 * and returns false. An empty list of either kind also fails. Apart from the logger, no state
 * survives between calls.
 */
package com.peltara.networksecurity.deviceconfig;

import androidx.annotation.NonNull;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MitmConfigValidator {
    public final Logger LOGGER = LoggerFactory.getLogger(MitmConfigValidator.class);

    /**
     * Check that there is at least one {@link HttpEndpoint} and each of them has:
     * <p>A url starting with http://.</p>
     * <p>A non-empty content hash.</p>
     * <p>A non-negative number of https links, or a non-empty list of expected urls
     * that are all non-empty.</p>
     * <p>
     * Check that there is at least one {@link HttpsEndpoint} and each of them has:
     * <p>A url starting with https://.</p>
     * <p>Non-empty TLS versions, Android TLS cipher suites and hashes.</p>
     */
    public final boolean isValid(@NonNull MitmConfig mitmConfig) {
        // valid becomes false when either half fails. validHttpConfig also decides whether the
        // HTTPS half runs at all.
        boolean valid = true;
        boolean validHttpConfig = true;

        final List<HttpEndpoint> httpEndpoints = mitmConfig.getHttpEndpoints();

        if (!httpEndpoints.isEmpty()) {
            for (HttpEndpoint endpoint : httpEndpoints) {
                // The constructors turn a null url into "", so this check catches a missing url as
                // well as an empty one.
                if (StringUtils.isEmpty(endpoint.getUrl())) {
                    reportInvalid("URL is empty");
                    validHttpConfig = false;
                    break;
                }

                if (!StringUtils.startsWith(endpoint.getUrl(), "http://")) {
                    reportInvalid("HTTPS url does not start with http://");
                    validHttpConfig = false;
                    break;
                }

                if (StringUtils.isEmpty(endpoint.getContentHash())) {
                    reportInvalid("Content hash is empty");
                    validHttpConfig = false;
                    break;
                }

                // The link rule passes if either numHttpsLinks >= 0 or expectedUrls is non-empty
                // with no empty entry. For example, -1 with ["a"] passes, while -1 with [] or with
                // ["a", ""] fails. 0 with [] passes.
                boolean validNumLinks = endpoint.getNumHttpsLinks() >= 0;
                boolean validExpectedUrls = false;
                if (!endpoint.getExpectedUrls().isEmpty()) {
                    validExpectedUrls = true;
                    for (String expectedUrl : endpoint.getExpectedUrls()) {
                        if (StringUtils.isEmpty(expectedUrl)) {
                            validExpectedUrls = false;
                            break;
                        }
                    }
                }

                if (!validNumLinks && !validExpectedUrls) {
                    reportInvalid("Http endpoint has neither valid num links nor valid expected urls");
                    validHttpConfig = false;
                    break;
                }
            }
        } else {
            reportInvalid("http endpoint list is empty");
            validHttpConfig = false;
        }

        // The HTTPS list is read only after the HTTP half passes, so a config that is bad on both
        // sides logs a single warning.
        if (validHttpConfig) {
            boolean validHttpsConfig = true;

            final List<HttpsEndpoint> httpsEndpoints = mitmConfig.getHttpsEndpoints();

            if (!httpsEndpoints.isEmpty()) {
                for (HttpsEndpoint endpoint : httpsEndpoints) {
                    if (StringUtils.isEmpty(endpoint.getUrl())) {
                        reportInvalid("URL is empty");
                        validHttpsConfig = false;
                        break;
                    }

                    if (!StringUtils.startsWith(endpoint.getUrl(), "https://")) {
                        reportInvalid("HTTPS url does not start with https://");
                        validHttpsConfig = false;
                        break;
                    }

                    // These three list checks run in order, so an endpoint missing several lists
                    // reports only the first missing one.
                    if (endpoint.getTlsVersions().isEmpty()) {
                        reportInvalid("TlsVersion is empty w/ HTTPS scheme");
                        validHttpsConfig = false;
                        break;
                    }

                    if (endpoint.getAndroidTlsCipherSuites().isEmpty()) {
                        reportInvalid("AndroidTlsCipherSuite is empty w/ HTTPS scheme");
                        validHttpsConfig = false;
                        break;
                    }

                    if (endpoint.getHashes().isEmpty()) {
                        reportInvalid("Hashes are empty w/ HTTPS scheme");
                        validHttpsConfig = false;
                        break;
                    }
                }
            } else {
                reportInvalid("http endpoint list is empty");
                validHttpsConfig = false;
            }

            if (!validHttpsConfig) {
                valid = false;
            }
        } else {
            valid = false;
        }

        // The error message relies on MitmConfig's toString for its detail.
        if (!valid) {
            LOGGER.error("Invalid MITM Config " + mitmConfig);
        }

        return valid;
    }

    /**
     * Only logs a warning; the caller tracks the boolean result.
     */
    public final void reportInvalid(String reason) {
        LOGGER.warn("Invalid endpoint, " + reason);
    }
}
