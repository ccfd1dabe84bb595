package com.peltara.safebrowsingcore;

/** Why safe browsing is paused. */
public enum SafeBrowsingPausedReason {
    NONE, STRICT_MODE, CONFLICT, NO_PRIVATE_IP, INVALID_LINK_PROPERTIES, PROXY_CONFIGURED, UNKNOWN
}
