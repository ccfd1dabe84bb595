package com.peltara.threatcore.db;

/**
 * Codes of the state column of blacklisted_threats, 1 to 3: 1 is an active threat and 3 a
 * resolved one. Any other code is refused.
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
