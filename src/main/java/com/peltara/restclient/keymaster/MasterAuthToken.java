package com.peltara.restclient.keymaster;

/**
 * The master token that enrollment gave the device.
 */
public class MasterAuthToken extends KeymasterAuthToken {
    private final String masterToken;

    public MasterAuthToken(String masterToken) {
        this.masterToken = masterToken;
    }

    @Override
    public boolean supportsAuthenticatedCalls() {
        return masterToken != null;
    }

    @Override
    protected String credential() {
        return masterToken;
    }
}
