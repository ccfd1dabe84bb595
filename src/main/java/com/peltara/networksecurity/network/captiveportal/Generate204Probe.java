package com.peltara.networksecurity.network.captiveportal;

import java.net.HttpURLConnection;

import com.peltara.networksecurity.probing.ConnectionResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Google's style of captive portal detection: the endpoint is expected to answer
 * with HTTP 204 and an empty body.
 */
public final class Generate204Probe extends AbstractCaptivePortalProbe {
    static final String URL = "http://connectivitycheck.android.com/generate_204";
    /** System property that points the probe elsewhere (a test endpoint); unset, URL stands. */
    public static final String URL_SETTING = "com.peltara.networksecurity.generate204_url";

    public Generate204Probe() {
        super(System.getProperty(URL_SETTING, URL));
    }

    @Override
    public final boolean isPortalResponse(final ConnectionResult result) {
        // isEmpty treats a null body like an empty one. Only a 204 with no content counts as the
        // expected answer; any other pair suggests interception.
        final boolean emptyBody = StringUtils.isEmpty(result.body);
        final boolean isHttp204 = HttpURLConnection.HTTP_NO_CONTENT == result.responseCode;

        return isHttp204 && emptyBody;
    }
}
