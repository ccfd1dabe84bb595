package com.peltara.deviceconfig;

import com.peltara.acron.scheduler.TaskExecutor;

/**
 * Fetches the device config from the server and saves it per key. It is the executor of the
 * scheduled fetch task.
 */
public interface DeviceConfigUpdater extends TaskExecutor {
    boolean fetchConfigFromServer();
}
