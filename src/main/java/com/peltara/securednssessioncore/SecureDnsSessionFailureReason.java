package com.peltara.securednssessioncore;

public enum SecureDnsSessionFailureReason {
    BAD_REQUEST, UNAUTHORIZED_ERROR, UNKNOWN, NO_NETWORK, INVALID_SESSION_INFORMATION
}
