package com.peltara.restclient.proxy;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses and extracts {@link DiscoveryProxyMap.ProxyCode} from a token.
 */
public class ProxyCodeExtractorImpl {

    // length of the proxy suffix at the end of a token.
    public static final int PROXY_SUFFIX_LENGTH = 2;
    // activation code length in the token.
    public static final int ACTIVATION_CODE_LENGTH = 7;
    // activation code, followed by the proxy suffix with or without a '-' separator.
    public static final String TOKEN_PATTERN = String.format(Locale.US, "(%s)(-%s|%s)",
                                                              String.format(Locale.US, "[A-Za-z]{%d}", ACTIVATION_CODE_LENGTH),
                                                              String.format(Locale.US, "[A-Za-z]{%d}", PROXY_SUFFIX_LENGTH),
                                                              String.format(Locale.US, "[A-Za-z]{%d}", PROXY_SUFFIX_LENGTH));
    public final Logger logger = LoggerFactory.getLogger(ProxyCodeExtractorImpl.class);


    /**
     * Extract the proxy code from a given value.
     *
     * @param token code used in the extraction.
     * @return The proxy code named by the token's suffix, CG if the token has no proxy suffix,
     * or UNKNOWN if the suffix names no proxy code.
     */
    public DiscoveryProxyMap.ProxyCode getProxyCodeFromToken(String token) {
        // Null, blank or non-matching tokens, including a plain 7-letter code such as "abcdefg",
        // yield CG.
        if (!isTokenWithProxySuffix(token)) {
            return DiscoveryProxyMap.ProxyCode.CG;
        }

        // The suffix is always the last two letters, with or without the dash: "abcdefg-eu"
        // (length 10) gives substring(8, 10) = "eu".
        String suffix = StringUtils
                .substring(token, token.length() - PROXY_SUFFIX_LENGTH, token.length());

        try {
            // Locale.US keeps the upper-casing independent of the device locale, so 'i' becomes
            // 'I' even in a Turkish locale. An unknown name makes valueOf throw, which maps to
            // UNKNOWN.
            return DiscoveryProxyMap.ProxyCode.valueOf(suffix.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return DiscoveryProxyMap.ProxyCode.UNKNOWN;
        }
    }

    /**
     * Check if the proxy code suffix is properly formatted.
     *
     * @param token the token string that contains proxy code suffix.
     * @return true if the proxy code is correct.
     */
    public boolean isTokenWithProxySuffix(String token) {
        // isNotBlank runs first so null never reaches Pattern.matches. The whole token must match:
        // exactly 9 or 10 characters, letters and an optional dash only.
        return StringUtils.isNotBlank(token) && Pattern.matches(TOKEN_PATTERN, token);
    }
}
