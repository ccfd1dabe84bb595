package com.peltara.deviceconfig.model;

import android.content.Context;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;

/**
 * The application context that stores for configs of unknown keys are opened with.
 */
public final class DeviceConfigContext {
    public final Context context;

    public DeviceConfigContext() {
        this.context = Components.from(AndroidComponent.class).context();
    }
}
