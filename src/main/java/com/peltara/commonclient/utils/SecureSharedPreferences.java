package com.peltara.commonclient.utils;

import android.content.SharedPreferences;

import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.preferences.Default;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Stores values encrypted under a derived key. On first read it moves plain entries to the
 * encrypted form, and it caches decrypted values in memory. The caches are filled only through
 * this instance.
 */
@ApplicationScope
public class SecureSharedPreferences {
    public static final Logger logger = LoggerFactory.getLogger(SecureSharedPreferences.class);
    public final SharedPreferences preferences;
    public final ObfuscationUtils obfuscator;
    public final HashMap<String, String> stringCache = new HashMap<>();
    public final HashMap<String, Set<String>> setCache = new HashMap<>();

    @Inject
    public SecureSharedPreferences(@Default SharedPreferences preferences, ObfuscationUtils obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    /**
     * For example, "pin" is stored encrypted under "pin_encrypted". The plain "pin" entry may also
     * exist until it is migrated.
     */
    public static String toEncryptedKey(String key) {
        return key + "_encrypted";
    }

    /**
     * Check for <code>key</code> existence in the preferences.
     *
     * @param key The key whose presence in the preferences to check.
     * @return If the in memory cache or the underlying {@link SharedPreferences} object contain
     * the key.
     */
    public boolean contains(String key) {
        // Values put or read during this session are found in the cache even before the
        // asynchronous apply() reaches disk.
        return stringCache.containsKey(key)
                || setCache.containsKey(key)
                || preferences.contains(toEncryptedKey(key))
                || preferences.contains(key);
    }

    /**
     * Retrieve a secure int value from preferenes.
     *
     * @param key        The name of the preference to retrieve.
     *                   <p>
     * @param defValue   Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue, also when decoding the
     * value fails.
     */
    public int getSecureValue(String key, int defValue) {
        Integer handled = null;
        try {
            // readSecureInt returns null when the key is absent, and null becomes defValue.
            handled = readSecureInt(key, defValue);
        } catch (LookoutException e) {
            logger.debug("LookoutException {} for key {} in getSecureValue", e.getMessage(), key);
        }

        return handled != null ? handled : defValue;
    }

    /**
     * Retrieve a secure String value from preferenes.
     *
     * @param key        The name of the preference to retrieve.
     *                   <p>
     * @param defValue   Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue, also when decoding the
     * value fails.
     */
    public String getSecureValue(String key, String defValue) {
        String handled = null;
        try {
            handled = getString(key);
        } catch (LookoutException e) {
            logger.error("LookoutException {} for key {} in getSecureValue", e.getMessage(), key);
        }

        return handled != null ? handled : defValue;
    }

    /**
     * Retrieve a secure String set value from preferenes. Note that you must not modify the
     * * set instance by iterating over the set and attempting to change it. See
     * * {@link SharedPreferences#getStringSet(String, Set)} for further comments regarding returned
     * * value value.
     *
     * @param key        The name of the preference to retrieve.
     *                   <p>
     * @param defValues  Value to return if this preference does not exist.
     * @return Returns the preference values if they exist, or defValues, also when decoding the
     * values fails.
     */
    public Set<String> getSecureValueSet(String key, Set<String> defValues) {
        Set<String> handled = null;
        try {
            handled = getStringSet(key);
        } catch (LookoutException e) {
            logger.debug("LookoutException {} for key {} in getSecureValue", e.getMessage(), key);
        }

        return handled != null ? handled : defValues;
    }

    /**
     * Retrieve a secured String preference value from shared preferences. It will decrypt the
     * preference and return its value.
     *
     * @param key The key with which the value is stored in the preferences.
     * @return The decrypted value of the preference or null if the preference does not exist.
     * @throws LookoutException if the value cannot be decrypted.
     */
    public String getString(String key) throws LookoutException {
        // A cached null also counts as a hit, so a key stored with a null value returns null
        // without touching the preferences.
        if (stringCache.containsKey(key)) {
            logger.debug("Retrieving preference {} from cache", key);
            return stringCache.get(key);
        }

        final String encryptedKey = toEncryptedKey(key);
        // The encrypted entry wins over a plain one. Its decrypted value is cached, so
        // decryptValue runs at most once per key for this instance.
        if (preferences.contains(encryptedKey)) {
            String encryptedValue = preferences.getString(encryptedKey, null);
            final String value = obfuscator.decryptValue(encryptedValue);
            stringCache.put(key, value);
            logger.debug("Decrypting {} preference", key);
            return value;
        } else if (preferences.contains(key)) {
            logger.debug("Encrypting {} preference", key);
            final String value = preferences.getString(key, null);
            // Migration: putString writes the encrypted copy and removes the plain key, so the
            // next read takes the encrypted branch or the cache.
            putString(key, value);
            return value;
        }
        return null;
    }

    /**
     * Retrieve a secured String set preference value from shared preferences. It will decrypt the
     * preference and return its value.
     *
     * @param key The key with which the value is stored in the preferences.
     * @return The decrypted value of the preference or null if the preference does not exist.
     * @throws LookoutException if a value cannot be decrypted.
     */
    public Set<String> getStringSet(String key) throws LookoutException {
        if (setCache.containsKey(key)) {
            logger.debug("Retrieving preference {} from cache", key);
            return setCache.get(key);
        }

        final String encryptedKey = toEncryptedKey(key);
        if (preferences.contains(encryptedKey)) {
            // A missing stored set yields an empty set, which is cached.
            Set<String> returnSet = new HashSet<>();
            Set<String> encryptedSet = preferences.getStringSet(encryptedKey, null);
            if (encryptedSet != null) {
                for (String encryptedValue: encryptedSet) {
                    returnSet.add(obfuscator.decryptValue(encryptedValue));
                }
            }
            setCache.put(key, returnSet);
            logger.debug("Decrypting preference {} with key {}", key, encryptedKey);
            return returnSet;
        } else if (preferences.contains(key)) {
            logger.debug("Encrypting {} preference", key);
            Set<String> returnSet = preferences.getStringSet(key, null);
            putStringSet(key, returnSet);
            return returnSet;
        }
        return null;
    }

    /**
     * Securely store a String value in shared preferences. This operation will encrypt
     * the value and store it using {@link SharedPreferences#edit()} and as
     * {@link android.content.SharedPreferences.Editor#putString(String, String)}. It will make
     * sure that this encrypted value does not inadvertently override the unencrypted
     * preference value. Finally it will place this new unencrypted value in the cache.
     *
     * @param key   The key under which value gets stored.
     * @param value The new value of the preference.
     */
    public void putString(String key, String value) {
        final String encryptedKey = toEncryptedKey(key);
        SharedPreferences.Editor editor = preferences.edit();
        // The plain key is removed in the same editor as the encrypted write, so both changes are
        // applied together. Without this, the stale plain value would survive alongside the new
        // one.
        if (preferences.contains(key)) {
            logger.debug("Remove existing {} preference", key);
            editor.remove(key);
        }
        logger.debug("Encrypt {} preference ", key);
        editor.putString(encryptedKey, obfuscator.encryptValue(value))
                .apply();
        // The cache holds the plaintext, never the encrypted form.
        stringCache.put(key, value);
    }

    /**
     * Securely store a String set value in shared preferences. This operation will encrypt
     * each value and store them using {@link SharedPreferences#edit()} and as
     * {@link android.content.SharedPreferences.Editor#putStringSet(String, Set)}. It will make
     * sure that this encrypted value does not inadvertently override the unencrypted
     * preference value. Finally it will place this new unencrypted value in the cache.
     *
     * @param key   The key under which these values get stored.
     * @param valuesToEncrypt The values of the preference to encrypt.
     */
    public void putStringSet(String key, Set<String> valuesToEncrypt) {
        logger.debug("Encrypt {} preference ", key);
        // Every value is encrypted before the editor is opened. A null set fails here before
        // anything is written.
        Set<String> encryptedSet = new HashSet<>();
        for (String value: valuesToEncrypt) {
            encryptedSet.add(obfuscator.encryptValue(value));
        }
        final String encryptedKey = toEncryptedKey(key);
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.contains(key)) {
            logger.debug("Remove existing {} preference", key);
            editor.remove(key);
        }
        editor.putStringSet(encryptedKey, encryptedSet)
                .apply();
        // The caller's set instance itself is cached, so changing it afterwards changes what later
        // reads return.
        setCache.put(key, valuesToEncrypt);
    }

