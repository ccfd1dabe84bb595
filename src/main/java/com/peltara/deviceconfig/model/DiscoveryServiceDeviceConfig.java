package com.peltara.deviceconfig.model;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

/**
 * The discovery service settings under "discovery"; by default an empty URL and cluster.
 */
public class DiscoveryServiceDeviceConfig extends BaseDeviceConfig<DiscoveryServiceConfigWrapper> {

    public static final String KEY = "discovery";

    public static final DiscoveryServiceConfigWrapper defaultWrapper = new DiscoveryServiceConfigWrapper("", "");

    public DiscoveryServiceDeviceConfig() {
        this(new DeviceConfigDataStore<DiscoveryServiceConfigWrapper>(KEY, DiscoveryServiceConfigWrapper.class,
                Components.from(AndroidComponent.class).context()));
    }

    public DiscoveryServiceDeviceConfig(DeviceConfigDataStore<DiscoveryServiceConfigWrapper> dataStore) {
        super(dataStore, KEY, defaultWrapper);
    }
}
