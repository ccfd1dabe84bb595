package com.peltara.networksecurity.network.captiveportal;

import java.net.HttpURLConnection;
import java.util.Locale;

import com.peltara.networksecurity.probing.ConnectionResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Apple's implementation of a captive portal detection: the probe queries "http://captive.apple.com/"
 * and the HTML answer shall contain "Success" exactly twice (title and body).
 */
public final class AppleCaptivePortalProbe extends AbstractCaptivePortalProbe {
    private static final String URL = "http://captive.apple.com/";
    /** System property that points the probe elsewhere (a test endpoint); unset, URL stands. */
    public static final String URL_SETTING = "com.peltara.networksecurity.apple_captive_url";

    public AppleCaptivePortalProbe() {
        super(System.getProperty(URL_SETTING, URL));
    }

    @Override
    public final boolean isPortalResponse(final ConnectionResult result) {
        final String content = result.body;

        // Both sides are lowercased with a fixed locale, so case is ignored. The expected page
        // holds the word in its title and body, which gives exactly two matches; a third
        // occurrence makes this false.
        final String upContent = content.toLowerCase(Locale.US);
        final String upExpected = "Success".toLowerCase(Locale.US);
        final boolean stringFound = StringUtils.countMatches(upContent, upExpected) == 2;
        final boolean isHttp200 = HttpURLConnection.HTTP_OK == result.responseCode;

        // True means the endpoint's expected answer arrived intact. The caller reads that as no
        // portal.
        return isHttp200 && stringFound;
    }
}
