/*
 * Keeps one process-wide holder of the current MITM config, both as raw JSON text and as its
 * parsed form, backed by an encrypted copy in a private SharedPreferences file. The parsed config,
 * the cached JSON string and the preferences entry are public fields that other classes read and
 * fill directly. storeConfig parses the incoming text first and then compares it with the last
 * known JSON, loading that from preferences when memory holds none, so a write happens only when
 * the text changes.
 */
package com.peltara.safewifi.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.json.JSONException;

public final class MitmConfigStore {
    public static MitmConfigStore instance;
    public VersionedMitmConfig config;
    public String configJson;
    public final ObfuscationUtils encryptor;
    public final MitmConfigParser parser;
    public final SharedPreferences preferences;
    public final Logger logger = LoggerFactory.getLogger(MitmConfigStore.class);

    /**
     * Lazily created under the class lock, so concurrent callers share one instance; the Context
     * from the first call decides which preferences file is opened.
     */
    public static MitmConfigStore getInstance(Context context) {
        synchronized (MitmConfigStore.class) {
            if (instance == null) {
                instance = new MitmConfigStore(context.getSharedPreferences("mitm_config_data", 0), new ObfuscationUtils(), new MitmConfigParser());
            }
            return instance;
        }
    }

    /**
     * Parses the given config JSON and persists it encrypted when it differs from the stored one.
     * Returns true if a new config was stored.
     */
    public final boolean storeConfig(String str) {
        try {
            // Parsing comes first, so malformed JSON throws before anything is compared or saved
            // and the method returns false; a successful parse replaces the in-memory config even
            // when the text is unchanged.
            this.config = this.parser.parse(str);
            String string = this.configJson;
            // On the first call after start-up, the previously stored JSON is decrypted from
            // preferences so an identical download is not treated as new.
            if (string == null) {
                String encrypted = this.preferences.getString("mitm_config_latest", null);
                if (encrypted != null) {
                    try {
                        string = this.encryptor.decryptValue(encrypted);
                        this.configJson = string;
                    } catch (LookoutException e2) {
                        this.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e2);
                        string = null;
                    }
                } else {
                    string = null;
                }
            }
            // Returns true once the in-memory JSON is replaced, even if encrypting or saving it
            // fails; a decryption failure above counts as "no stored config", so any valid input
            // is then saved.
            if (!str.equals(string)) {
                this.configJson = str;
                try {
                    this.preferences.edit().putString("mitm_config_latest", this.encryptor.encryptValue(str)).apply();
                } catch (Exception e2) {
                    this.logger.error("[safe-wifi] Error encrypting mitm config. Did not store config.", e2);
                }
                Logger logger = this.logger;
                logger.getClass();
                return true;
            }
        } catch (JSONException e10) {
            this.logger.error("[safe-wifi] Error saving MITM config JSON", e10);
        }
        return false;
    }

    public MitmConfigStore(SharedPreferences sharedPreferences, ObfuscationUtils obfuscationUtils, MitmConfigParser mitmConfigParser) {
        this.preferences = sharedPreferences;
        this.encryptor = obfuscationUtils;
        this.parser = mitmConfigParser;
        this.config = null;
    }
}
