package com.peltara.deviceconfig.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.androidcrypt.AndroidCrypt;
import com.peltara.androidcrypt.CryptException;
import com.peltara.androidcrypt.KeyInfo;
import com.peltara.androidcrypt.SharedPreferencesEncryptionAdapter;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Keeps the JSON of one device config key encrypted by {@link AndroidCrypt}, in the shared
 * preferences file that every device config shares.
 */
public class DeviceConfigDataStore<T> {
    public static final Logger logger = LoggerFactory.getLogger(DeviceConfigDataStore.class);
    static final String PREFS_NAME = "device_config_data_store";

    public final ObjectMapper objectMapper = new ObjectMapper();
    public final String key;
    public final Class<T> type;
    public final AndroidCrypt crypt;

    public DeviceConfigDataStore(String key, Class<T> type, Context context) {
        this.key = key;
        this.type = type;
        SharedPreferences prefs = preferences(context);
        KeyInfo keyInfo = new KeyInfo("device_config", "device_config_ou", "device_config_cn");
        this.crypt = new AndroidCrypt(context, new SharedPreferencesEncryptionAdapter(
                prefs, key, PREFS_NAME, key + "_unencrypted", key + "_key", keyInfo));
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens the shared store before the per-key stores are made.
     */
    public static void initialize(Context context) {
        preferences(context);
    }

    /**
     * Deletes every stored device config.
     */
    public static void resetStore(Context context) {
        preferences(context).edit().clear().apply();
    }

    /**
     * @return the stored config, or null when none is stored or its JSON cannot be read
     */
    public T readConfig() throws CryptException {
        if (!crypt.hasValue()) {
            return null;
        }
        byte[] json = crypt.getDecryptedValue();
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            logger.error("Unable to read stored device config " + key, e);
            return null;
        }
    }

    public boolean writeConfig(String json) throws CryptException {
        crypt.encryptValue(json.getBytes(LookoutCharsets.UTF_8));
        return crypt.hasValue();
    }

    public void deleteConfig() {
        crypt.adapter.setKeyAndEncryptedValue(null);
        crypt.adapter.setUnencryptedValue(null);
    }
}
