/*
 * Picks one HTTP endpoint and one HTTPS endpoint from a MitmConfig, each chosen uniformly with the
 * instance's SecureRandom. It returns them as a read-only two-element list with the HTTP endpoint
 * first. The second constructor lets a caller supply the random source, for example a seeded one.
 */
package com.peltara.networksecurity.deviceconfig;

import androidx.annotation.NonNull;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RandomEndpointSelector {
    public static final Logger LOGGER = LoggerFactory.getLogger(RandomEndpointSelector.class);

    public final SecureRandom mRandom;

    public RandomEndpointSelector() {
        this(new SecureRandom());
    }

    public RandomEndpointSelector(@NonNull SecureRandom random) {
        mRandom = random;
    }

    @NonNull
    public final List<MitmEndpoint> selectEndpoints(@NonNull MitmConfig mitmConfig) {
        final List<MitmEndpoint> selectedEndpoints = new ArrayList<>();

        final List<HttpEndpoint> httpEndpoints = mitmConfig.getHttpEndpoints();
        final List<HttpsEndpoint> httpsEndpoints = mitmConfig.getHttpsEndpoints();

        // nextInt(size) throws IllegalArgumentException when size is 0, so both lists must be
        // non-empty, which MitmConfigValidator requires. With 3 HTTP endpoints, nextInt(3) yields
        // index 0, 1 or 2.
        final HttpEndpoint selectedHttpEndpoint =
                httpEndpoints.get(mRandom.nextInt(httpEndpoints.size()));

        final HttpsEndpoint selectedHttpsEndpoint =
                httpsEndpoints.get(mRandom.nextInt(httpsEndpoints.size()));

        selectedEndpoints.add(selectedHttpEndpoint);
        selectedEndpoints.add(selectedHttpsEndpoint);

        return Collections.unmodifiableList(selectedEndpoints);
    }
}
