package com.peltara.androidcrypt.secureprefs;

import android.content.SharedPreferences;

import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Secure SharedPreferences class.
 * Stores values encrypted in {@link SharedPreferences} and decrypts them when they are read.
 */
public class SecureSharedPreferences {
    public static final Logger logger = LoggerFactory.getLogger(SecureSharedPreferences.class);

    /**
     * Appended to a plain key to form the storage key of its encrypted value, e.g. "pin" is stored
     * as "pin_encrypted".
     */
    public static final String ENCRYPTED_KEY_SUFFIX = "_encrypted";

    /**
     * Holds encrypted entries under suffixed keys, and may also hold plain entries under bare keys
     * until they are read or secured.
     */
    public final SharedPreferences preferences;
    public final ObfuscationUtils obfuscationUtils;

    // Cache decrypted values in memory to avoid multiple decryptions for the same value.
    public final HashMap<String, String> stringCache = new HashMap<>();
    /**
     * Plaintext sets by plain key, kept apart from stringCache; the string, int, long and boolean
     * getters never look here, and getStringSet never looks in stringCache.
     */
    public final HashMap<String, Set<String>> stringSetCache = new HashMap<>();

    /**
     * Allow to create secure shared preferences wrapper around existing preference storage
     * @param preferences {@link SharedPreferences} to wrap
     * @param obfuscationUtils {@link ObfuscationUtils} to be used for encoding/decoding
     */
    public SecureSharedPreferences(SharedPreferences preferences, ObfuscationUtils obfuscationUtils) {
        this.preferences = preferences;
        this.obfuscationUtils = obfuscationUtils;
    }

    /**
     * @param key value key to be secured
     * @return name of the key under which the encrypted value is stored
     */
    public static String encryptedKeyName(String key) {
        return key + ENCRYPTED_KEY_SUFFIX;
    }

    /**
     * @return true if shared preferences contains value with this key.
     * Note, that key is name of un-encrypted (plain) value
     */
    public boolean contains(String key) {
        // Checks both caches before the store, and a plain entry that has not yet been encrypted
        // also counts as present.
        return stringCache.containsKey(key) ||
                stringSetCache.containsKey(key) ||
                preferences.contains(encryptedKeyName(key)) ||
                preferences.contains(key);
    }

    public void clear() {
        // Empties both caches, then every entry in the backing store, including entries this class
        // did not write.
        if (!stringCache.isEmpty()) {
            stringCache.clear();
        }

        if (!stringSetCache.isEmpty()) {
            stringSetCache.clear();
        }

        preferences
                .edit()
                .clear()
                .apply();
    }

    public void remove(String key) {
        // Only one cache entry is dropped; the error is logged when the key is in neither cache,
        // e.g. a value stored by an earlier process and not read since, yet the store entries
        // below are still removed.
        if (stringCache.containsKey(key)) {
            stringCache.remove(key);
        } else if (stringSetCache.containsKey(key)) {
            stringSetCache.remove(key);
        } else {
            logger.error("Attempt to remove key {} which is not present in cache", key);
        }

        // Removes both the encrypted entry and any plain entry in one edit; apply() writes to disk
        // asynchronously, while the cache change above takes effect at once.
        preferences
                .edit()
                .remove(encryptedKeyName(key))
                .remove(key)
                .apply();
    }

    public void secureValue(String key, String value) {
        try {
            // putString may rethrow LookoutException undeclared; this lets the catch below compile
            if (false) {
                throw (LookoutException) null;
            }
            putString(key, value);
        } catch (LookoutException e) {
            logger.error("Attempt to put key {}, did not work: {}", key, e.getMessage());
        }
    }

    public void secureValue(String key, int value) {
        try {
            // putString may rethrow LookoutException undeclared; this lets the catch below compile
            if (false) {
                throw (LookoutException) null;
            }
            // The int is stored as its two's-complement hex text, e.g. 255 becomes "ff" and -1
            // becomes "ffffffff", and is then encrypted like any string.
            putString(key, Integer.toHexString(value));
        } catch (LookoutException e) {
            logger.error("Attempt to put key {}, did not work: {}", key, e.getMessage());
        }
    }

    public void secureValueSet(String key, Set<String> value) {
        try {
            // putStringSet may rethrow LookoutException undeclared; this lets the catch below compile
            if (false) {
                throw (LookoutException) null;
            }
            putStringSet(key, value);
        } catch (LookoutException e) {
            logger.error("Attempt to put set for key {}, did not work: {}", key, e.getMessage());
        }
    }

