package com.peltara.micropush.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/** Reads certificates shipped as assets. */
public class AndroidCertificateUtils {
    public byte[] retrieveCertificateBytesFromAssetFile(AssetManager assetManager, String fileName) throws IOException {
        try (InputStream in = assetManager.open(fileName)) {
            return in.readAllBytes();
        }
    }
}
