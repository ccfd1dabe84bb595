package com.peltara.identityprotectionhostedcore.userinformation;

/**
 * Configuration of the user information service: the discovery name it is reached under.
 */
public class UserInformationConfig {
    private final String serviceName;

    public UserInformationConfig(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
