package com.peltara.metronclient;

import com.squareup.wire.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Provider;

/**
 * The sender's config of each telemetry message type.
 */
public class MetronSenderConfigProvider {
    public final Map<Class<? extends Message>, Provider<MetronSenderConfig>> map = new ConcurrentHashMap<>();
}
