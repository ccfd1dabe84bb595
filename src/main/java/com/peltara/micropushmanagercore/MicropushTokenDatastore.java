package com.peltara.micropushmanagercore;

public interface MicropushTokenDatastore {
    /** The identifier of the message server certificate, or null. */
    String getCertificateIdentifier();

    PushToken getToken();
}
