package com.peltara.androidcommons.wrappers;

import android.net.Uri;
import android.provider.Settings;

public class SettingsWrapper {
    public Uri secureGetUriFor(String name) {
        return Settings.Secure.getUriFor(name);
    }

    public Uri globalGetUriFor(String name) {
        return Settings.Global.getUriFor(name);
    }
}
