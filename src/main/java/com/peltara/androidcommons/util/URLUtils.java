package com.peltara.androidcommons.util;

/** URL string helpers. */
public final class URLUtils {
    private URLUtils() {
    }

    /** The URL without its "scheme://" prefix, e.g. "https://a.com/x" gives "a.com/x". */
    public static String removeScheme(String url) {
        int index = url == null ? -1 : url.indexOf("://");
        return index < 0 ? url : url.substring(index + 3);
    }
}
