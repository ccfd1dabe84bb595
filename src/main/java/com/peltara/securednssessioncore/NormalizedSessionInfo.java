package com.peltara.securednssessioncore;

import java.util.Objects;

/** The parts of a secure DNS session that its users need. */
public class NormalizedSessionInfo {
    private final String secureDnsUrl;
    private final String safeBrowsingAddress;
    private final String sessionId;

    public NormalizedSessionInfo(String secureDnsUrl, String safeBrowsingAddress, String sessionId) {
        this.secureDnsUrl = secureDnsUrl;
        this.safeBrowsingAddress = safeBrowsingAddress;
        this.sessionId = sessionId;
    }

    public String getSecureDnsUrl() {
        return secureDnsUrl;
    }

    public String getSafeBrowsingAddress() {
        return safeBrowsingAddress;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NormalizedSessionInfo)) {
            return false;
        }
        NormalizedSessionInfo other = (NormalizedSessionInfo) o;
        return Objects.equals(secureDnsUrl, other.secureDnsUrl)
                && Objects.equals(safeBrowsingAddress, other.safeBrowsingAddress)
                && Objects.equals(sessionId, other.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(secureDnsUrl, safeBrowsingAddress, sessionId);
    }
}
