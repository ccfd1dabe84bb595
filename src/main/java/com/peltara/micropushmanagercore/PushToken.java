package com.peltara.micropushmanagercore;

/**
 * The device's push token, and whether it changed since it was last registered.
 */
public final class PushToken {
    public final String token;
    public final boolean changed;

    public PushToken(String token, boolean changed) {
        this.token = token;
        this.changed = changed;
    }
}
