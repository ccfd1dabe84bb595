/*
 * Keeps per-service cached tokens in a map that is stored as a single encrypted JSON value. load
 * fills the map once from the decrypted value, and persist encrypts the whole map back. Callers
 * lock on the store and call load before they read or write tokens, as the token provider does.
 */
package com.peltara.restclient.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.androidcrypt.AndroidCrypt;
import com.peltara.androidcrypt.CryptException;
import com.peltara.androidcrypt.KeyInfo;
import com.peltara.androidcrypt.SharedPreferencesEncryptionAdapter;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class EncryptedTokenStore {
    public final Logger logger = LoggerFactory.getLogger(EncryptedTokenStore.class);
    public final AndroidCrypt crypt;
    public final GsonHolder serializer;
    /**
     * Null until load runs. After that it is never null, even when decryption or parsing failed.
     */
    public HashMap<String, KeymasterTokenProvider.CachedToken> tokens;

    public EncryptedTokenStore(Context context) {
        this(new AndroidCrypt(context, createEncryptionAdapter(context)), new GsonHolder());
    }

    public EncryptedTokenStore(AndroidCrypt crypt,
            GsonHolder serializer) {
        this.crypt = crypt;
        this.serializer = serializer;
    }

    public static SharedPreferencesEncryptionAdapter createEncryptionAdapter(
            Context context) {
        String sharedPreferencesName = "km";
        String KEYMASTER_KEY_TOKEN = "rest_alias";
        String KEYMASTER_KEY_ORG = "rest_ou";
        String KEYMASTER_KEY_COMMON_NAME = "rest_cn";
        String LOOKOUT_CRYPT_ENCRYPTED_VALUE_IDENTIFIER = "encryptedKey";
        String LOOKOUT_CRYPT_UNENCRYPTED_VALUE_IDENTIFIER = "km_unencrypted_value";
        // The adapter keeps its data in the "km" preferences file with mode 0, which is
        // Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, 0);
        KeyInfo keyInfo =
                new KeyInfo(KEYMASTER_KEY_TOKEN, KEYMASTER_KEY_ORG, KEYMASTER_KEY_COMMON_NAME);
        return new SharedPreferencesEncryptionAdapter(prefs, LOOKOUT_CRYPT_ENCRYPTED_VALUE_IDENTIFIER,
                sharedPreferencesName, LOOKOUT_CRYPT_UNENCRYPTED_VALUE_IDENTIFIER, null, keyInfo);
    }

    public void persist() {
        // The whole map is serialized on each call, so one call saves every service's token.
        // tokens must be loaded first; otherwise the JSON text null is encrypted in place of the
        // map.
        String json = serializer.gson.toJson(tokens, mapType);
        crypt.encryptValue(json.getBytes(LookoutCharsets.UTF_8));
    }

    public void load() {
        // Only the first call reads storage and later calls return at once, so a failed decrypt is
        // not retried for the life of this instance.
        if (tokens != null) {
            return;
        }
        tokens = new HashMap<>();
        if (!crypt.hasValue()) {
            return;
        }
        byte[] json;
        try {
            json = crypt.getDecryptedValue();
        } catch (CryptException e) {
            logger.warn("Failed to decrypt", e);
            // A decryption or parse failure leaves the map empty, so every service's token will be
            // fetched again.
            return;
        }
        if (json == null) {
            return;
        }
        try {
            Map<String, KeymasterTokenProvider.CachedToken> read =
                    serializer.gson.fromJson(new String(json, LookoutCharsets.UTF_8), mapType);
            tokens.putAll(read);
        } catch (JsonParseException e) {
            logger.warn("Failed to decode json", e);
        }
    }

    /**
     * The TypeToken keeps the generic key and value types that erasure would otherwise drop, so
     * Gson builds CachedToken values rather than plain maps.
     */
    public static final Type mapType =
            new TypeToken<Map<String, KeymasterTokenProvider.CachedToken>>() {
            }.getType();

    public static final class GsonHolder {
        public final Gson gson;

        GsonHolder() {
            this.gson = new Gson();
        }
    }
}
