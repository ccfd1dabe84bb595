package com.peltara.sdkcoresecurity.internal;

import com.peltara.androidcommons.BuildInfo;
import com.peltara.deviceconfig.model.MitmDeviceConfig;
import com.peltara.networksecurity.DefaultProbingStrategy;
import com.peltara.networksecurity.ProbingStrategy;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The enterprise path's MITM config: read from the device config ("active_mitm" with
 * "rogue_wifi"). DeviceConfigUpdateListener tells the registered listeners when a new device
 * config is saved. Unlike the consumer (SafeWifi) path, probing may report over the back channel.
 */
public class SdkMitmConfigProvider implements MitmConfigProvider {
    public static final Logger logger = LoggerFactory.getLogger(SdkMitmConfigProvider.class);

    public final Set<UpdateListener> updateListeners = new CopyOnWriteArraySet<>();
    public final MitmDeviceConfig mitmConfigSource;
    private final BuildInfo buildInfo;
    private final ProbingStrategy probingStrategy = new DefaultProbingStrategy();

    public SdkMitmConfigProvider(MitmDeviceConfig mitmConfigSource, BuildInfo buildInfo) {
        this.mitmConfigSource = mitmConfigSource;
        this.buildInfo = buildInfo;
    }

    @Override
    public MitmConfig readMitmConfig() {
        return mitmConfigSource.getMitmConfig();
    }

    @Override
    public void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    @Override
    public void removeAllUpdateListeners() {
        updateListeners.clear();
    }

    @Override
    public ProbingStrategy getProbingStrategy() {
        return probingStrategy;
    }

    @Override
    public boolean isBackChannelAllowed() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return buildInfo.isDebug();
    }
}