    /**
     * Returns defaultValue when the key is absent or decryption fails; a stored empty string comes
     * back as an empty string, not as the default.
     */
    public String getSecureValue(String key, String defaultValue) {
        String ret = null;
        try {
            ret = getString(key);
        } catch (LookoutException e) {
            logger.warn(e.getMessage());
        }

        return ret == null ? defaultValue : ret;
    }

    /**
     * getInt returns null for an absent key, which becomes defaultValue here.
     */
    public int getSecureValue(String key, int defaultValue) {
        Integer ret = null;
        try {
            ret = getInt(key, defaultValue);
        } catch (LookoutException e) {
            logger.warn(e.getMessage());
        }
        return ret == null ? defaultValue : ret;
    }

    public Set<String> getSecureValueSet(String key, Set<String> defaultValue) {
        Set<String> ret = null;
        try {
            ret = getStringSet(key);
        } catch (LookoutException e) {
            logger.warn(e.getMessage());
        }
        return ret == null ? defaultValue : ret;
    }

    /**
     * Encrypts a plain string entry, if one exists, without returning it; putString removes the
     * plain entry in the same edit.
     */
    public void secureStringIfNeeded(String key) {
        if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted value");
            putString(key, preferences.getString(key, null));
        }
    }

    public void secureSetIfNeeded(String key) {
        if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted set");
            putStringSet(key, preferences.getStringSet(key, null));
        }
    }

    /**
     * Get decoded value for corresponding key.
     *
     * @throws LookoutException
     */
    public String getString(String key) throws LookoutException {
        // Lookup order is cache, then encrypted entry, then plain entry. A plain entry is
        // encrypted and removed on the way, so the next call finds the value in the cache. Returns
        // null only when neither entry exists.
        if (stringCache.containsKey(key)) {
            logger.debug("Fetched key from cache");
            return stringCache.get(key);
        }

        String encryptedKey = encryptedKeyName(key);
        if (preferences.contains(encryptedKey)) {
            String encrypted = preferences.getString(encryptedKey, null);
            // Decryption runs once per key per instance; later reads return the cached plaintext.
            String ret = obfuscationUtils.decryptValue(encrypted);
            stringCache.put(key, ret);
            logger.debug("Fetched encrypted key from storage");
            return ret;
        } else if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted value");
            String unEncrypted = preferences.getString(key, null);
            putString(key, unEncrypted);
            return unEncrypted;
        } else {
            return null;
        }
    }

    /**
     * Get decoded value for corresponding key.
     *
     * @throws LookoutException
     */
    public Set<String> getStringSet(String key) throws LookoutException {
        if (stringSetCache.containsKey(key)) {
            logger.debug("Fetched key from cache");
            return stringSetCache.get(key);
        }

        String encryptedKey = encryptedKeyName(key);
        if (preferences.contains(encryptedKey)) {
            // Each member is decrypted on its own, because putStringSet encrypted the members one
            // by one; if the stored set is null, the result is an empty set.
            Set<String> res = new HashSet<>();

            Set<String> encryptedValues = preferences.getStringSet(encryptedKey, null);
            if (encryptedValues != null) {
                for (String value : encryptedValues) {
                    res.add(obfuscationUtils.decryptValue(value));
                }
            }
            stringSetCache.put(key, res);
            logger.debug("Fetched encrypted key from storage");
            return res;
        } else if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted set");
            Set<String> unEncrypted = preferences.getStringSet(key, null);
            putStringSet(key, unEncrypted);
            // putStringSet has cached this same set object, so later reads from the cache return
            // it.
            return unEncrypted;
        } else {
            return null;
        }
    }

    /**
     * Int values share stringCache with strings and are cached as hex text. Parsing as a long and
     * then narrowing turns two's-complement text back into the int: "ffffffff" parses to
     * 4294967295 and casts to -1, whereas Integer.parseInt would reject that text. An absent key
     * yields null.
     */
    public final Integer getInt(String key, int defValue) throws LookoutException {
        if (stringCache.containsKey(key)) {
            logger.debug("Fetched key from cache");
            String fetchedStr = stringCache.get(key);
            return fetchedStr != null ? (int) Long.parseLong(fetchedStr, 16) : null;
        }

        String encryptedKey = encryptedKeyName(key);
        if (preferences.contains(encryptedKey)) {
            String encrypted = preferences.getString(encryptedKey, Integer.toHexString(defValue));
            String ret = obfuscationUtils.decryptValue(encrypted);
            Integer retValue = ret != null ? (int) Long.parseLong(ret, 16) : null;
            stringCache.put(key, ret);
            logger.debug("Fetched encrypted key from storage");
            return retValue;
        } else if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted value");
            // A plain int is stored natively, so it is read with getInt and stored again as
            // encrypted hex text.
            int unEncrypted = preferences.getInt(key, defValue);
            putString(key, Integer.toHexString(unEncrypted));
            return unEncrypted;
        } else {
            return null;
        }
    }

    /**
     * Longs use the same hex scheme. BigInteger handles the sign bit: "ffffffffffffffff" is
     * outside Long.parseLong's range, but longValue() keeps the low 64 bits and gives -1.
     */
    public Long getLong(String key, long defValue) throws LookoutException {
        if (stringCache.containsKey(key)) {
            logger.debug("Fetched key from cache");
            String fetchedStr = stringCache.get(key);
            return fetchedStr != null ? new BigInteger(fetchedStr, 16).longValue() : 0L;
        }

        String encryptedKey = encryptedKeyName(key);
        if (preferences.contains(encryptedKey)) {
            String encrypted = preferences.getString(encryptedKey, Long.toHexString(defValue));
            String ret = obfuscationUtils.decryptValue(encrypted);
            Long retValue = ret != null ? new BigInteger(ret, 16).longValue() : 0L;
            stringCache.put(key, ret);
            logger.debug("Fetched encrypted key from storage");
            return retValue;
        } else if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted value");
            long unEncrypted = preferences.getLong(key, defValue);
            putString(key, Long.toHexString(unEncrypted));
            return unEncrypted;
        } else {
            return null;
        }
    }

    /**
     * Unlike the int and long getters, an absent key yields defValue rather than null. Values are
     * stored as "true" or "false" text, and any other text parses as false.
     */
    public Boolean getBoolean(String key, boolean defValue) throws LookoutException {
        if (stringCache.containsKey(key)) {
            logger.debug("Fetched key from cache");
            String fetchedStr = stringCache.get(key);
            return fetchedStr != null ? Boolean.parseBoolean(fetchedStr) : false;
        }

        String encryptedKey = encryptedKeyName(key);
        if (preferences.contains(encryptedKey)) {
            String encrypted = preferences.getString(encryptedKey, String.valueOf(defValue));
            String ret = obfuscationUtils.decryptValue(encrypted);

            Boolean retValue = ret != null ? Boolean.parseBoolean(ret) : false;
            stringCache.put(key, String.valueOf(ret));
            logger.debug("Fetched encrypted key from storage");
            return retValue;
        } else if (preferences.contains(key)) {
            logger.debug("encrypting un-encrypted boolean");
            boolean unEncrypted = preferences.getBoolean(key, defValue);
            putString(key, String.valueOf(unEncrypted));
            return unEncrypted;
        } else {
            return defValue;
        }
    }

    /**
     * Each member is encrypted separately and stored as a set of ciphertexts. The caller's set
     * object itself is cached, so later changes to that object show up in reads served from the
     * cache.
     */
    public void putStringSet(String key, Set<String> value) {
        logger.debug("Putting into secured set");
        Set<String> encodedValues = new HashSet<>();
        for (String stringValue : value) {
            encodedValues.add(obfuscationUtils.encryptValue(stringValue));
        }

        String encryptedKey = encryptedKeyName(key);
        SharedPreferences.Editor editor = preferences.edit();
        // The plain entry is removed in the same editor as the encrypted write, so one apply()
        // commits both changes together.
        if (preferences.contains(key)) {
            logger.debug("Removing previously unencrypted value from storage.");
            editor.remove(key);
        }
        editor.putStringSet(encryptedKey, encodedValues).apply();
        stringSetCache.put(key, value);
    }

    /**
     * Encrypts the value and writes it under the suffixed key, drops any plain entry in the same
     * edit, and caches the plaintext. A null or empty value is stored as an empty string, because
     * encryptValue returns one for both.
     */
    public void putString(String key, String value) {
        String encryptedKey = encryptedKeyName(key);
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.contains(key)) {
            logger.debug("Removing previously unencrypted value from storage.");
            editor.remove(key);
        }
        logger.debug("Putting encrypted value under {}", encryptedKey);
        editor.putString(encryptedKey, obfuscationUtils.encryptValue(value)).apply();
        stringCache.put(key, value);
    }

}
