/*
 * Holds the three collaborators the device config fetch needs: the REST client factory, the thread
 * checker and the JSON mapper. The no-argument constructor builds them itself, getting the factory
 * from the component registry. The three-argument constructor takes them from the caller instead.
 * The shared static logger is also used by the updater.
 */
package com.peltara.deviceconfig.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltara.androidcommons.util.ThreadUtils;
import com.peltara.commonplatform.Components;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class DeviceConfigDependencies {

    /**
     * Public and static so that the updater's fetch path logs its network and parsing warnings
     * through this logger.
     */
    public static final Logger logger = LoggerFactory.getLogger(DeviceConfigDependencies.class);

    public final LookoutRestClientFactory restClientFactory;
    public final ThreadUtils threadUtils;
    public final ObjectMapper objectMapper;

    /**
     * @param restClientFactory rest client factory
     * @param threadUtils thread utils
     * @param objectMapper object mapper to serialize/deserialize json payloads to models
     */
    public DeviceConfigDependencies(LookoutRestClientFactory restClientFactory,
                                     ThreadUtils threadUtils, ObjectMapper objectMapper) {
        this.restClientFactory = restClientFactory;
        this.threadUtils = threadUtils;
        this.objectMapper = objectMapper;
    }

    public DeviceConfigDependencies(){
        // Builds fresh ThreadUtils and ObjectMapper instances each time; only the REST client
        // factory comes from the component registry.
        this(Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
            new ThreadUtils(),
            new ObjectMapper()
        );
    }
}
