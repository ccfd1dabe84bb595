package com.peltara.securednssessioncore;

/** Body of the session creation request; the service echoes these fields in the session. */
public class SessionInfoRequest {
    final String deviceId;
    final String userAgent;

    public SessionInfoRequest(String deviceId, String userAgent) {
        this.deviceId = deviceId;
        this.userAgent = userAgent;
    }
}
