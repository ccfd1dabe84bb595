package com.peltara.networksecurity.android;

import android.content.Context;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Before Lollipop the Play Services security provider is installed for up-to-date TLS.
 */
public final class SecurityProviderInstaller {
    public static final Logger LOGGER = LoggerFactory.getLogger(SecurityProviderInstaller.class);
    public final AndroidVersionUtils buildInfo;
    public final Context context;

    public SecurityProviderInstaller(AndroidVersionUtils buildInfo, Context context) {
        this.buildInfo = buildInfo;
        this.context = context;
    }
}
