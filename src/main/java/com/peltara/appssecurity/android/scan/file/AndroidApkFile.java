package com.peltara.appssecurity.android.scan.file;

import com.peltara.android.apk.file.ApkFile;

import java.io.FileNotFoundException;

/**
 * An installed application's APK file.
 */
public class AndroidApkFile extends ApkFile {
    public AndroidApkFile(String path) throws FileNotFoundException {
        super(path);
    }
}
