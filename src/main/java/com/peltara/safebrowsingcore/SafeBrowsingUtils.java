package com.peltara.safebrowsingcore;

import com.peltara.androidcommons.util.URLUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** URL helpers of safe browsing: parsing, host, normal form and cache key. */
public class SafeBrowsingUtils {
    public static final Logger logger = LoggerFactory.getLogger(SafeBrowsingUtils.class);

    /** Whether categorisation looks at the path alone, without scheme and host. */
    public boolean pathOnly = false;

    /** The URL parsed, "http://" assumed when it has no scheme; null when it does not parse. */
    public URI parseUri(String url) {
        try {
            return new URI(url.contains("://") ? url : "http://" + url);
        } catch (URISyntaxException e) {
            logger.warn("{} Bad Uri syntax: {}", "[SafeBrowsingUtils]", url);
            return null;
        }
    }

    public String getHost(String url) {
        URI uri = url == null ? null : parseUri(url);
        return uri == null || uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
    }

    /** The URL without scheme and trailing '/', in lower case. */
    public String normalize(String url) {
        String normalized = URLUtils.removeScheme(url.trim()).toLowerCase(Locale.ROOT);
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** The key a categorised URL is cached under: its URL without scheme. */
    public String toCacheKey(String url) {
        return URLUtils.removeScheme(url);
    }

    public void track(String url) {
        logger.debug("{} notifying url {}", "[SafeBrowsingUtils]", url);
    }
}
