package com.peltara.security.threatnet.kb;

/**
 * What the client does about an assessed resource.
 */
public enum ResponseKind {
    ALERT,
    IGNORE,
    IGNORED_SCAN,
    MONITOR,
    QUARANTINE,
    REMOVE,
    UPDATE,
    UNIGNORE,
    NO_ASSESSMENT,
    NO_ACTION;

    public String getName() {
        return name();
    }
}
