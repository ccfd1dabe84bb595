package com.peltara.safebrowsingcore.lookoutpcp.internal.networking;

import android.content.Context;
import android.content.res.AssetManager;

import com.peltara.micropush.CertificateUtils;
import com.peltara.micropush.android.AndroidCertificateUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslSocketFactoryMaker {

    public final Context context;
    public TrustManager[] trustManagers;

    public SslSocketFactoryMaker(Context context) {
        this.context = context;
    }

    public final SSLSocketFactory createSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        byte[] certificateBytes = getCertificateBytes();

        CertificateUtils certificateUtils = new CertificateUtils();
        X509Certificate rootCertificate = certificateUtils.getCertificateFromByteArray(certificateBytes);

        // Create a KeyStore
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Initialize the empty KeyStore
        trustStore.load(null, null);
        // Import the certificate into the KeyStore
        trustStore.setCertificateEntry("lookout-root-CA", rootCertificate);

        // Get the default Trust Manager
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Pass null since we'll depend on the default KeyStore
        tmf.init((KeyStore) null);
        // Get the first X509 trust manager, this block here is just to unpack the TrustManagerFactory -> TrustManager -> X509TrustManager
        TrustManager[] tms = tmf.getTrustManagers();
        X509TrustManager defaultTrustManager = null;
        for (TrustManager tm : tms) {
            // Use the first X509TrustManager found
            if (tm instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) tm;
                break;
            }
        }

        // Get a Trust Manager backed by the root CA KeyStore
        TrustManagerFactory tmf2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Pass the KeyStore holding the root CA
        tmf2.init(trustStore);
        // Get the first X509 trust manager, this block here is just to unpack the TrustManagerFactory -> TrustManager -> X509TrustManager
        TrustManager[] tms2 = tmf2.getTrustManagers();
        X509TrustManager rootTrustManager = null;
        for (TrustManager tm : tms2) {
            // Use the first X509TrustManager found
            if (tm instanceof X509TrustManager) {
                rootTrustManager = (X509TrustManager) tm;
                break;
            }
        }

        if(trustManagers == null)
        {
            trustManagers = new TrustManager[]{new CompositeTrustManager(defaultTrustManager, rootTrustManager)};
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");

        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    public byte[] getCertificateBytes() throws IOException{
        AssetManager assetManager = context.getAssets();

        AndroidCertificateUtils certUtils = new AndroidCertificateUtils();
        return certUtils.retrieveCertificateBytesFromAssetFile(assetManager,"lookout_root_ca_public_key.pem");
    }
}
