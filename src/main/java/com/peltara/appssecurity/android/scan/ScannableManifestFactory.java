package com.peltara.appssecurity.android.scan;

import android.content.pm.PackageInfo;

import com.peltara.scan.ScannerException;

import java.util.List;

/**
 * Makes the manifest (app list) of a scan.
 */
public class ScannableManifestFactory {
    public ScannableManifest forPackageInfoList(List<PackageInfo> packageInfoList) throws ScannerException {
        return new ScannableManifest(packageInfoList);
    }
}
