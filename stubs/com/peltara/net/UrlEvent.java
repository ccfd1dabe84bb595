/*
 * Stand-in for the packet engine's URL event (outside code): a URL an app asked for, and the app.
 */
package com.peltara.net;

public final class UrlEvent {
    private final String url;
    private final String agent;

    public UrlEvent(String url, String agent) {
        this.url = url;
        this.agent = agent;
    }

    public String getUrl() {
        return url;
    }

    public String getAgent() {
        return agent;
    }

    @Override
    public String toString() {
        return url + " (" + agent + ")";
    }
}
