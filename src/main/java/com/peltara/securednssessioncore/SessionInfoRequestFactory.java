package com.peltara.securednssessioncore;

import com.peltara.androidcommons.util.HashedDeviceGuidProvider;

/** Makes the session creation request for this device. */
public class SessionInfoRequestFactory {
    private final HashedDeviceGuidProvider hashedDeviceGuidProvider;

    public SessionInfoRequestFactory(HashedDeviceGuidProvider hashedDeviceGuidProvider) {
        this.hashedDeviceGuidProvider = hashedDeviceGuidProvider;
    }

    public SessionInfoRequest getSessionInfoRequest() {
        return new SessionInfoRequest(hashedDeviceGuidProvider.getTruncatedHashedDeviceGuid(),
                System.getProperty("http.agent"));
    }
}
