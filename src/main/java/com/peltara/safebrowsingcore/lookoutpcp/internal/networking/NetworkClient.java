package com.peltara.safebrowsingcore.lookoutpcp.internal.networking;

import com.peltara.restclient.LookoutRestException;
import com.peltara.safebrowsingcore.SafeBrowsingException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/** A connection to the categorisation server that carries raw queries. */
public interface NetworkClient {
    byte[] executeQuery(byte[] query) throws SafeBrowsingException, IOException;

    void startConnection() throws LookoutRestException, SafeBrowsingException, IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException;

    void stopConnection();

    String getServingTierHostName();

    String getServingTierIp();
}
