package com.peltara.vpncore.internal;

import com.peltara.net.UrlEvent;

/**
 * Answers the URL events of the tunnel while registered.
 */
public interface UrlEventReactor {
    void register();

    void unregister();

    boolean isUrlSafe(UrlEvent urlEvent);
}
