package com.peltara.androidcommons.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the links of an HTML text to https.
 */
public final class HtmlFormatterUtils {

    private static final Pattern HREF = Pattern.compile("href=\"(https?://)?([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private HtmlFormatterUtils() {
    }

    /**
     * Each href gets the https scheme: an http one is raised to https, one without a scheme gets it.
     * Other schemes (mailto:, ftp://) are left alone.
     */
    public static String ensureHttpsPrefix(String html) {
        Matcher matcher = HREF.matcher(html);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String target = matcher.group(2);
            String replacement = matcher.group(1) == null && target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")
                    ? matcher.group(0) : "href=\"https://" + target + "\"";
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
