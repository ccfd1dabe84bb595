package com.peltara.safebrowsingcore;

import com.peltara.security.events.enums.UserAction;

/** What the user chose to do about a reported URL. */
public class UserActionEvent {
    private final UserAction action;
    private final String url;

    public UserActionEvent(UserAction action, String url) {
        this.action = action;
        this.url = url;
    }

    public UserAction getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
