package com.peltara.appssecurity.android.scan;

import com.peltara.android.apk.file.ApkException;
import com.peltara.appssecurity.android.scan.file.AndroidApkFile;
import com.peltara.scan.IScannableResource;

import java.io.IOException;

/**
 * A scannable resource backed by an APK: an installed application or one of its splits.
 */
public interface ApkScannableResource extends IScannableResource {
    String getName();

    byte[][] getSignatureHashes();

    boolean hasAccessibleFile();

    AndroidApkFile openApkFile() throws ApkException, IOException;

    void close();
}
