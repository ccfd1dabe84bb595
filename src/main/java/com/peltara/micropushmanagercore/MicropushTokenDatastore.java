package com.peltara.micropushmanagercore;

/**
 * Where the push token and the message server's certificate identifier are kept.
 */
public interface MicropushTokenDatastore {

    String getCertificateIdentifier();

    PushToken getToken();

    void saveToken(String token);
}
