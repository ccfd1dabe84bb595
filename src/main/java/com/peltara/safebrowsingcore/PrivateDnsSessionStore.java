package com.peltara.safebrowsingcore;

import com.peltara.androidcommons.network.NetworkInfoProvider;

/** Records the private DNS modes seen since the last usage report. */
public interface PrivateDnsSessionStore {
    void addSession(NetworkInfoProvider.PrivateDnsMode privateDnsMode);

    void clearSessions();
}
