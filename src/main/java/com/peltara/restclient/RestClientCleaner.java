package com.peltara.restclient;

import android.content.Context;

/**
 * Removes what the REST client stored: the keymaster service tokens and the cached discovery
 * answer. The network settings (region) stay.
 */
public class RestClientCleaner {
    private final Context context;

    public RestClientCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        context.getSharedPreferences("km", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(DefaultLookoutRestClient.DISCOVERY_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
