package com.peltara.androidcommons.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Paths of the app's private data and extraction of APK assets into it.
 */
public class SystemUtils {
    private static final SystemUtils INSTANCE = new SystemUtils();

    public static SystemUtils getInstance() {
        return INSTANCE;
    }

    /** Whether the device runs Android 4.1 (API 16) or later. */
    public boolean isJellyBeanOrGreater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The app's private files directory, where the SDK keeps its data files. */
    public File dataPathDirectory(Context context) {
        return context.getFilesDir();
    }

    /**
     * Copies assets/{assetName} of the APK to the destination. An existing destination is kept
     * unless overwrite is set; returns whether the asset was written.
     */
    public boolean extractAssetToFile(File apk, String assetName, File destination, boolean overwrite)
            throws IOException {
        if (destination.exists() && !overwrite) {
            return false;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("assets/" + assetName);
            if (entry == null) {
                throw new IOException("No asset " + assetName + " in " + apk);
            }
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return true;
    }
}
