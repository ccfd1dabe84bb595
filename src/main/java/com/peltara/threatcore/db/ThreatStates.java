package com.peltara.threatcore.db;

/**
 * Codes of the state column of blacklisted_threats: 1 is an active threat, 3 a resolved one, and
 * 2 lies between them. Any other code is refused.
 */
public final class ThreatStates {
    private ThreatStates() {
    }

    public static int code(int state) {
        if (state < 1 || state > 3) {
            throw new IllegalArgumentException("Unknown threat state " + state);
        }
        return state;
    }
}
