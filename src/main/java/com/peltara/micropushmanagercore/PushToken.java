package com.peltara.micropushmanagercore;

/**
 * The device's push token and whether it changed since it was last saved.
 */
public class PushToken {
    private final String token;
    private final boolean changed;

    public PushToken(String token, boolean changed) {
        this.token = token;
        this.changed = changed;
    }

    public String getToken() {
        return token;
    }

    public boolean isChanged() {
        return changed;
    }
}
