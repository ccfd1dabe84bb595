package com.peltara.restclient;

/** The name and version by which the SDK introduces itself to the services. */
public class UserAgentConfig {
    private final String name;
    private final String version;

    public UserAgentConfig(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