    /**
     * Remove a preference from shared preferences. Also removes them appropriate entries from the
     * cache.
     *
     * @param key Key to be removed from the preferences.
     */
    public void remove(String key) {
        // Only one cache is cleared, the string cache first. The file loses both the encrypted and
        // the plain key either way.
        if (stringCache.containsKey(key)) {
            stringCache.remove(key);
        } else if (setCache.containsKey(key)) {
            setCache.remove(key);
        } else {
            logger.error("Attempt to remove key {} which is not present in cache", key);
        }
        preferences.edit().remove(toEncryptedKey(key)).remove(key).apply();
    }

    /**
     * Secure the value of the specified string preference but only if the preference exists
     * and its value was not securely stored before. Removes the unencryted preference value.
     *
     * @param key Key with which the string preference is stored.
     * @see #putString(String, String)
     */
    public void secureStringIfNeeded(String key) {
        // Runs only while a plain entry exists. putString removes that entry, so repeated calls
        // after the first do nothing.
        if (preferences.contains(key)) {
            logger.debug("Encrypt {} preference", key);
            putString(key, preferences.getString(key, null));
        }
    }

    /**
     * Secure the value of the specified string set preference but only if the preference exists
     * and its value was not securely stored before. Removes the unencryted preference value.
     *
     * @param key Key with which the set preference is stored.
     * @see #putStringSet(String, Set)
     */
    public void secureSetIfNeeded(String key) {
        if (preferences.contains(key)) {
            logger.debug("Encrypt {} preference", key);
            putStringSet(key, preferences.getStringSet(key, null));
        }
    }

