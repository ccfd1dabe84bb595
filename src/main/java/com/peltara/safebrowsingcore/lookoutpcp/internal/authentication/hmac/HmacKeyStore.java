/*
 * Bundles an encrypted preferences wrapper and a Gson instance that HmacKeyManager uses to persist
 * the HMAC key as JSON. The store itself defines no read or write methods.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac;

import android.content.Context;

import com.google.gson.Gson;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.commonclient.utils.SecureSharedPreferences;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Class to store the HMAC key
 */
public final class HmacKeyStore {

    public final Logger logger = LoggerFactory.getLogger(HmacKeyStore.class);

    /** Shared preferences for persisting saved HMAC key (encrypted) */
    public final SecureSharedPreferences preferences;

    /** Json serializer/deserializer. */
    public final Gson gson;

    public HmacKeyStore() {
        // Opens the app-private "SafeBrowsing" preferences file from the registered Android
        // context and wraps it in SecureSharedPreferences before use.
        this(new SecureSharedPreferences(Components.from(AndroidComponent.class)
                .context()
                .getSharedPreferences("SafeBrowsing", Context.MODE_PRIVATE),
                new ObfuscationUtils()), new Gson());
    }

    public HmacKeyStore(final SecureSharedPreferences preferences, final Gson gson) {
        this.preferences = preferences;
        this.gson = gson;
    }

}
