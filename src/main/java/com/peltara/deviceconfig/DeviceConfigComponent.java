package com.peltara.deviceconfig;

import com.peltara.deviceconfig.model.BaseDeviceConfig;

import java.util.Set;

/**
 * The device config parts that the component root hands out.
 */
public interface DeviceConfigComponent {
    Set<BaseDeviceConfig<?>> deviceConfigs();

    DeviceConfigUpdater deviceConfigUpdater();

    DeviceConfigUpdateSuccessCallback deviceConfigUpdateSuccessCallback();

    DeviceConfigStatusStore deviceConfigStatusStore();
}