    /**
     * Retrieve a secure int value from preferenes.
     *
     * @param key        The name of the preference to retrieve.
     * @param defValue   Value to return if this preference does not exist.
     */
    public final Integer readSecureInt(String key, int defValue) throws LookoutException {
        Integer ret = null;
        if (stringCache.containsKey(key)) {
            logger.debug("Retrieving preference {} from cache", key);
            String value = stringCache.get(key);
            if (value != null) {
                // Ints are stored as hexadecimal strings, for example 255 as "ff". The same cache
                // entry is what getString returns for this key.
                ret = (int) Long.parseLong(value, 16);
            }
            return ret;
        }

        final String encryptedKey = toEncryptedKey(key);
        if (preferences.contains(encryptedKey)) {
            String encryptedStringValue = preferences.getString(encryptedKey, Integer.toHexString(defValue));
            final String stringValue = obfuscator.decryptValue(encryptedStringValue);
            if (stringValue != null) {
                ret = (int) Long.parseLong(stringValue, 16);
            }
            // The decrypted hex string is cached, not the parsed Integer. getString and
            // readSecureInt therefore share one entry per key.
            stringCache.put(key, stringValue);
            logger.debug("Decrypting {} preference", key);
            return ret;
        } else if (preferences.contains(key)) {
            logger.debug("Encrypting {} preference", key);
            Integer unencryptedInt = preferences.getInt(key, defValue);
            // A plain int preference is migrated as a hex string, so later reads go through the
            // encrypted branch.
            putString(key, Integer.toHexString(unencryptedInt));
            return unencryptedInt;
        }
        // An absent key yields null rather than defValue. Callers choose their own fallback.
        return ret;
    }

    /**
     * Stores the int as hex so readSecureInt can parse it back with radix 16.
     */
    public void secureValue(String key, int defValue) {
        try {
            // putString declares no checked exception; this keeps the catch legal
            if (false) {
                throw (LookoutException) null;
            }
            putString(key, Integer.toHexString(defValue));
        } catch (LookoutException e) {
            logger.error("Attempt to put key {}, did not work: {}", key, e.getMessage());
        }
    }

    public void secureValue(String key, String defValue) {
        try {
            // putString declares no checked exception; this keeps the catch legal
            if (false) {
                throw (LookoutException) null;
            }
            putString(key, defValue);
        } catch (LookoutException e) {
            logger.error("Attempt to put key {}, did not work: {}", key, e.getMessage());
        }
    }

    public void secureValueSet(String key, Set<String> defValues) {
        try {
            // putStringSet declares no checked exception; this keeps the catch legal
            if (false) {
                throw (LookoutException) null;
            }
            putStringSet(key, defValues);
        } catch (LookoutException e) {
            logger.error("Attempt to put set for key {}, did not work: {}", key, e.getMessage());
        }
    }
}
