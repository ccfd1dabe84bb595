package com.peltara.appssecurity.security.warning;

import com.peltara.appssecurity.android.scan.ScannableApplication;

import java.io.Serializable;

/**
 * A warning about a malicious application, handed to WarningService.
 */
public class ApplicationWarning implements Serializable {
    public final String packageName;
    public final String uri;
    public final String privacyCapabilities;

    public ApplicationWarning(ScannableApplication application, String privacyCapabilities) {
        this.packageName = application.getPackageName();
        this.uri = application.getUri();
        this.privacyCapabilities = privacyCapabilities;
    }
}
