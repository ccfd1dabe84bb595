package com.peltara.androidcrypt;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps the value of an {@link AndroidCrypt} in shared preferences: the encrypted value under
 * encryptedValueKey, its encoded encrypted key under encryptedKeyKey (prefsName + "_key" when
 * none is given), and a plain value, Base64 encoded, under unencryptedValueKey.
 */
public class SharedPreferencesEncryptionAdapter implements DatastoreEncryptionAdapter {
    public final SharedPreferences prefs;
    public final String encryptedValueKey;
    public final String unencryptedValueKey;
    public final String encryptedKeyKey;
    public final KeyInfo keyInfo;

    public SharedPreferencesEncryptionAdapter(SharedPreferences prefs, String encryptedValueKey,
            String prefsName, String unencryptedValueKey, String encryptedKeyKey, KeyInfo keyInfo) {
        this.prefs = prefs;
        this.encryptedValueKey = encryptedValueKey;
        this.unencryptedValueKey = unencryptedValueKey;
        this.encryptedKeyKey = encryptedKeyKey != null ? encryptedKeyKey : prefsName + "_key";
        this.keyInfo = keyInfo;
    }

    @Override
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    @Override
    public KeyAndValue getKeyAndEncryptedValue() {
        String key = prefs.getString(encryptedKeyKey, null);
        String value = prefs.getString(encryptedValueKey, null);
        return key != null && value != null ? new KeyAndValue(key, value) : null;
    }

    @Override
    public void setKeyAndEncryptedValue(KeyAndValue keyAndValue) {
        SharedPreferences.Editor editor = prefs.edit();
        if (keyAndValue == null) {
            editor.remove(encryptedKeyKey).remove(encryptedValueKey);
        } else {
            editor.putString(encryptedKeyKey, keyAndValue.getEncodedEncryptedKey())
                    .putString(encryptedValueKey, keyAndValue.getEncryptedValue());
        }
        editor.apply();
    }

    @Override
    public byte[] getUnencryptedValue() throws CryptException {
        String value = prefs.getString(unencryptedValueKey, null);
        if (value == null) {
            return null;
        }
        try {
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CryptException(e);
        }
    }

    @Override
    public void setUnencryptedValue(byte[] value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(unencryptedValueKey);
        } else {
            editor.putString(unencryptedValueKey, Base64.encodeToString(value, Base64.NO_WRAP));
        }
        editor.apply();
    }

    @Override
    public String getEncryptedKey() {
        return prefs.getString(encryptedKeyKey, null);
    }
}
