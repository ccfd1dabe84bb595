package com.peltara.appssecurity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.file.BasicScannableFile;

/**
 * Looks up installed applications and files as scannable resources.
 */
public class PackageUtils extends com.peltara.androidcommons.util.PackageUtils {
    private static PackageUtils instance;

    public PackageUtils(Context context) {
        super(context);
    }

    public static synchronized PackageUtils getInstance() {
        if (instance == null) {
            instance = new PackageUtils(Components.from(AndroidComponent.class).context());
        }
        return instance;
    }

    public ScannableApplication getAppReference(PackageInfo packageInfo) {
        return new ScannableApplication(packageInfo, context.getPackageManager());
    }

    @SuppressWarnings("deprecation")
    public ScannableApplication getAppReference(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return new ScannableApplication(packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES),
                packageManager);
    }

    /** The application or file that uri names; null when it is no longer there. */
    public IScannableResource getResourceByUri(String uri) {
        if (URIUtils.isAppURI(uri)) {
            try {
                return getAppReference(uri.substring("app://".length()));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        if (URIUtils.isFileURI(uri)) {
            return new BasicScannableFile(uri.substring("file://".length()));
        }
        return null;
    }
}
